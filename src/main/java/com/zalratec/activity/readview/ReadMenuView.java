/*
 * Wires the reading screen's top and bottom action bars and a group of floating buttons found in a
 * container that the activity supplies. It also drives a dialog that slides in one of three panels
 * from the bottom: a settings toolbar, a download-preparation panel or a download-progress panel.
 * bindContainer must run first, because it looks up the views and creates the dialog, and many
 * methods use those fields without null checks. Every click listener set here is the activity, so
 * this class only connects views and switches their visibility. Theme, brightness and fullscreen
 * state are read from the ReadSettings singleton.
 */
package com.zalratec.activity.readview;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.activity.WapContentActivity;
import com.suku.book.R;

import unnamed.AnimatedDialog;
import unnamed.Job.JobState;
import unnamed.ReadSettings;

public class ReadMenuView implements ReadMenu {
	/**
	 * Serves as the click listener for every button and as the dialog's context.
	 */
	WapContentActivity activity;
	public ReadMenuView(WapContentActivity activity) {
		this.activity = activity;
	}
	
	private ViewGroup topBar;
	private ViewGroup bottomBar;
	private TextView titleView;
	private ImageView backButton;
	private View menuButton;
	private View refreshButton;
	private ImageView bookshelfButton;
	private HorizontalScrollView scrollView;
	
	/**
	 * Null until bindContainer runs; setFontMode shows and hides this group.
	 */
	private ViewGroup floatButtons;
	
	/**
	 * Created in bindContainer. hide, refresh, release and setFontMode check it for null, but the
	 * other delegating methods do not.
	 */
	ReadMenuDialog menuDialog;
	
	@Override
	public int getMenuType() {
		return 0;
	}
		
