/*
 * Builds the settings screen: bindViews looks up the switches and rows, then setupListeners loads
 * each current value from ReadSettings, GlobalConfig or ConfigManager into its view and attaches a
 * listener. Each listener writes the new value back and most log an Analytics event. The
 * screen-off and page-animation rows convert between stored values and list positions through
 * paired index functions and their dialog listeners. onResume refreshes the values that can change
 * while the screen is away: the night-mode switch, the update badge and the logout button. Update
 * checks report back through updateListener, which onPause detaches from UpdateManager, and the
 * secret-password reset deletes data on an AsyncTask.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.UpdateManager;
import com.zalratec.control.UpdateManager.UpdateInfo;
import com.zalratec.control.UpdateManager.UpdateListener;
import com.zalratec.control.UserInfoManager;
import com.zalratec.localreader.BookStore;
import com.zalratec.widget.BottomSelectDialog;
import com.zalratec.widget.BottomSelectDialog.OptionClickListener;
import com.zalratec.widget.LineLayout;
import com.zalratec.widget.SwitchButton;
import com.suku.book.R;
import com.utils.NetworkUtils;
import com.utils.TaskUtils;

import unnamed.Analytics;
import unnamed.GlobalConfig;
import unnamed.MessageDialog;
import unnamed.ReadSettings;
import unnamed.ReadSettings.AnimationType;
import unnamed.UserAccount;

public class SettingActivity extends BaseActivity {

	private LineLayout sleepTimeLayout; // 熄屏时间
	private LineLayout pageAnimationLayout;
 
	private LineLayout aboutLayout = null;
	private LineLayout checkUpdateLayout = null;
	/**
	 * Passed to checkUpdate on each click of the update row. Every callback first calls
	 * hideLoading to close the indicator that the click opened. The update-available and no-update
	 * paths both open VersionUpdateActivity with the extras UpdateManager supplies; the no-update
	 * path also clears the badge and shows a toast first.
	 */
	private UpdateListener updateListener = new UpdateListener() {

		@Override
		public void onUpdateAvailable(UpdateInfo info) {
			hideLoading();
			Intent intent = UpdateManager.getInstance(SettingActivity.this).putUpdateExtras(new Intent(SettingActivity.this, VersionUpdateActivity.class));
			TaskUtils.startActivity(SettingActivity.this, intent);
			
		}

		@Override
		public void onNoUpdate() {
			hideLoading();
			checkUpdateLayout.hideBadge();
			Toast.makeText(SettingActivity.this, R.string.update_newest, Toast.LENGTH_SHORT).show();
			Intent intent = UpdateManager.getInstance(SettingActivity.this).putUpdateExtras(new Intent(SettingActivity.this, VersionUpdateActivity.class));
			TaskUtils.startActivity(SettingActivity.this, intent);

		}

		@Override
		public void onError(String message) {
			hideLoading();
			Toast.makeText(SettingActivity.this, message, Toast.LENGTH_SHORT).show();

		}

	};

	private LineLayout infoLayout = null;
	private SwitchButton fullScreenSwitch = null;

	private View logoutView = null;
	
	/**
	 * bindViews must run before setupListeners, because setupListeners uses sleepTimeLayout,
	 * pageAnimationLayout, aboutLayout, checkUpdateLayout, resetPwdView and logoutView without
	 * null checks.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		
		bindViews();
		setupListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		refreshNightModeSwitch();
		// The badge is evaluated again on each resume because UpdateManager's flag can change
		// while another screen is in front.
		if ((checkUpdateLayout != null))
        {
			if (UpdateManager.getInstance(SettingActivity.this).isShowInUpdate()) {
				checkUpdateLayout.showBadge();
			} else {
				checkUpdateLayout.hideBadge();
			}
		}
		
		UserAccount userAccount = UserInfoManager.getInstance().getUserInfo();
        if(userAccount.isLoggedIn()) // 如果已经登录，显示‘退出登录’按钮。
        {
        	logoutView.setVisibility(View.VISIBLE);
        }else{
        	logoutView.setVisibility(View.GONE);
        }       
	}
	
	/**
	 * Shows the network-info row, with a link to NetInfoActivity, only when
	 * GlobalConfig.logEnabled or GlobalConfig.checkUpdate is set, and hides it otherwise. The
	 * long-press handler on the about row calls this again after flipping checkUpdate.
	 */
	void initStatusBar() {
		if (GlobalConfig.logEnabled || GlobalConfig.checkUpdate) {
			// The text is read from NetworkUtils once per call and is not refreshed until this
			// method runs again.
			infoLayout.setEndText(NetworkUtils.getNetInfo());
			infoLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskUtils.startActivity(SettingActivity.this, NetInfoActivity.class);
				}
			});
			infoLayout.setVisibility(View.VISIBLE);
		} else {
			infoLayout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Any id missing from the layout leaves its field null. Only the switches are null-checked
	 * later.
	 */
	void bindViews() {

		nightModeSwitch = (SwitchButton) findViewById(R.id.switch_btn_nignt_mode);

		volumeKeySwitch = (SwitchButton) findViewById(R.id.switch_btn_use_volume_key);
		adSwitch = (SwitchButton) findViewById(R.id.switch_btn_ad_visiable);
		picWifiSwitch = (SwitchButton) findViewById(R.id.switch_show_pic_only_in_wifi);
		fullScreenSwitch = (SwitchButton) findViewById(R.id.switch_is_full_screen);
		sleepTimeLayout = (LineLayout) findViewById(R.id.layout_reader_sleep_time);		
		pageAnimationLayout = (LineLayout) findViewById(R.id.layout_page_animation);
		checkUpdateLayout = (LineLayout) findViewById(R.id.line_check_update);
		infoLayout = (LineLayout) findViewById(R.id.text_view_info);
		aboutLayout = (LineLayout) findViewById(R.id.linelayout_about);
		resetPwdView = findViewById(R.id.text_view_reset_pwd);
		logoutView = findViewById(R.id.view_logout);
	}
	
	void setupListeners() {
		// The switch receives its saved state before the listener is attached, so this first sync
		// does not write the value back or toggle the status bar view.
		refreshNightModeSwitch();
		if (nightModeSwitch != null) {
			nightModeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// The choice is stored first, then the status bar view is shown for night mode
					// and hidden otherwise.
					ReadSettings.getInstance().setNightTheme(isChecked);
					
				    if(isChecked)
				    {
						showStatusBarView();
				    }
				    else
				    {
				    	hideStatusBarView();
				    }					
				}
			});
		}

		
		
		if (volumeKeySwitch != null) {
			// Same pattern as the other switches: the saved value is set first, then the listener
			// that persists changes is attached.
			volumeKeySwitch.setChecked(ReadSettings.getInstance().isUseVolumeKey());
			volumeKeySwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ReadSettings.getInstance().setUseVolumeKey(isChecked);
					Analytics.onEvent(SettingActivity.this, "quanjushezhi001", isChecked ? "toon" : "tooff", 1);
				}
			});
		}

		if (adSwitch != null) {
			adSwitch.setChecked(GlobalConfig.splashEnabled);
			adSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ConfigManager.setAdViewVisible(isChecked);
					
					Analytics.onEvent(SettingActivity.this, "quanjushezhi002", isChecked ? "toon" : "tooff", 1);
				}
			});
		}

		
		if (picWifiSwitch != null) {
			picWifiSwitch.setChecked(GlobalConfig.showAds);
			picWifiSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ConfigManager.setShowPicOnlyInWifi(isChecked);
					Analytics.onEvent(SettingActivity.this, "quanjushezhi008", isChecked ? "toon" : "tooff", 1);
				}

			});
		}

		if (fullScreenSwitch != null) {
			// The switch is inverted, so checked means not full screen. If isFullScreen is true
			// the switch starts off; turning it on calls setFullScreen(false).
			fullScreenSwitch.setChecked(!ReadSettings.getInstance().isFullScreen());
			fullScreenSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ReadSettings.getInstance().setFullScreen(!isChecked);
					Analytics.onEvent(SettingActivity.this, "quanjushezhi010", isChecked ? "toon" : "tooff", 1);
				}
			});
		}

		
		Resources res = getResources();
		// The item arrays are loaded before setEndText, because screenOffText and
		// pageAnimationText return null while their array is null.
		screenOffItems = res.getStringArray(R.array.toolbar_screen_off_items);
		sleepTimeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showScreenOffDialog();
			}
		});
		sleepTimeLayout.setEndText(screenOffText());

		pageAnimationItems = res.getStringArray(R.array.page_animation_items);
		pageAnimationLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPageAnimationDialog();
			}
		});
		pageAnimationLayout.setEndText(pageAnimationText());
		
		initStatusBar();
		
		aboutLayout.setText(getString(R.string.about));
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				aboutLayout.openActivity(SettingActivity.this, AboutActivity.class);
				Analytics.onEvent(SettingActivity.this, "quanjushezhi005");
			}
		});
		// A long press flips GlobalConfig.checkUpdate and reruns initStatusBar, so the info row
		// appears or disappears at once. Returning true consumes the long press, so the click
		// handler does not also open the about page.
		aboutLayout.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				GlobalConfig.checkUpdate = !GlobalConfig.checkUpdate;
				String msg = GlobalConfig.checkUpdate ? "switched to debug" : "switched to normal";
				showToast(msg);
				initStatusBar();
				return true;
			}
		});

		// Sets the initial badge state. onResume repeats this check later.
		if (UpdateManager.getInstance(this).isShowInUpdate()) {
			checkUpdateLayout.showBadge();
		} else {
			checkUpdateLayout.hideBadge();
		}
		checkUpdateLayout.setOnClickListener(new View.OnClickListener()
		{

			
			public void onClick(View v)
			{
				// showLoading is paired with the hideLoading call in every updateListener
				// callback.
				showLoading();
				UpdateManager.getInstance(SettingActivity.this).checkUpdate(false, updateListener, true);
				Analytics.onEvent(SettingActivity.this, "quanjushezhi004");
			}
		});
		checkUpdateLayout.setEndText(ReaderApplication.getPackageInfo2().versionName);
		
		resetPwdView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the stored Spds value is empty, the reset only reports success; no dialog
				// is shown and no task runs. Otherwise the user must confirm first.
				if (TextUtils.isEmpty(ConfigManager.getSpds())) {
					showResetSuccess();
				} else {
					// The dialog and its listener are built once on first use and reused after
					// that. onDestroy dismisses it.
					if (secretPwdDialog == null) {
						secretPwdDialog = new MessageDialog(SettingActivity.this);
						secretPwdDialog.setTitle(R.string.alert_title);
						secretPwdDialog.setMessage(R.string.confirm_reset_secret_pwd);
						secretPwdDialog.setConfirmButton(R.string.confirm, new OnClickListener() {

							@SuppressWarnings("unchecked")
							@Override
							public void onClick(View v) {
								// Any earlier reset task is cancelled first, so at most one task
								// holds resetTask.
								TaskUtils.cancel(resetTask);

								showLoading();

								// doInBackground purges and deletes off the UI thread.
								// onPostExecute clears Spds through showResetSuccess. onCancelled
								// only hides the indicator, so a cancelled reset leaves Spds as it
								// was.
								resetTask = new AsyncTask() {
									@Override
									protected Object doInBackground(Object... params) {
										BookshelfController.getInstance().purgeDeleted();
										BookStore.getInstance().deleteSecretBooks();
										return null;
									}

									@Override
									protected void onPostExecute(Object result) {
										showResetSuccess();
										hideLoading();
									}

									@Override
									protected void onCancelled() {
										hideLoading();
									}

								};
								resetTask.execute();
							}
						});
						secretPwdDialog.setNegativeButton(R.string.cancel, null);
					}
					secretPwdDialog.show();
				}
				// Logged on every tap, in both the direct-reset branch and the dialog branch.
				Analytics.onEvent(SettingActivity.this, "quanjushezhi006");
			}
		});
		
		logoutView.setOnClickListener(new OnClickListener() {
			public void onClick(final View v)
			{
				// Unlike the reset dialog, a new dialog is created on every tap.
				MessageDialog dlg = new MessageDialog(SettingActivity.this);
				dlg.setMessage(R.string.logout_notify);
				dlg.setTitle(R.string.alert_title);
				dlg.setConfirmButton(R.string.confirm, new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The account is cleared and then saved, so the logged-out state is
						// persisted. The button is hidden at once instead of waiting for the next
						// onResume.
						UserAccount userInfo = UserInfoManager.getInstance().getUserInfo();
						userInfo.clear();
						userInfo.save();

						showToast(R.string.logout_succ);
						logoutView.setVisibility(View.GONE);
					}
				});
				dlg.setNegativeButton(R.string.cancel, null);
				dlg.show();
			}
		});
	}

	protected void onPause() {
		super.onPause();
		// A check started later gets updateListener again from the click handler on the update
		// row.
		UpdateManager.getInstance(SettingActivity.this).removeListener(updateListener);
	}

	protected void onDestroy() {
		super.onDestroy();
		if(!TaskUtils.isFinished(pendingTask)){
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// The dialog exists only if the reset row was tapped while Spds was non-empty.
		if (secretPwdDialog != null) {
			secretPwdDialog.dismiss();
		}
	}

	private AsyncTask resetTask = null;

	/**
	 * Called from both the direct path and the task's onPostExecute. Setting Spds to "" sends the
	 * next tap down the direct path.
	 */
	private void showResetSuccess() {
		ConfigManager.setSpds("");
		Toast.makeText(SettingActivity.this, getString(R.string.reset_secret_pwd_suc), Toast.LENGTH_SHORT).show();
	}

	private SwitchButton nightModeSwitch;
	
	private SwitchButton volumeKeySwitch;
	private SwitchButton adSwitch;
	private SwitchButton picWifiSwitch;
	private View resetPwdView;
	
	/**
	 * Returns the label for the current animation type, or null when the array is not loaded or
	 * the index is outside it.
	 */
	private String pageAnimationText() {
		int index = pageAnimationIndex();
		if (pageAnimationItems != null && index >= 0 && index < pageAnimationItems.length) {
			return pageAnimationItems[index];
		}
		return null;
	}

	/**
	 * Same lookup for the screen-off time: the label, or null for a missing array or an index out
	 * of range.
	 */
	private String screenOffText() {
		int index = screenOffIndex();
		if (screenOffItems != null && index >= 0 && index < screenOffItems.length) {
			return screenOffItems[index];
		}
		return null;
	}

	/**
	 * Maps the stored type to a list position: Slide 0, Fangzhen 1, Shangxia 2, None 3; any other
	 * value gives 0. This must match the position switch in showPageAnimationDialog and the order
	 * of page_animation_items.
	 */
	private int pageAnimationIndex() {
		AnimationType type = ReadSettings.getInstance().getAnimationType();
		int i = 0;
		switch (type) {
			case Slide:
				i = 0;
				break;
			case Fangzhen:
				i = 1;
				break;
			case Shangxia:
				i = 2;
				break;
			case None:
				i = 3;
				break;
			default:
				break;
		}
		return i;
	}

	/**
	 * 1 minute maps to position 0 and 5 minutes to position 1. Any other value, including the 0
	 * stored by the third option, gives 2. For example, a stored 10 would show the third label.
	 */
	private int screenOffIndex() {
		int screenOffMinutes = ReadSettings.getInstance().getScreenOffMinutes();
		int i = 0;
		switch (screenOffMinutes) {
			case 1:
				i = 0;
				break;
			case 5:
				i = 1;
				break;
			default:
				i = 2;
				break;
		}
		return i;
	}

	private BottomSelectDialog pageAnimationDialog = null;

	private String[] pageAnimationItems;
	private String[] screenOffItems;

	/**
	 * The dialog is built once. Each time it opens, it preselects the position for the current
	 * type. After a pick, the type is saved and the row's end text is refreshed from it.
	 */
	private void showPageAnimationDialog() {
		if (pageAnimationDialog == null) {
			pageAnimationDialog = new BottomSelectDialog(this, pageAnimationItems);
			pageAnimationDialog.setItemClickListener(new OptionClickListener() {

				@Override
				public void onClick(int position) {
					// These defaults apply when the position is outside 0 to 3.
					AnimationType type = AnimationType.Slide;
					String eventId = "slide";
					switch (position) {
						case 0:
							type = AnimationType.Slide;
							eventId = "slide";
							break;
						case 1:
							type = AnimationType.Fangzhen;
							eventId = "real";
							break;
						case 2:
							type = AnimationType.Shangxia;
							eventId = "vertical";
							break;
						case 3:
							type = AnimationType.None;
							eventId = "none";
							break;
						default:
							break;
					}
					ReadSettings.getInstance().setAnimationType(type);
					Analytics.onEvent(SettingActivity.this, "quanjushezhi007", eventId, 1);
					pageAnimationLayout.setEndText(pageAnimationText());
				}
			});
		}
		pageAnimationDialog.showWithSelection(pageAnimationIndex());
	}

	private BottomSelectDialog screenOffDialog = null;

	private void showScreenOffDialog() {
		if (screenOffDialog == null) {
			screenOffDialog = new BottomSelectDialog(this, screenOffItems);
			screenOffDialog.setItemClickListener(new OptionClickListener() {

				@Override
				public void onClick(int position) {
					// Position 2 stores 0 minutes under the "never" event. A position outside 0 to
					// 2 keeps the 1-minute default.
					int min = 1;
					String eventId = "1minute";
					switch (position) {
						case 0:
							min = 1;
							eventId = "1minute";
							break;
						case 1:
							min = 5;
							eventId = "5minutes";
							break;
						case 2:
							min = 0;
							eventId = "never";
							break;
						default:
							break;
					}
					ReadSettings.getInstance().setScreenOffMinutes(min);
					Analytics.onEvent(SettingActivity.this, "quanjushezhi003", eventId, 1);
					sleepTimeLayout.setEndText(screenOffText());
				}
			});
		}
		screenOffDialog.showWithSelection(screenOffIndex());
	}

	private MessageDialog secretPwdDialog = null;

	private AsyncTask pendingTask = null;

	/**
	 * Called from both setupListeners and onResume. The null check covers a layout without the
	 * night-mode switch.
	 */
	void refreshNightModeSwitch() {
		boolean isNightTheme = ReadSettings.getInstance().isNightTheme();
		if(null != nightModeSwitch)
		{
			nightModeSwitch.setChecked(isNightTheme);
		}
	}
}
