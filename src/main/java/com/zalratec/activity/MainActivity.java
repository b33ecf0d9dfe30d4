/*
 * Hosts the four main tabs (bookshelf, discovery, community, personal) in a ViewPager that is
 * linked to a TabIndicator. openTab and openBook either act on this activity directly or start it
 * with "tabindex" and "bookid" extras and FLAG_ACTIVITY_CLEAR_TOP. Those extras reach the
 * bookshelf fragment as a pending message, either when the adapter first creates it or through
 * showBookInTab, which is called from onCreate and onNewIntent. The personal tab's dot and badges
 * are refreshed by the REFRESH_INDICATOR broadcast, by update-check results and on resume.
 * onResume starts an update check with updateListener, and onPause removes that listener again.
 * Back presses go to the bookshelf first, then need a second press within two seconds to exit.
 */
package com.zalratec.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.control.ReportManager;
import com.zalratec.control.UpdateManager;
import com.zalratec.control.UserInfoManager;
import com.zalratec.control.WorkerThread;
import com.zalratec.service.MainService;
import com.zalratec.widget.ControlledViewPager;
import com.zalratec.widget.TabIndicator;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.GlobalConfig;
import unnamed.MessageDialog;
import unnamed.PermissionHelper;
import unnamed.ServiceInitializer;
import unnamed.LogUtil;
import unnamed.StringUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both by RefreshReceiver's filter and by the broadcast sent from initStatusBar, so
     * sender and receiver always agree.
     */
    public static String refreshAction = "REFRESH_INDICATOR";
    /**
     * tabIcons, tabTitles and tabHidden are indexed in parallel by tab position and must keep the
     * same order as the positions in the pager adapter's getItem.
     */
    private static final int[] tabIcons = {R.drawable.ic_tab_bookshelf, R.drawable.ic_tab_discovery,
            R.drawable.ic_tab_community, R.drawable.ic_tab_personal};
    /**
     * An entry set to true drops that tab only while GlobalConfig.statEnabled is false; with every
     * entry false, all four tabs are listed.
     */
    private static final boolean[] tabHidden = {false, false, false, false};

    private static final int[] tabTitles = {R.string.main_tab_bookshelf_name, R.string.main_tab_find_name,
            R.string.main_tab_community, R.string.main_tab_person_name};


    /**
     * The first bookshelf fragment made by the adapter, or the one found again in onResume; back
     * handling and refresh go through it.
     */
    private BookShelfFragment bookShelfFragment;

    private TabIndicator tabIndicator;
    private ControlledViewPager viewPager;

    /**
     * Both panels are handed to BookShelfFragment through setContainers, at creation and again on
     * every resume.
     */
    private ViewGroup dirPanel = null;
    private ViewGroup editPanel = null;

    /**
     * Time of the last back press that showed the quit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    private long lastBackPressTime;
    private FragmentPagerAdapter pagerAdapter;

    /**
     * Update type 3 shows a dialog with no cancel button that closes this activity, type 4 shows a
     * dialog that can be cancelled, type 2 only refreshes the personal tab indicator, and any
     * other type is ignored.
     */
    private UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener() {
        @Override
        public void onUpdateAvailable(UpdateManager.UpdateInfo info) {
            if (info.updateType == 3) {
                showUpdateDialog(info.desc, false);
            } else if (info.updateType == 2) {
                refreshPersonalPage();
            } else if (info.updateType == 4) {
                showUpdateDialog(info.desc, true);
            }
        }

        @Override
        public void onNoUpdate() {
        }

        @Override
        public void onError(String message) {
        }
    };
    /**
     * Once a dialog has been shown, showUpdateDialog does nothing more; the negated flag is also
     * passed to checkUpdate on each resume.
     */
    private boolean updateDialogShown = false;

    private RefreshReceiver refreshReceiver = null;

    private class RefreshReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(refreshAction);
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Blank or unrelated actions are ignored.
            if (!StringUtils.isBlank(action) && action.equals(refreshAction)) {
                refreshPersonalPage();
            }
        }
    }


    /**
     * Broadcasts through the application context, so any caller can trigger the refresh without a
     * reference to this activity; only an instance with a registered receiver reacts.
     */
    public static void initStatusBar() {
        Intent intent = new Intent(refreshAction);
        Context context = ReaderApplication.getAppContext();
        context.sendBroadcast(intent);
    }

    /**
     * When the caller is already this activity the pager switches directly; otherwise CLEAR_TOP
     * brings an existing MainActivity forward, and the extras arrive through onNewIntent or
     * onCreate.
     */
    public static void openTab(Context context, int tab) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).selectTab(tab);
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("tabindex", tab);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Books always open on tab 0, the bookshelf, with the id passed as "bookid".
     */
    public static void openBook(Context context, String book) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).showBookInTab(0, book);
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("tabindex", 0);
            intent.putExtra("bookid", book);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        initPagerAdapter();
        viewPager = (ControlledViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        tabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(createTabs());
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(0);
        // The intent's tab and book are applied only on a fresh start, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            showBookInTab(getIntent().getIntExtra("tabindex", 0), getIntent().getStringExtra("bookid"));
        }

        editPanel = (ViewGroup) findViewById(R.id.edit_pannnel);
        dirPanel = (ViewGroup) findViewById(R.id.dir_pannel);

        // The dot on tab 1 shows whether the discovery location is ready.
        tabIndicator.updatePointIndicator(1, DiscoveryFragment.isLocationReady());

        ReportManager.getInstance().clearFlag();

        Analytics.bindDevice(this, UserInfoManager.getDeviceId2());
        Analytics.onEvent(this, "tab001");

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        refreshReceiver = new RefreshReceiver();
        registerReceiver(refreshReceiver, refreshReceiver.createFilter());

        // init services
        ServiceInitializer.init();

        // The permission request starts one second after onCreate on the main handler and then
        // runs through TaskUtils.runInBackground; any exception it throws is caught and dropped so
        // it cannot end the activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TaskUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PermissionHelper.requestRequiredPermissions(MainActivity.this);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void initPagerAdapter() {
        // FragmentPagerAdapter calls getItem only for positions that have no fragment yet, so each
        // of the four fixed positions is normally built once.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: {
                        BookShelfFragment fragment = new BookShelfFragment();
                        fragment.setContainers(editPanel, dirPanel);
                        String launchBook = getIntent().getStringExtra("bookid");
                        // The launch book is handed over only when no bookshelf fragment is
                        // recorded yet, so later instances built by the adapter do not open it
                        // again.
                        if (bookShelfFragment == null && !TextUtils.isEmpty(launchBook)) {
                            fragment.setPendingMessage(launchBook);
                        }
                        // A new fragment is returned either way, but only the first one is kept in
                        // bookShelfFragment.
                        if (bookShelfFragment != null) {
                            return fragment;
                        } else {
                            bookShelfFragment = fragment;
                            return fragment;
                        }
                    }
                    case 1:
                        return new DiscoveryFragment();
                    case 2:
                        return new CommunityFragment();
                    case 3:
                        return new PersonalFragment();

                    default:
                        return null;

                }
            }
        };
    }

    private ArrayList<TabIndicator.TabItem> createTabs() {

        ArrayList<TabIndicator.TabItem> tabList = new ArrayList<TabIndicator.TabItem>();

        for (int i = 0; i < tabHidden.length; i++) {
            if (!GlobalConfig.statEnabled && tabHidden[i]) {
                continue;
            }
            TabIndicator.TabItem tabItem = new TabIndicator.TabItem(tabTitles[i], tabIcons[i]);
            tabList.add(tabItem);
        }

        return tabList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null only if onCreate did not reach registration.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_imagebutton_search: {	//search button clicked
                Intent intent = new Intent(this, SearchActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                Analytics.onEvent(this, "shujia009");
                break;
            }
            default:
                LogUtil.error("MainActivity", "unknown click");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A missing "tabindex" selects tab 0, and a missing or empty "bookid" only switches tabs.
        int tab = intent.getIntExtra("tabindex", 0);
        String book = intent.getStringExtra("bookid");
        showBookInTab(tab, book);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent intent = new Intent(this, MainService.class);
            startService(intent);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        LogUtil.debug("MainActivity", "on resume");
        super.onResume();

        // After recreation the fragment manager restores fragments without calling getItem, so the
        // bookshelf reference is looked up again here; the first match wins.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Fragment f = list.get(i);
                if (f instanceof BookShelfFragment) {
                    bookShelfFragment = (BookShelfFragment) f;
                    break;
                }
            }
        }

        if (bookShelfFragment != null) {
            bookShelfFragment.requestRefresh();
            bookShelfFragment.setContainers(editPanel, dirPanel);
        }

        UserInfoManager.getInstance().checkNewNotifications();

        // Runs on every resume; the result comes back through updateListener.
        UpdateManager.getInstance(this).checkUpdate(true, updateListener, !updateDialogShown);
        boolean upgradeTabHighlight = UpdateManager.getInstance(this).shouldShowTab();
        // The personal tab's dot is lit if either an update should be highlighted or the user has
        // notifications to show.
        tabIndicator.updatePointIndicator(3, upgradeTabHighlight || UserInfoManager.getInstance().isNeedIndicatorOnMainpage());
        WorkerThread.getInstance().postTask(WorkerThread.Job.CHECK_PERSONAL_INFO, null);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Removes the listener that onResume passed to checkUpdate.
        UpdateManager.getInstance(this).removeListener(updateListener);
    }

    @Override
    public void onBackPressed() {
        // On the bookshelf tab the fragment may use the back press itself, for example to close a
        // panel, before the quit logic runs.
        if (viewPager != null && viewPager.getCurrentItem() == 0 && bookShelfFragment != null && bookShelfFragment.handleBackPressed()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: a press at t=0 shows the hint, a press at t=1500 finishes the activity, and a
        // press at t=2500 instead shows the hint again and restarts the window.
        if (now - lastBackPressTime > 2000) {
            Toast.makeText(MainActivity.this, R.string.system_quit_hint, Toast.LENGTH_SHORT).show();
            lastBackPressTime = now;
        } else {
            finish();
        }
    }

    private void refreshPersonalPage() {
        // Unlike onResume, this considers only the user indicator, not the update highlight.
        boolean upgradeTabHighlight = UserInfoManager.getInstance().isNeedIndicatorOnMainpage();
        tabIndicator.updatePointIndicator(3, upgradeTabHighlight);

        List<Fragment> list = getSupportFragmentManager().getFragments();
        PersonalFragment personFragment = null;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Fragment f = list.get(i);
                if (f instanceof PersonalFragment) {
                    personFragment = (PersonalFragment) f;
                    break;
                }
            }
        }

        if (personFragment != null) {
            personFragment.refreshBadges();
        }
    }

    /**
     * With needCancelBtn false the dialog is forced: it cannot be cancelled by an outside touch,
     * and both confirming and dismissing finish this activity. With true, a cancel button is added
     * and the activity stays open.
     */
    private void showUpdateDialog(String desc, final boolean needCancelBtn) {
        if (!updateDialogShown) {
            MessageDialog dlg = new MessageDialog(this);
            dlg.setTitle(R.string.update_dialog_title);
            dlg.setMessage(desc);
            dlg.setConfirmButton(R.string.system_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, VersionUpdateActivity.class);
                    intent = UpdateManager.getInstance(MainActivity.this).putUpdateExtras(intent);
                    TaskUtils.startActivitySafely(MainActivity.this, intent);
                    if (!needCancelBtn) {
                        finish();
                    }
                }
            });
            dlg.setCanceledOnTouchOutside(needCancelBtn);
            if (needCancelBtn) {
                dlg.setNegativeButton(R.string.system_cancel, null);
            } else {
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
            dlg.show();

            // Set after the first show, so repeated update results during this activity's life
            // open only one dialog.
            updateDialogShown = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.debug("MainActivity", "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    private void selectTab(int tab) {
        if (viewPager.getCurrentItem() != tab) {
            viewPager.setCurrentItem(tab);
        }
    }

    private void showBookInTab(int tab, String book) {
        // The tab switches without animation; the book is then forwarded only to a bookshelf
        // fragment that already exists, because the adapter path handles the launch intent.
        viewPager.setCurrentItem(tab, false);

        // show book
        if (!TextUtils.isEmpty(book)) {
            List<Fragment> list = getSupportFragmentManager().getFragments();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Fragment f = list.get(i);
                    if (f instanceof BookShelfFragment) {
                        BookShelfFragment bs = (BookShelfFragment) f;
                        bs.setPendingMessage(book);
                        break;
                    }
                }
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            tabIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            tabIndicator.onPageSelected(position);

            String id = null;
            // Positions 2 and 3 map to ids tab004 and tab003, so the analytics ids do not follow
            // the tab order.
            switch (position) {
                case 0:
                    id = "tab001";
                    break;
                case 1:
                    id = "tab002";
                    break;
                case 2:
                    id = "tab004";
                    break;
                case 3:
                    id = "tab003";
                    break;
                default:
                    id = "tab001";
            }
            Analytics.onEvent(MainActivity.this, id);
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {
            tabIndicator.onPageScrollStateChanged(scrollState);
        }
    };

    /**
     * Lets a fragment lock or unlock swiping between tabs; calls before the pager exists are
     * ignored.
     */
    public void setScrollEnabled(boolean enabled) {
        if (viewPager != null) {
            viewPager.setScrollble(enabled);
        }
    }
}
