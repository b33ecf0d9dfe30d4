/*
 * Base activity that reports analytics on resume and pause, prepares the theme or a status-bar
 * overlay whenever a layout is set, and then fills fields marked with InjectView by reflection.
 * The order in setContentView is fixed: theme or overlay first, then the super call that inflates
 * the layout, then the status-bar tint, then injection. The statusBarView field is shared state.
 * It is created for layouts that are neither a ReaderHost's nor the loading layout, shown or
 * hidden on each resume by the night setting, and removed in onDestroy. Whether it is null also
 * decides the flag that loading and confirm dialogs receive. It also offers cached toasts, a
 * lazily built loading dialog, orientation rules and two day/night navigation-bar colour schemes.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalratec.BuildInfo;
import com.zalratec.control.ThemeManager;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;

import unnamed.Analytics;
import unnamed.DialogUtils;
import unnamed.LogUtil;
import unnamed.ReaderHost;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;
import unnamed.StatusBarUtil;

/**
 * Base class for a lot of Activity, the class provides two mains methods: injectViews() and onEvent().
 *
 * injectViews(): Activity can use the method to inject views, exam：[  @InjectView(viewId = R.id.title_bar_left_menu) private Button
 * mLeftMenuButton;
 * <p/>
 * onEvent(): Activity use the method to report an analytics event
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Log tag for the errors caught in setContentView and injectViews.
	 */
	private final String	tag					= BaseActivity.class.getSimpleName();
	/**
	 * Becomes true only after super.onDestroy has run, so subclasses can check it to skip work
	 * once the activity is gone.
	 */
	protected boolean		destroyed			= false;
	/**
	 * Read by setContentView and by showStatusBarView/hideStatusBarView, so it only takes effect
	 * if set before the layout is set (see setContentViewWithTint).
	 */
	private boolean			showStatusBar		= true;
	/**
	 * Non-null only after initStatusBar ran from setContentView; cleared again in onDestroy once
	 * it is detached from the WindowManager.
	 */
	private View 			statusBarView		= null;
	/** 菊花进度条 */
	protected WaitingDialog	loadingDialog;
	/** 缓存 Toast */
	protected HashMap<Object, Toast> toastCache = new HashMap<Object, Toast>();

	/** 注解输入 View */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface InjectView {

		/**
		 * The default of -1 makes an annotation without a viewId a no-op, because injectViews
		 * skips any id <= 0.
		 */
		int viewId() default -1;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.onResume(this);

		// Re-evaluated on every resume, so a night-mode change made on another screen is picked up
		// when returning here.
		if (ReadSettings.getInstance().isNightTheme()) {
			showStatusBarView();
		} else {
			hideStatusBarView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// The dialog is dismissed, not just hidden, before the window is torn down.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		// The overlay is removed through the WindowManager rather than the layout, and the field
		// is nulled so later null checks treat it as gone.
		if(statusBarView != null){
			WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(statusBarView);
			statusBarView = null;
		}


		super.onDestroy();

		destroyed = true;
	}

	/**
	 * The flag is stored before setContentView because that method reads it right after inflating
	 * the layout.
	 */
	public void setContentViewWithTint(int resId, boolean showStatusBar) {
		this.showStatusBar = showStatusBar;
		setContentView(resId);
	}

	@Override
	public void setContentView(int layoutResID) {
		
		// ReaderHost activities get a theme switch and never an overlay; the loading layout gets
		// neither, and every other layout gets an overlay.
		if (this instanceof ReaderHost) {
			try {

				ThemeManager manager= ThemeManager.getInstance();
				ThemeManager.ThemeMode themeMode = manager.getCurrentTheme();

				// The host decides per theme mode whether setTheme is needed; it must run before
				// super.setContentView so the inflated views use the new theme. Any failure is
				// only logged and the layout is still set.
				boolean needofix = ((ReaderHost) this).shouldApplyTheme(themeMode);
				if(needofix) {
					setTheme(manager.resIdFor(themeMode));
				}
			}catch (Exception e) {
				LogUtil.error(tag, e.getMessage());
			}
		}else if(layoutResID != R.layout.activity_loading){
			initStatusBar();
		}

		super.setContentView(layoutResID);

		// The tint colour comes from the theme's main_color attribute, passed as a resource id.
		// Failures are logged so a tint problem never blocks injection.
		if (showStatusBar && BuildInfo.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				TypedValue typedValue = new TypedValue();
				getTheme().resolveAttribute(R.attr.main_color, typedValue, true);
				StatusBarUtil.setStatusBarColor(this, typedValue.resourceId);
			}catch (Exception e){
				LogUtil.error(tag, e.getMessage());
			}
		}
		
		// Injection runs last because findViewById only finds views after the layout has been
		// inflated.
		injectViews();
	}

	/** 注入 View */
	public void injectViews() {

		// Only fields declared directly on the runtime class are scanned, so annotated fields in
		// an intermediate superclass are not filled.
		Field[] fields = getClass().getDeclaredFields();

		for (Field field : fields) {
			if (!field.isAnnotationPresent(InjectView.class)) {
				continue;
			}

			InjectView injectView = field.getAnnotation(InjectView.class);
			int viewId = injectView.viewId();
			if (viewId <= 0) {
				continue;
			}

			field.setAccessible(true);
			try {
				// If the id is not in the layout the field is set to null; a field whose type does
				// not match the view throws and is only logged.
				field.set(this, this.findViewById(viewId));
			} catch (Exception ex) {
				LogUtil.logException(tag, ex);
			}
		}
	}

	/**
	 * Toasts are cached per resource id, so repeated calls reuse and re-show one Toast. The
	 * Integer key 5 and the String key "5" are distinct entries.
	 */
	public void showToast(int resourceId) {
		Object key = resourceId;
		Toast toast = toastCache.get(key);
		if (toast == null){
			toast = Toast.makeText(this, resourceId, Toast.LENGTH_SHORT);
			toastCache.put(key, toast);
		}

		toast.show();
	}

	/**
	 * Each distinct text adds one cache entry that lives as long as the activity.
	 */
	public void showToast(String content){
		Object key = content;
		Toast toast = toastCache.get(key);
		if (toast == null){
			toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
			toastCache.put(key, toast);
		}

		toast.show();
	}

	protected void openActivity(Class<?>pClass){
		TaskUtils.openActivity(this,pClass);
	}

	protected void openActivity(Intent pIntent){
		TaskUtils.openActivity(this,pIntent);
	}

	public void onEvent(String eventId) {
		Analytics.onEvent(this, eventId);
	}

	public void onEventWithValue(String eventId, String label, int value) {
		Analytics.onEventWithValue(this, eventId, label, value);
	}

	/**
	 * A null message is passed to the dialog's setMessage.
	 */
	public void showLoading(){
		showLoadingWithMessage(null);
	}

	protected void showLoadingWithMessage(String message){
		// The dialog is built once. The overlay check happens only at that moment, so an overlay
		// created later does not change the flag already set.
		if(loadingDialog == null){
			loadingDialog = new WaitingDialog(this);

			if(statusBarView == null){
				loadingDialog.setSkipWindowType(true);
			}
		}

		loadingDialog.setMessage(message);
		loadingDialog.show();
	}

	public void hideLoading(){
		if(loadingDialog != null){
			// Hidden rather than dismissed so the next showLoading reuses the same dialog.
			loadingDialog.hide();
		}
	}

	protected void showErrorView(String content, View.OnClickListener okClick){
		// The last argument is true exactly when this activity has no overlay view.
		DialogUtils.showConfirm(this, content, okClick, statusBarView == null);
	}

	protected void showErrorView(int stringId, View.OnClickListener okClick){
		DialogUtils.showConfirm(this, stringId, okClick, statusBarView == null);
	}

	/**
	 * Toggles fullscreen on the window.
	 */
	public void setFullScreen(boolean enabled) {
		Window window = getWindow();
		if (enabled) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Auto-rotate on and not locked gives full sensor rotation. Locked keeps sensor rotation
	 * within portrait or landscape. Auto-rotate off fixes the orientation; for example, if the
	 * settings say portrait, SCREEN_ORIENTATION_PORTRAIT is used.
	 */
	public void updateOrientation() {
		 ReadSettings settings = ReadSettings.getInstance();
		 
		 if (ScreenUtils.isAutoRotationOn()) {
			 if (!settings.isLockRotation()) {
				 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			 } else {
				 if (settings.isPortrait()) {
					 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				 } else {
					 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				 }
			 }
		 } else {
			 if (settings.isPortrait()) {
				 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 } else {
				 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			 }
		 }
	 }

	private void initStatusBar(){
		// Only called from setContentView, so a second setContentView call creates a new overlay
		// and replaces the reference.
		statusBarView = TaskUtils.createStatusBarView((Context) this);
	}

	/**
	 * Visibility is toggled rather than adding or removing the view, so the overlay stays attached
	 * until onDestroy.
	 */
	public void showStatusBarView(){
		if(statusBarView != null){
			statusBarView.setVisibility(View.VISIBLE);
		}

		if(showStatusBar && BuildInfo.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			applyNightNavBar();
		}
	}

	public void hideStatusBarView(){
		if(statusBarView != null){
			statusBarView.setVisibility(View.INVISIBLE);
		}

		if(showStatusBar && BuildInfo.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			applyNightNavBar();
		}
	}

	/**
	 * On API 21+ the navigation bar becomes night_mask at night or orange by day. On API 19–20 the
	 * translucent-navigation flag is cleared in both cases.
	 */
	public void applyNightNavBar(){
		if(ReadSettings.getInstance().isNightTheme()) {
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.background_color, typedValue, true);
			if (Build.VERSION.SDK_INT >= 21) {

				getWindow().getDecorView();
				this.getWindow().setNavigationBarColor(getResources().getColor(R.color.night_mask));
			}

			if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		}else{
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.background, typedValue, true);
			if (Build.VERSION.SDK_INT >= 21) {

				getWindow().getDecorView();
				this.getWindow().setNavigationBarColor(getResources().getColor(R.color.orange));
			}

			if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		}
	}

	/**
	 * Same structure as applyNightNavBar, but at night the colour is the theme's background_color
	 * value, and by day it is divider4_color.
	 */
	public void applyDefaultNavBar(){
		if(ReadSettings.getInstance().isNightTheme()) {
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.background_color, typedValue, true);
			if (Build.VERSION.SDK_INT >= 21) {

				getWindow().getDecorView();
				this.getWindow().setNavigationBarColor(typedValue.data);
			}

			if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		}else{
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.background, typedValue, true);
			if (Build.VERSION.SDK_INT >= 21) {

				getWindow().getDecorView();
				this.getWindow().setNavigationBarColor(getResources().getColor(R.color.divider4_color));
			}

			if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		}
	}
}
