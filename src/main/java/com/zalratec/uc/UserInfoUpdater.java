/*
 * Drives the steps that follow a login as a chain of messages on one Handler. updateAccount stores
 * the new account and posts the first step: a nickname change, an avatar step or the info sync.
 * Each handler then posts the next: the name step leads to the avatar step or the sync, the avatar
 * step to the sync, and a successful sync to the bookshelf sync. The chain ends by finishing the
 * Activity given as context, after the bookshelf sync or a failed info sync, and every step is
 * dropped once that Activity is finishing. Step titles go to the optional ResultCallback.
 */
package com.zalratec.uc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.login.global.LoginAccount;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.UserInfoManager;
import com.zalratec.control.WorkerThread;
import com.suku.book.R;

import unnamed.AppFileStorage;
import unnamed.ChapterDownloadQueue;
import unnamed.LogUtil;
import unnamed.StringUtils;
import unnamed.UserAccount;

public class UserInfoUpdater {
    /**
     * Tag for logging the preferences failure in updateAccount.
     */
    private static final String TAG = "a";

    /**
     * Message codes read by MessageHandler; any other code is ignored.
     */
    private static final int NICK_NAME_CHANGE = 1001;
    private static final int HEAD_CHANGE = 1002;
    private static final int SYNC_INFO = 1003;
    private static final int SYNC_BOOKSHELF = 1004;

    private Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so that
     * thread needs one; the activities here build it in onCreate.
     */
    private Handler handler = new MessageHandler();
    private ResultCallback callback;

