/*
 * Login screen built on LoginActivity that, on a successful login, hands the new account to
 * UserInfoUpdater and forwards each step title the updater reports to onLoginResult. On create it
 * tints the status bar from main_color and, through startQqLogin, only creates a mask view. Each
 * resume calls initViews to apply the night mask or attemptLogin to clear it, following the
 * night-theme setting.
 */
package com.zalratec.uc;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.login.activity.LoginActivity;
import com.login.global.LoginAccount;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.ReadSettings;
import unnamed.StatusBarUtil;

public class UCActivity extends LoginActivity {
    private UserInfoUpdater updater;

    private View maskView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The updater also finishes this activity when its sync chain ends or the info sync fails.
        updater = new UserInfoUpdater(this, new UserInfoUpdater.ResultCallback() {
            @Override
            public void onResult(String content, String title) {
                onLoginResult(content, title);
            }
        });

        // 设置状态栏， 如果有的话
        if (com.zalratec.BuildInfo.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Any failure while resolving or applying the color keeps the default status bar.
            try {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.main_color, typedValue, true);
                StatusBarUtil.applyStatusBarColor(this, typedValue.resourceId);
            } catch (Exception e) {
                // ignore
            }
        }

        startQqLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ReadSettings.getInstance().isNightTheme()) {
            initViews();
        } else {
            attemptLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoginSuccess(LoginAccount newAccount) {
        // The updater records the account as current before starting any server step.
        updater.updateAccount(newAccount);
    }

    @Override
    protected void onLoginResult(String content, String title) {
        super.onLoginResult(content, title);
    }

    private void startQqLogin() {
        maskView = TaskUtils.createMaskView((Context) this);
    }

    public void initViews() {
        if (maskView != null) {
            maskView.setBackgroundResource(R.color.night_mask);
        }
    }

    public void attemptLogin() {
        if (maskView != null) {
            maskView.setBackgroundResource(R.color.transparent);
        }
    }
}
