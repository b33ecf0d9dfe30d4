/*
 * Fragment-activity base that reports analytics on resume and pause. After each setContentView it
 * marks the first view of the content frame to fit system windows, tints the status bar orange,
 * and then fills fields carrying this class's own InjectView annotation by reflection. It works on
 * its own and shares no code or annotation type with BaseActivity.
 */
package com.zalratec.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.suku.book.R;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;

import unnamed.Analytics;
import unnamed.LogUtil;
import unnamed.StatusBarUtil;

/**
 * Base class for fragment activities, the class provides view injection through injectViews().
 *
 * injectViews(): The class can use the method to inject views, for example:
 *     @BaseFragmentActivity.InjectView(viewId = R.id.title_bar_left_menu)
 *     private Button mLeftMenuButton;
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
	private final String 				tag 		= BaseFragmentActivity.class.getSimpleName();
	private HashMap<Object, Toast> 		toastCache 	= new HashMap<>();

	/** 注解输入 View */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface InjectView {
		int viewId() default -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		//系统状态栏沉浸式
		View decorView = getWindow().getDecorView();
		// The decor view is assumed to hold a LinearLayout whose second child is the content
		// FrameLayout. Any cast or null failure is swallowed silently, so the tint is skipped but
		// injection still runs.
		if (decorView != null && decorView instanceof ViewGroup) {
			try {

				LinearLayout linearLayoutTop = (LinearLayout) ((ViewGroup) decorView).getChildAt(0);

				FrameLayout frameLayoutContent = (FrameLayout)linearLayoutTop.getChildAt(1);

				frameLayoutContent.getChildAt(0).setFitsSystemWindows(true);

				StatusBarUtil.setStatusBarColor(this, R.color.orange);
			}catch (Exception e){

			}

		}
		// Runs after inflation so findViewById can resolve the annotated ids.
		injectViews();
	}

	/** 注入 View */
	public void injectViews() {

		// Fields must use BaseFragmentActivity.InjectView; BaseActivity's annotation is a
		// different type and is ignored here. As in BaseActivity, only directly declared fields
		// are seen, and ids <= 0 are skipped.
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
				field.set(this, this.findViewById(viewId));
			} catch (Exception ex) {
				LogUtil.logException(tag, ex);
			}
		}
	}
}