    public interface ResultCallback {
        void onResult(String content, String title);
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Nothing is posted after a dropped message, so closing the activity stops the chain.
            if (isActivityFinishing()) {
                return;
            }
            switch (msg.what) {
                case NICK_NAME_CHANGE:
                    handleNameChange(msg);
                    break;
                case HEAD_CHANGE:
                    handleHeadUpload(msg);
                    break;
                case SYNC_INFO:
                    handleSync(msg);
                    break;
                case SYNC_BOOKSHELF:
                    handleBookshelfUpdate(msg);
                    break;
            }
        }
    }

    public UserInfoUpdater(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void updateAccount(LoginAccount newAccount) {
        UserAccount userAccount = UserInfoManager.getInstance().getUserInfo();
        // Taken before setAccount so it reflects the nickname held before the new account was
        // applied.
        boolean isInitialEmpty = StringUtils.isBlank(userAccount.getNickName());
        userAccount.setAccount(newAccount);
        // 原用户名为空时，按需同步本地保存的昵称
        if (isInitialEmpty && newAccount.isNewUser) {
            String pref_name = "";
            try {
                // A failure here is logged and treated as no saved name.
                pref_name = ConfigManager.getPrefs().getString("personal-user-name", "");
            } catch (Exception e) {
                LogUtil.logException(TAG, e);
            }
            if (!StringUtils.isBlank(pref_name) && StringUtils.isBlank(userAccount.getNickName())) {
                Message msg = Message.obtain();
                msg.what = NICK_NAME_CHANGE;
                msg.obj = pref_name;
                handler.sendMessage(msg);
            } else if (hasAvatar(userAccount)) {
                handler.sendEmptyMessage(HEAD_CHANGE);
            } else {
                handler.sendEmptyMessage(SYNC_INFO);
            }
        } else {
            handler.sendEmptyMessage(SYNC_INFO);
        }
    }

    private boolean hasAvatar(UserAccount userAccount) {
        // An avatar counts only when head_img.png exists in the picture directory and the
        // account's head image is not marked default.
        String headPath = AppFileStorage.getInstance().picDirName() + "/head_img.png";
        if (AppFileStorage.getInstance().fileExists(headPath) && !userAccount.isHeadImgDefault()) {
            return true;
        }
        return false;
    }

    private void handleNameChange(Message msg) {
        // The title is reported before the rename request is sent.
        notifyResult("", getString2(R.string.modify_name));
        UserAccount userAccount = UserInfoManager.getInstance().getUserInfo();
        if (msg.obj == null || !(msg.obj instanceof String)) {
            if (hasAvatar(userAccount)) {
                handler.sendEmptyMessage(HEAD_CHANGE);
            } else {
                handler.sendEmptyMessage(SYNC_INFO);
            }
        }
        final String name = (String) msg.obj;
        // Success stores the name on the local account; failure shows a toast. Both then continue
        // with the avatar step or the sync, chosen the same way as in updateAccount.
        UserInfoManager.getInstance().modifyUserInfo("name", name, new UserInfoManager.UserInfoListener() {
            @Override
            public void onSuccess() {
                UserAccount userAccount =
                        UserInfoManager.getInstance().getUserInfo();
                userAccount.setNickName(name);
                if (hasAvatar(userAccount)) {
                    handler.sendEmptyMessage(HEAD_CHANGE);
                } else {
                    handler.sendEmptyMessage(SYNC_INFO);
                }
            }

            @Override
            public void onFailure(UserInfoManager.ResultCode resultCode) {
                Toast.makeText(context, R.string.modify_name_fail,
                        Toast.LENGTH_SHORT).show();
                if (hasAvatar(UserInfoManager.getInstance().getUserInfo())) {
                    handler.sendEmptyMessage(HEAD_CHANGE);
                } else {
                    handler.sendEmptyMessage(SYNC_INFO);
                }
            }

        });
    }

    private void handleHeadUpload(Message msg) {
        // Reports the upload title; the app has no avatar upload, so the chain goes on with the
        // info sync.
        notifyResult("", getString2(R.string.upload_head_img));
        handler.sendEmptyMessage(SYNC_INFO);
    }

    private void handleSync(Message msg) {
        // On success the worker gets TASK_FINISH with 0 and the bookshelf sync is posted. On
        // failure a toast matching the result code is shown and the activity is finished, so the
        // bookshelf is not synced.
        UserInfoManager.getInstance().refreshUserInfo(new UserInfoManager.UserInfoListener() {
                    @Override
                    public void onSuccess() {
                        WorkerThread.getInstance().postTask(WorkerThread.Job.TASK_FINISH, Integer.valueOf(0));
                        handler.sendEmptyMessage(SYNC_BOOKSHELF);
                    }

                    @Override
                    public void onFailure(UserInfoManager.ResultCode resultCode) {
                        // OUTOFDATE and SERVER_ERR each get their own message; every other code is
                        // shown as a network error.
                        if (resultCode == UserInfoManager.ResultCode.OUTOFDATE) {
                            Toast.makeText(context, R.string.err_outofdate,
                                    Toast.LENGTH_SHORT).show();
                        } else if (resultCode == UserInfoManager.ResultCode.SERVER_ERR) {
                            Toast.makeText(context, R.string.err_server_busy,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.err_net,
                                    Toast.LENGTH_SHORT).show();
                        }
                        finishActivity();
                    }

            }
        );
    }

    private void handleBookshelfUpdate(Message msg) {
        notifyResult("", getString2(R.string.update_bookshelf));
        // Every outcome finishes the activity, so this is the last step; onError also shows a
        // failure toast.
        BookshelfController.getInstance().startSync(new BookshelfController.LoadCallback() {
            @Override
            public void onLoaded(ChapterDownloadQueue queue) {
                finishActivity();
            }

            @Override
            public void onSuccess() {
                finishActivity();
            }

            @Override
            public void onError(String loadError) {
                Toast.makeText(context, R.string.err_update_bookshelf_fail,
                        Toast.LENGTH_SHORT).show();
                finishActivity();
                }

            }, 2, false);
    }

    private String getString2(int resId) {
        // A null context yields an empty title instead of a crash, so the callback is still
        // called.
        return context == null ? "" : context.getString(resId);
    }

    private void finishActivity() {
        // With a non-Activity context nothing is finished and isActivityFinishing returns false,
        // so the chain runs to its end without closing anything.
        if (context != null && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private boolean isActivityFinishing() {
        if (context != null && context instanceof Activity) {
            return ((Activity) context).isFinishing();
        }
        return false;
    }

    private void notifyResult(String content, String title) {
        // A null callback is allowed and simply gets no titles.
        if (callback != null) {
            callback.onResult(content, title);
        }
    }
}
