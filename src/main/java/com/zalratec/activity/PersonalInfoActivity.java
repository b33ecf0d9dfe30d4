/*
 * Shows and edits the signed-in account's profile: the avatar, display name, email, sex and phone,
 * with rows that lead to phone binding and password change. onCreate must build the sex dialog and
 * the cover picker before initStatusBar runs, because initStatusBar hands the avatar view to the
 * picker; bindListeners and refreshUserInfo follow. Row clicks launch other screens with request
 * codes 200, 202 and 203, and their results come back through onActivityResult. Sex and name
 * changes run as UserInfoManager tasks that share the modifyTask slot, and loadingDialog7 is shown
 * while one is pending.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalratec.control.UserInfoManager;
import com.zalratec.view.CoverPicker;
import com.zalratec.widget.BottomSelectDialog;
import com.zalratec.widget.CircleImageView;
import com.zalratec.widget.MessageDialog;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.AccountActivityLauncher;
import unnamed.LogUtil;
import unnamed.StringUtils;
import unnamed.UserAccount;

public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = PersonalInfoActivity.class.getSimpleName();
	private CoverPicker profileHelper;
	CircleImageView avatarView;
	TextView nameText, nameText2, mailText, sexText, phoneText;
	View nameLayout, headLayout, sexLayout, phoneLayout, pwdLayout;
	BottomSelectDialog sexDialog;
	private WaitingDialog loadingDialog7;
	/**
	 * Holds the latest sex or name update; each new update first passes whatever this field still
	 * holds to TaskUtils.cancelTask, then replaces it.
	 */
	private AsyncTask modifyTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		// The options come from R.array.sex_select, and the clicked position is passed to
		// modifySex as the sex value.
		sexDialog = new BottomSelectDialog(this, getResources().getStringArray(R.array.sex_select));
		profileHelper = new CoverPicker(this, this);
		initStatusBar();
		bindListeners();
		refreshUserInfo();
		// Created after refreshUserInfo because only modifySex and modifyName use it, and they run
		// after a user action; onDestroy dismisses it without a null check, so onCreate must
		// always create it.
		loadingDialog7 = new WaitingDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sexDialog != null) {
			sexDialog.dismiss();
		}
		loadingDialog7.dismiss();
	}
	
	void initStatusBar(){
		nameLayout=findViewById(R.id.layout_personal_name);
		headLayout=findViewById(R.id.layout_personal_head);
		sexLayout=findViewById(R.id.layout_personal_sex);
		phoneLayout=findViewById(R.id.layout_personal_phone);
		pwdLayout=findViewById(R.id.layout_modify_pwd);
		nameText=(TextView) findViewById(R.id.text_view_personal_name);
		nameText2=(TextView) findViewById(R.id.text_view_personal_name2);
		mailText=(TextView) findViewById(R.id.text_view_personal_mail);
		sexText=(TextView) findViewById(R.id.text_view_personal_sex);
		phoneText=(TextView) findViewById(R.id.text_view_personal_phone);
		avatarView=(CircleImageView) findViewById(R.id.img_view_personal_head);
		// Must run before refreshUserInfo, because displayCover draws into the view that is set
		// here.
		profileHelper.setCoverView(avatarView);
	}
	
	/**
	 * Reads every field from the UserInfoManager singleton's current account; the display name
	 * fills both nameText and nameText2.
	 */
	void refreshUserInfo() {
		profileHelper.displayCover();
		nameText.setText(UserInfoManager.getInstance().getUserInfo().getDisplayName());
		nameText2.setText(UserInfoManager.getInstance().getUserInfo().getDisplayName());
		mailText.setText(UserInfoManager.getInstance().getUserInfo().getEmail());
		sexText.setText(UserInfoManager.getInstance().getUserInfo().getSexText());
		phoneText.setText(UserInfoManager.getInstance().getUserInfo().getPhone());
	}
	
	void bindListeners() {
		findViewById(R.id.actionbar_imagebutton_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TaskUtils.finishActivity(PersonalInfoActivity.this);
			}
		});
		// All five rows share this activity's onClick, which dispatches on the view id.
		headLayout.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		pwdLayout.setOnClickListener(this);
    	// The position in sex_select is used directly as the sex value, and showWithSelection
    	// preselects getSexValue, so the array order has to match the account's sex values.
    	sexDialog.setItemClickListener(new BottomSelectDialog.OptionClickListener() {
			
			@Override
			public void onClick(int position) {
				modifySex(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// If the account is logged out, finish() is called and the clicked row is ignored.
		final UserAccount UserAccount = UserInfoManager.getInstance().getUserInfo();
		if (!UserAccount.isLoggedIn()) {
			showToast(R.string.notlogin);
			finish();
			return;
		}
		switch (v.getId()) {
		case R.id.layout_personal_head:
			profileHelper.onClick();
			break;
		case R.id.layout_personal_name:
			// Request code 200 sends the result to the name branch of onActivityResult, which
			// reads the edited text from the "data" extra.
			EditorActivity.start(this, 200, getString(R.string.modify_name), nameText.getText().toString(), 1, 14);
			break;
		case R.id.layout_personal_sex:
			sexDialog.showWithSelection(UserInfoManager.getInstance().getUserInfo().getSexValue());
			break;
		case R.id.layout_personal_phone:
			// The bind screen opens only when no phone is stored; with a phone already set, a
			// dialog appears whose only button is a confirm button with a null listener.
			if (StringUtils.isBlank(UserAccount.getPhone())) {
            	AccountActivityLauncher.startBindPhone(this, 202,
            			UserAccount.getLastQ(), UserAccount.getLastT(), UserAccount.getUserId());
			} else {
				MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(getString(R.string.alert_title));
				dialog.setMessage(getString(R.string.bind_phone_notify));
				dialog.setConfirmButton(getString(R.string.confirm), null);
				dialog.show();
			}
			break;
		case R.id.layout_modify_pwd:
			AccountActivityLauncher.startModifyPassword(this, 203,
        			UserAccount.getLastQ(), UserAccount.getLastT(), UserAccount.getUserId());
			break;
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        final UserAccount UserAccount = UserInfoManager.getInstance().getUserInfo();
        // Code 203 is exempt because a password change may leave the account logged out; other
        // codes stop after finish().
        if (requestCode != 203 && !UserAccount.isLoggedIn()) {
        	showToast(R.string.notlogin);
        	finish();
        	return;
        }
        switch (requestCode) {
        case 203:
        	// A result code of 1 with both Q and T present replaces the stored values; if either
        	// is empty, the account is marked logged out and the screen closes. This case returns,
        	// so the cover picker never sees code 203.
        	if (resultCode == 1 && intent != null) {
				final String Q = intent.getStringExtra("Q");
				final String T = intent.getStringExtra("T");
				if (TextUtils.isEmpty(Q) || TextUtils.isEmpty(T)) {
					UserAccount.setLogin(false);
					finish();
				} else {
					UserAccount.setLastQ(Q);
					UserAccount.setLastT(T);
				}
        	}
        	return;
        // Checks only for a non-null intent and ignores resultCode. The trimmed name must be
        // non-blank and differ from the display name: " Ann " against the stored "Ann" trims to
        // "Ann" and sends no request.
        case 200:
        	if (intent != null) {
        		String name = (String) intent.getStringExtra("data");
        		name = name.trim();
        		if (!StringUtils.isBlank(name) && !name.equals(UserAccount.getDisplayName())) {
        			modifyName(UserAccount, name);
        		}
        	}
            return;
        // This case breaks instead of returning, so a 202 result also reaches
        // profileHelper.onActivityResult below.
        case 202:
            if (resultCode == 1)   // 绑定成功
            {
                if (intent != null) {
                    String Q = intent.getStringExtra("Q");
                    String T = intent.getStringExtra("T");
                    UserAccount.setLastQ(Q);
                    UserAccount.setLastT(T);
                    UserAccount.setPhone(intent.getStringExtra("mobile"));
                    phoneText.setText(UserAccount.getPhone());
                }
            } else if (resultCode == 2)  // 绑定失败
            {
                String errNo = intent.getStringExtra("errno");
                String errMsg = intent.getStringExtra("errmsg");
                showToast(R.string.err_bind_phone_fail);
                LogUtil.debug(TAG, "errorNo:" + errNo +
                                   " errorMessage:" + errMsg);
            }
            break;
        default:
        	break;
        }
        // Only code 202 and codes not listed in the switch get here; codes 200 and 203 return
        // earlier.
        profileHelper.onActivityResult(requestCode, resultCode, intent);
        
    }
    
    
    /**
     * On success the sex text is read back from the account instead of from the position, so the
     * label shows what UserInfoManager stored; on failure the old text stays.
     */
    private void modifySex(final int sex) {
        loadingDialog7.show();
    	TaskUtils.cancelTask(modifyTask);
    	modifyTask = UserInfoManager.getInstance().modifySex(sex, new UserInfoManager.UserInfoListener() {
            
            @Override
            public void onSuccess() {
                loadingDialog7.hide();
                sexText.setText(UserInfoManager.getInstance().getUserInfo().getSexText());
            }
            
            @Override
            public void onFailure(UserInfoManager.ResultCode rc) {
                loadingDialog7.hide();
                showToast(R.string.err_modify_fail);
            }
        });
    }
    
    
    /**
     * On success the cached account name is updated through setUserName before both name views are
     * set, so later comparisons in onActivityResult see the new name.
     */
    private void modifyName(final UserAccount account, final String name) {
        loadingDialog7.show();
        TaskUtils.cancelTask(modifyTask);
        modifyTask = UserInfoManager.getInstance().modifyUserInfo("name", name, new UserInfoManager.UserInfoListener() {
            
            @Override
            public void onSuccess() {
                loadingDialog7.hide();
                UserInfoManager.getInstance().getUserInfo().setUserName(name);
                nameText.setText(name);
                nameText2.setText(name);
            }
            
            @Override
            public void onFailure(UserInfoManager.ResultCode rc) {
                loadingDialog7.hide();
                showToast(R.string.err_modify_fail);
            }
        });
    }
    
    
}