	/**
	 * Does nothing. In this class the dialog only appears through showContentToolbar,
	 * showPrepareDownloading or showDownloadingView.
	 */
	@Override
	public void show() {
	
	}
	@Override
	public void hide() {
		// The dialog's dismiss is overridden to close after a 100 ms delay, and it does not play
		// the panels' slide-out animations that the dialog's own hide plays.
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
		}
	}
	@Override
	public void setFontMode(boolean enable) {
		// Acts only when the visibility actually changes, so repeating a call with the same value
		// does not restart the animation. The animation is borrowed from the dialog so the buttons
		// slide like the panels, and it is skipped if the dialog does not exist yet.
		if (floatButtons != null) {
			if (enable && floatButtons.getVisibility() != View.VISIBLE) {
				floatButtons.setVisibility(View.VISIBLE);
				if (menuDialog != null) {					
					floatButtons.startAnimation(menuDialog.getShowAnimation());
				}
			} 
			if (!enable && floatButtons.getVisibility() == View.VISIBLE) {
				floatButtons.setVisibility(View.GONE);
				if (menuDialog != null) {					
					floatButtons.startAnimation(menuDialog.getHideAnimation());
				}
			}
		}
	}
	@Override
	public void refresh() {
		if (menuDialog != null) {
			// Reapplies the fullscreen window flags from the current settings, so call this after
			// the fullscreen setting changes. It is not the same as this class's release.
			menuDialog.release();
		}
	}
	@Override
	public void setTitle(String title) {
		// Requires bindContainer to have run; unlike getTitle, this method has no null check.
		titleView.setText(title);
	}
	@Override
	public String getTitle() {
		// Returns "" both before binding and when the text is empty, so callers never receive
		// null.
		if (titleView == null) {
			return "";
		}
		String text = titleView.getText().toString();
		return TextUtils.isEmpty(text) ? "" : text;
	}
	@Override
	public void setSystemBrightnessSelected(boolean selected) {
		// The dialog ignores this while its toggle is not yet inflated or is already in the
		// requested state.
		menuDialog.setAutoBrightness(selected);
	}
	@Override
	public void showContentToolbar() {
		menuDialog.showToolbar();

	}
	@Override
	public void showPrepareDownloading() {		
		menuDialog.showPreparingDownload();
		
	}
	@Override
	public void showDownloadingView() {
		menuDialog.showDownloading();
	}
	@Override
	public void hideDownloadingView() {
		menuDialog.hideDownloading();
	}
	@Override
	public void updateDownloadProgress(int progress, JobState state) {
		menuDialog.updateDownloading(progress, state);
		
	}

	@Override
	public void bindContainer(ViewGroup container) {
		// initTopBar must come before the backButton calls below, because it is what assigns
		// backButton.
		initTopBar(container);
		initBottomBar(container);
		menuDialog = new ReadMenuDialog(activity);
		floatButtons = (ViewGroup) container.findViewById(R.id.layout_float_buttons);
		ImageView view = (ImageView)container.findViewById(R.id.img_button_trans);
		view.setOnClickListener(activity);
		// The theme is read only here, so this class picks the icons once, at bind time, and never
		// updates them afterwards.
		boolean isNightTheme = ReadSettings.getInstance().isNightTheme();
		view.setImageResource(isNightTheme ? R.drawable.ic_mode_wap_night : R.drawable.ic_mode_wap);
		ImageView view1 = (ImageView)container.findViewById(R.id.img_button_night);
		view1.setOnClickListener(activity);
		view1.setImageResource(isNightTheme ? R.drawable.content_float_mode_icon_night : R.drawable.content_float_mode_icon_day);

		
		backButton.setOnClickListener(activity);
		backButton.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.ic_to_trans_night : R.drawable.ic_to_trans);
		
		bookshelfButton = (ImageView)container.findViewById(R.id.img_button_bookshelf);
		bookshelfButton.setOnClickListener(activity);
		bookshelfButton.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.ic_add_bookshelf_night : R.drawable.ic_add_bookshelf);
		
	}
	@Override
	public void release() {
		if (menuDialog != null) {
			// Closes the dialog at once through super.dismiss, skipping the delayed dismiss, and
			// releases the rotation toggle.
			menuDialog.dismissAndReset();
		}
	}
	/** 返回bottombar的高度 **/
	public  int getBottomBarHeight() {
		// Returns 0 until the bar has been laid out.
		return bottomBar.getHeight();
	}
	public int getTopBarHeight() {
		return topBar.getHeight();
	}
	
	
	void initTopBar(ViewGroup parent) {
		topBar = (ViewGroup) parent.findViewById(R.id.layout_top_actionbar);		
		titleView = (TextView)topBar.findViewById(R.id.text_view_title_on_actionbar);
		backButton = (ImageView)topBar.findViewById(R.id.btn_back_actionbar);
		menuButton = topBar.findViewById(R.id.btn_menu_actionbar);
		menuButton.setOnClickListener(activity);
		refreshButton = topBar.findViewById(R.id.btn_refresh_or_stop);
		refreshButton.setOnClickListener(activity);
				
		scrollView = (HorizontalScrollView)topBar.findViewById(R.id.scroll);
		scrollView.setEnabled(false);
		// Consuming every touch keeps taps on the bar from reaching the views behind it.
		topBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	void initBottomBar(ViewGroup parent) {
		bottomBar = (ViewGroup) parent
				.findViewById(R.id.layout_bottom_actionbar);
		View preBtn = bottomBar.findViewById(R.id.button_pre_chapter);
		preBtn.setOnClickListener(activity);

		View nextBtn = bottomBar.findViewById(R.id.button_next_chapter);
		nextBtn.setOnClickListener(activity);

		View chapterList = bottomBar
				.findViewById(R.id.button_chapter_list);
		chapterList.setOnClickListener(activity);

		View changeSource = bottomBar
				.findViewById(R.id.button_change_source);
		changeSource.setOnClickListener(activity);		

		View setting = bottomBar
				.findViewById(R.id.button_setting);
		setting.setOnClickListener(activity);
		
		View btnDownload = bottomBar.findViewById(R.id.btn_download);
		btnDownload.setOnClickListener(activity);
		// The float-mode icon in the bottom bar is always hidden in this menu.
		bottomBar.findViewById(R.id.float_mode_icon).setVisibility(View.GONE);

		bottomBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		
	}

	@Override
	public void setFloatModeVisible(boolean visible) {
		// Only the bookshelf button is affected; nothing happens before bindContainer.
		if (bookshelfButton != null) {
			bookshelfButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void hideFloatMode() {
		// Unlike setFloatModeVisible, this only hides, and does nothing if the button is
		// already hidden.
		if (bookshelfButton != null && bookshelfButton.getVisibility() == View.VISIBLE) {
			bookshelfButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the three bottom panels; each show method first hides all of them, so at most one is
	 * visible at a time.
	 */
	class ReadMenuDialog extends AnimatedDialog {

		View contentToolbar;
		View downloadingView = null;
		View preparingView = null;
		ReadMenuDialog(Context context) {
			super(context);
		}
		protected void release() {
			applyFullscreenFlags();
		}
		/**
		 * Mirrors the reader's fullscreen setting onto the dialog's own window, so the dialog
		 * opens in the same mode as the reading screen.
		 */
		private void applyFullscreenFlags() {			
			Window win = getWindow();
			if (ReadSettings.getInstance().isFullScreen()) {
				win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
				win.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR); 
			} else {
				Window win1 = getWindow();
				win1.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
				win1.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
			}
		}
		@Override
		protected void initViews() {		
			
			// The toolbar views only exist after this layout is set, which is why showToolbar
			// depends on initViews having run.
			setContentView(R.layout.wap_content_wap_toolbar);
			initToolbarViews();
			applyFullscreenFlags();
		}
		
		private void initToolbarViews() {
			contentToolbar = findViewById(R.id.layout_content_toolbar);
			contentToolbar.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			SeekBar seekBar = (SeekBar)findViewById(R.id.seek_bar_brightness);
			
			seekBar.setOnClickListener(activity);
			seekBar.setOnSeekBarChangeListener(activity);
			// The brightness stored in ReadSettings is used directly as the progress, so it is
			// expected to fall between 0 and 242; changes are reported to the activity's seek bar
			// listener.
			seekBar.setMax(242);
			seekBar.setProgress(ReadSettings.getInstance().getBrightness());
			// This menu always hides the reading-mode and font radio groups.
			findViewById(R.id.read_mode_radio_group).setVisibility(View.GONE);
			findViewById(R.id.read_font_radio_group).setVisibility(View.GONE);

//			System_brightness
			brightnessToggle = (TextView)findViewById(R.id.button_system_brightness);
			brightnessToggle.setOnClickListener(activity);
			brightnessToggle.setSelected(ReadSettings.getInstance().isSystemBrightness());
			
			findViewById(R.id.button_rotation).setOnClickListener(activity);

			// The toggle is unbound again in dismissAndReset.
			rotationHelper = new ScreenRotationToggle();
			rotationHelper.bind(findViewById(R.id.button_rotation) ,activity);
			findViewById(R.id.button_inc_font).setOnClickListener(activity);
			findViewById(R.id.button_dec_font).setOnClickListener(activity);
			findViewById(R.id.button_read_setting).setOnClickListener(activity);
			
		}
		private ScreenRotationToggle rotationHelper;
		private TextView brightnessToggle = null;
		public void setAutoBrightness(boolean on) {
			// Does nothing before the toolbar is inflated or when the state is unchanged.
			// Otherwise it updates both the button and the stored setting.
			if (brightnessToggle == null || on == brightnessToggle.isSelected()) {
				return;
			}
			brightnessToggle.setSelected(on);
			ReadSettings.getInstance().setSystemBrightness(on);
			
		}
		public void dismissAndReset() {	
			// Calls super.dismiss directly, because this class's dismiss only schedules a delayed
			// dismissal.
			super.dismiss();
			if (rotationHelper != null) {				
				rotationHelper.unbind();
			}		
		}
		
		@Override
		public void dismiss() {			
			dismissDelayed(100L);
		}
		@Override
		public void hide() {
			// Each visible panel is hidden with a slide-out animation, then the dialog is
			// dismissed after 250 ms.
			if (contentToolbar != null && contentToolbar.getVisibility() != View.GONE) {
				contentToolbar.setVisibility(View.GONE);
				contentToolbar.startAnimation(slideOutToBottom);
			}
			
			if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
				downloadingView.setVisibility(View.GONE);
				downloadingView.startAnimation(slideOutToBottom);
			}
			
			if (preparingView != null && preparingView.getVisibility() != View.GONE) {
				preparingView.setVisibility(View.GONE);
				preparingView.startAnimation(slideOutToBottom);
			}
			dismissDelayed(250L);
		}
		
		/**
		 * Hides all panels without animation, so only the panel shown next is visible.
		 */
		private void hideAllViews() {
			if (preparingView != null) {
				preparingView.setVisibility(View.GONE);
			}
			if (downloadingView != null) {
				downloadingView.setVisibility(View.GONE);
			}
			if (contentToolbar != null) {
				contentToolbar.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Assumes initViews has already set contentToolbar.
		 */
		public void showToolbar() {
			super.show();
			hideAllViews();
			contentToolbar.setVisibility(View.VISIBLE);
			contentToolbar.startAnimation(slideInFromBottom);
		}
		

		
		public void showDownloading() {
			super.show();
			hideAllViews();
			// A ViewStub can be inflated only once, so the inflated panel is cached and later
			// calls just make it visible again.
			if (downloadingView == null) {
				ViewStub stnub = (ViewStub)findViewById(R.id.stub_downloading);
				downloadingView = stnub.inflate();
				
			} else if (downloadingView.getVisibility() == View.GONE) {
				downloadingView.setVisibility(View.VISIBLE);
			}
			downloadingView.setAnimation(slideInFromBottom);
		}
		
		public void hideDownloading() {
			// Hides the whole dialog, not just this panel, and only while the downloading panel is
			// showing.
			if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
				hide();
			}
		}
		public void updateDownloading(int progress, JobState state) {
			// Ignored until the downloading panel has been inflated.
			if (downloadingView != null) {
				ProgressBar bar = (ProgressBar)downloadingView.findViewById(R.id.progress_bar_book_downloading);
				bar.setProgress(progress);
				
				TextView tv = (TextView)downloadingView.findViewById(R.id.text_view_downloading_percent);
				// A progress of 45, for example, is shown as "45%".
				tv.setText(progress + "%");
				String statusString = getContext().getString(R.string.book_downloading);
				// WAITING shows the waiting text and PAUSE the paused text; every other state
				// keeps the downloading text.
				switch (state){
				case WAITING:
					statusString = getContext().getString(R.string.book_waiting);
					break;
				case PAUSE:
					statusString = getContext().getString(R.string.book_paused);
					break;
				default:
					break;
				}
				tv = (TextView)downloadingView.findViewById(R.id.text_view_book_downloading);
				tv.setText(statusString);
			}
		}
		
		public void showPreparingDownload() {
			super.show();
			hideAllViews();
			if (preparingView == null) {
				ViewStub vs = (ViewStub)findViewById(R.id.stub_prepare_downloading);
				preparingView = vs.inflate();				
			} else if (preparingView.getVisibility() == View.GONE) {
				preparingView.setVisibility(View.VISIBLE);
				
			}
			preparingView.startAnimation(slideInFromBottom);
			
			// The texts and listeners are set again on every show, including after the first
			// inflation.
			TextView tv = (TextView)preparingView.findViewById(R.id.button_download_all);
			tv.setOnClickListener(activity);
			tv.setText(activity.getString(R.string.download_all_book));
			
			tv = (TextView)preparingView.findViewById(R.id.button_download_after);
			tv.setText(activity.getString(R.string.download_book_from_this_chapter));
			tv.setOnClickListener(activity);
			
			tv = (TextView)preparingView.findViewById(R.id.text_view_tip);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.wap_cache_tips);
		}
		
		/**
		 * setFontMode uses these so the floating buttons animate the same way as the panels.
		 */
		public Animation getShowAnimation() {
			return slideInFromBottom;
		}
		public Animation getHideAnimation() {
			return slideOutToBottom;
		}
		
	}
	

}
