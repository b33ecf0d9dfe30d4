/*
 * Shows the saved-account list inherited from SelectAccountActivity and, when one is picked,
 * rebuilds a LoginAccount from its ids and tokens and passes it to UserInfoUpdater. On create it
 * tints the status bar from the theme's main_color attribute and creates a mask view. Each resume
 * recolors that mask to the night or transparent color, following the reading settings.
 */
package com.zalratec.uc;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.login.global.LoginAccount;
import com.zalratec.BuildInfo;
import com.suku.accounts.SukuAccount;
import com.suku.accounts.ui.activity.SelectAccountActivity;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.lang.reflect.Method;

import unnamed.ReadSettings;
import unnamed.StatusBarUtil;

public class ShowAccountsActivity extends SelectAccountActivity {
    private UserInfoUpdater updater;
    private Method selectAccountMethod;

    private View maskView = null;
    private boolean nightMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With this activity as context, the updater skips its steps once the activity is
        // finishing and calls finish on it when its chain ends.
        updater = new UserInfoUpdater(this, new UserInfoUpdater.ResultCallback() {
            @Override
            public void onResult(String message, String title) {
                // 暂不处理
            }
        });

        try {
            // A failed lookup leaves selectAccountMethod null.
            selectAccountMethod = SelectAccountActivity.class.getDeclaredMethod("a", SukuAccount.class);
        } catch (NoSuchMethodException e) {
            // 简单容错
        }

        // 状态栏颜色
        if (BuildInfo.getSdkVersion() >= 14) {
            // resolveAttribute with resolveRefs true puts the color resource behind main_color
            // into resourceId; any failure keeps the default status bar.
            try {
                TypedValue value = new TypedValue();
                getTheme().resolveAttribute(R.attr.main_color, value, true);
                StatusBarUtil.applyStatusBarColor(this, value.resourceId);
            } catch (Exception e) {
                // ignore
            }
        }

        initMaskView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so a theme change made in another screen shows when the user
        // returns.
        if (ReadSettings.getInstance().isNightTheme()) {
            showNightMask();
        } else {
            hideNightMask();
        }
    }

    @Override
    protected void onAccountSelected(SukuAccount account) {
        // Signs in with the saved account's tokens; the updater syncs and then closes this list.
        updater.updateAccount(new LoginAccount(account.userId, account.qid, account.qToken, account.tToken, false, account.getExtras()));
    }

    private void initMaskView() {
        maskView = TaskUtils.createMaskView((Context) this);
    }

    /**
     * The null check covers calls made before onCreate has created the mask.
     */
    public void showNightMask() {
        if (maskView != null) {
            maskView.setBackgroundResource(R.color.night_mask);
        }
    }

    public void hideNightMask() {
        if (maskView != null) {
            maskView.setBackgroundResource(R.color.transparent);
        }
    }
}
