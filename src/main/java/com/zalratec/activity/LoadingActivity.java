/*
 * Shows a splash screen while shared app singletons are created on a background thread, then opens
 * MainActivity. When the loading config is ready and has both a base URL and main content, that
 * HTML is shown in the web view; in every other case the default view is shown instead. The worker
 * thread posts message 100 to LoadingHandler when setup is done. The handler then waits out
 * whatever is left of the minimum display time before it posts 101, which launches MainActivity
 * and finishes this screen. A click posts 101 straight away.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.web.NovelWebView;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.lang.ref.WeakReference;

import unnamed.AppConfig;
import unnamed.BookCategoryManager;
import unnamed.LoadingConfigManager;
import unnamed.StatusBarUtil;
import unnamed.StringUtils;

public class LoadingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoadingActivity";
    private static final int[] splashImages = {R.drawable.splash_0, R.drawable.splash_1, R.drawable.splash_2, R.drawable.splash_3};
    /**
     * Created in onCreate before the worker thread starts, so the thread and onClick always have a
     * handler to post to.
     */
    private LoadingHandler handler = null;
    /**
     * Lower bound on how long the splash stays up, in milliseconds; the configured show duration
     * replaces it only when it is positive.
     */
    private long minDisplayMillis = 1200;
    /**
     * Set at the end of onCreate; message 100 measures the elapsed splash time from here.
     */
    private long startTimeMillis = 0;

    @InjectView(viewId = R.id.view_loading)
    private NovelWebView loadingView;

    @InjectView(viewId = R.id.view_default)
    private View defaultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithTint(R.layout.activity_loading, false);
        StatusBarUtil.setStatusBarColor(this, R.color.transparent, false);

        handler = new LoadingHandler(this);

        LoadingConfigManager loadingConfigManager = LoadingConfigManager.getInstance();
        if (loadingConfigManager.isLoadingReady()) {
            String content = loadingConfigManager.readMainContent();
            String baseUrl = loadingConfigManager.getMainFileUrl();
            if (!StringUtils.isBlank(baseUrl) && !StringUtils.isBlank(content)) {

                long min = loadingConfigManager.getShowDuration();
                // A zero or negative configured duration keeps the 1200 ms default.
                if (min > 0) {
                    minDisplayMillis = min;
                }

                loadingView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
            } else {
                showDefaultView();
            }
        } else {
            showDefaultView();
        }

        // Taken before the worker thread starts, so the time spent on background setup counts
        // toward the minimum display time.
        startTimeMillis = System.currentTimeMillis();

        initStatusBar();
    }

    @Override
    public void onClick(View v) {
        v.getId();
        // Skips the remaining wait and goes straight to MainActivity.
        handler.sendEmptyMessage(101);
    }

    // Initializes shared managers off the UI thread, then signals the handler
    private void initStatusBar() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                BookGetter.getInstance();
                BookshelfController.getInstance().initHelper();
                AppConfig.getInstance();
                BookCategoryManager.getInstance();

                // The handler was created on the main thread, so this message is handled there
                // even though it is posted from the worker thread.
                handler.sendEmptyMessage(100);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadingView != null) {
            if (loadingView.getParent() != null && loadingView.getParent() instanceof ViewGroup) {
                ((ViewGroup) loadingView.getParent()).removeView(loadingView);
            }
            loadingView.removeAllViews();
            loadingView.destroy();
        }
    }

    private void showDefaultView() {
        defaultView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Holds the activity only weakly so queued or delayed messages do not keep a finished activity
     * alive; once it has been collected, messages are ignored.
     */
    private static class LoadingHandler extends Handler {

        private final WeakReference<LoadingActivity> activityRef;

        public LoadingHandler(LoadingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadingActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 100:
                        // Example: with a 1200 ms minimum and setup finishing 500 ms after
                        // startTimeMillis, delay is 700 ms; if setup took 1500 ms, delay stays 0
                        // and MainActivity opens at once.
                        long now = System.currentTimeMillis();
                        long delta = now - activity.startTimeMillis;
                        long delay = 0;
                        if (delta < activity.minDisplayMillis) {
                            delay = activity.minDisplayMillis - delta;
                        }
                        sendEmptyMessageDelayed(101, delay);
                        break;

                    case 101:
                        // Finishing after the launch removes the splash from the back stack.
                        TaskUtils.launch(activity, MainActivity.class);
                        activity.finish();
                        break;
                }
            }
        }
    }
}
