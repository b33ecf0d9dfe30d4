/*
 * Keeps a rotation text button in step with two settings and makes it toggle the relevant one.
 * When system auto-rotation is on, the button flips the app's rotation lock; when it is off, the
 * button flips the stored portrait flag. refreshLabel picks the mode, sets the label and replaces
 * the click listener. The content observer registered in bind reruns refreshLabel whenever the
 * system auto-rotation setting changes, and unbind must be called to unregister it.
 */
package com.zalratec.activity.readview;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zalratec.activity.BaseActivity;
import com.suku.book.R;

import unnamed.Analytics;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;

public class ScreenRotationToggle {
    private TextView textView;
    private String verticalLabel;
    private String horizontalLabel;
    private String lockLabel;
    private String unlockLabel;
    private BaseActivity activity;

    public ScreenRotationToggle() {
    }

    /**
     * The labels are loaded before refreshLabel runs, since it needs them. With
     * notifyForDescendants set to false, the observer watches only the auto-rotation setting URI
     * itself.
     */
    public void bind(View view, BaseActivity activity) {
        textView = (TextView) view;
        this.activity = activity;
        verticalLabel = activity.getResources().getString(R.string.more_setting_rotation_vertical);
        horizontalLabel = activity.getResources().getString(R.string.more_setting_rotation_horizontal);
        lockLabel = activity.getResources().getString(R.string.more_setting_rotation_lock);
        unlockLabel = activity.getResources().getString(R.string.more_setting_rotation_unlock);
        refreshLabel();
        activity.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                rotationObserver);
    }

    public void unbind() {
        if (activity != null && rotationObserver != null) {
            activity.getContentResolver().unregisterContentObserver(rotationObserver);
        }
    }

    /**
     * Built during construction, so it already exists when bind registers it. new Handler() ties
     * its callbacks to the constructing thread's Looper, so this object must be created on a
     * thread that has one, such as the main thread.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshLabel();
        }
    };

    private void refreshLabel() {
        if (textView != null) {
            // Each call installs a fresh click listener, so after the system setting flips, a
            // click toggles the setting that matches the new mode.
            if (ScreenUtils.isAutoRotationOn()) {
                // The label names the opposite of the current state: a locked rotation shows the
                // unlock label, and in the other branch a portrait setting shows the horizontal
                // label.
                if (ReadSettings.getInstance().isLockRotation()) {
                    textView.setText(unlockLabel);
                }
                else {
                    textView.setText(lockLabel);
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The setting is flipped first and the label is then chosen from the old
                        // value; for example, locked true becomes false and the lock label is
                        // shown. Each direction logs its own analytics event before the activity
                        // reapplies the orientation.
                        ReadSettings settings = ReadSettings.getInstance();
                        boolean locked = settings.isLockRotation();
                        settings.setLockRotation(!locked);
                        if (locked) {
                            textView.setText(lockLabel);
                            Analytics.onEvent(activity, "yuedu027");
                        } else {
                            textView.setText(unlockLabel);
                            Analytics.onEvent(activity, "yuedu028");
                        }

                        if (activity != null) {
                            activity.updateOrientation();
                        }
                    }
                });
            } else {
                if (ReadSettings.getInstance().isPortrait()) {
                    textView.setText(horizontalLabel);
                } else {
                    textView.setText(verticalLabel);
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadSettings settings = ReadSettings.getInstance();
                        boolean portrait = settings.isPortrait();
                        settings.setPortrait(!portrait);
                        if (portrait) {
                            textView.setText(verticalLabel);
                            Analytics.onEvent(activity, "yuedu025");
                        } else {
                            textView.setText(horizontalLabel);
                            Analytics.onEvent(activity, "yuedu026");
                        }
                        if (activity != null) {
                            activity.updateOrientation();
                        }
                    }
                });
            }
        }
    }
}
