/*
 * Shows a loading dialog that appears only after a delay and, once visible, stays up for a minimum
 * time. show sets the showing flag and posts a message that displays the dialog after showDelay
 * ms. If hide comes first, that pending message is removed and the dialog never appears. If the
 * dialog is already up, hide posts a dismissal timed to about 800 ms after show was called. Both
 * messages carry a Runnable that WaitingHandler runs. dismiss clears them and skips the real
 * dismissal when the owning activity is finishing or destroyed.
 */
package com.zalratec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.BuildInfo;
import com.zalratec.widget.FrameAnimationDrawable;
import com.suku.book.R;

import unnamed.BaseDialog;
import unnamed.GlobalConfig;
import unnamed.LogUtil;
import unnamed.ReadSettings;
import unnamed.StringUtils;

public class WaitingDialog extends BaseDialog implements OnClickListener {

	/**
	 * Milliseconds between show() and the dialog actually appearing; setShowDelay changes it.
	 */
	private int showDelay = 500; // ms
	private View.OnClickListener clickListener = null;
	private View closeButton = null;
	/**
	 * Read only in onCreate, so setCloseVisible takes effect only if called before the dialog is
	 * first created.
	 */
	private boolean closeVisible = true;
	private String message = null;
	private String defaultMessage = null;
	private FrameAnimationDrawable gifDrawable =  null;
	private Handler handler = null;
	/**
	 * True from show() until hide or dismiss, including while the delayed show is pending, which
	 * isShowing() does not report.
	 */
	private boolean showing = false;
	/**
	 * Taken when show() is called, not when the window appears, so the 800 ms minimum includes the
	 * show delay.
	 */
	private long showStartTime = 0;
	
	/**
	 * Set only when constructed with an Activity; used to skip window work once that activity is
	 * finishing or destroyed.
	 */
	private Activity activity = null;
	
	public static final int MSG_SHOWDIALOG = 100;
	public static final int MSG_DIMISSDIALOG = 200;
	
	private static final String TAG = "WaitingDialog";
	private TextView messageView = null;
	
	/**
	 * The night or day style is fixed here, and show() later re-applies only the backgrounds.
	 */
	public WaitingDialog(Context context){
		super(context,
				ReadSettings.getInstance().isNightTheme()? R.style.CustomDialogNight: R.style.CustomDialog);
		if(context instanceof Activity){
			this.activity = (Activity)context;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_waiting);
		
		if(null == gifDrawable){
			gifDrawable = new FrameAnimationDrawable(this.getContext(), "loading_", 8, 100);
		}
		
		bindViews();
		
		// A message set before creation was stored while defaultMessage was still null, so an
		// empty one is replaced with the default here.
		defaultMessage = getContext().getString(R.string.label_loading);
		if(TextUtils.isEmpty(message)){
			message = defaultMessage;
		}
		setMessage(message);
		
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		applyCloseVisibility();
	};
	
	private void bindViews(){
		if(null != gifDrawable){
			((ImageView)findViewById(R.id.loading_animation)).setImageDrawable(gifDrawable);
		}
		messageView = (TextView)findViewById(R.id.loading_info);
		closeButton = findViewById(R.id.loading_close);
		closeButton.setOnClickListener(this);
		
		LinearLayout baseLayout = (LinearLayout) this.findViewById(R.id.layout_base);
		if(ReadSettings.getInstance().isNightTheme()){
			baseLayout.setBackgroundResource(R.drawable.loading_bg_night);
			closeButton.setBackgroundResource(R.drawable.button_night);
		}else{
			baseLayout.setBackgroundResource(R.drawable.loading_bg);
			closeButton.setBackgroundResource(R.drawable.button);
		}
	}
	
	public void setClickListener(View.OnClickListener listener){
		this.clickListener = listener;
	}

	@Override
	public void onClick(View view) {
		if(null != clickListener){
			clickListener.onClick(view);
		}
		
		hideInternal(true);
	}

	public void setMessage(String message){
		// Blank text falls back to defaultMessage, which is null until onCreate fills it.
		this.message = StringUtils.isBlank(message) ? this.defaultMessage : message;
		if(null != messageView){
			messageView.setText(this.message);
		}
	}
	
	public void setCloseVisible(boolean visible){
		this.closeVisible = visible;
	}
	
	private void applyCloseVisibility(){
		if(closeVisible){
			closeButton.setVisibility(View.VISIBLE);
		}else{
			closeButton.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void show(){
		LogUtil.debug(TAG, "isShowing():" + this.isShowing() + ",mIsShow:" + this.showing);
		
		// Either flag means a show is visible or pending, so repeated calls post no extra
		// messages.
		if(this.isShowing() || this.showing) return;
		this.showing = true;
		LogUtil.debug(TAG, "show");
		this.showStartTime = SystemClock.uptimeMillis();
		
		// closeButton is non-null only after onCreate, so later shows refresh the backgrounds to
		// follow the current theme.
		if(null != closeButton){
			LinearLayout baseLayout = (LinearLayout) this.findViewById(R.id.layout_base);
			if(ReadSettings.getInstance().isNightTheme()){
				baseLayout.setBackgroundResource(R.drawable.loading_bg_night);
				closeButton.setBackgroundResource(R.drawable.button_night);
			}else{
				baseLayout.setBackgroundResource(R.drawable.loading_bg);
				closeButton.setBackgroundResource(R.drawable.button);
			}
		}
		
		postShow();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void dismiss(){
		LogUtil.debug(TAG, "dismiss");
		this.showing = false;
		
		//remove all msg
		if(null != handler){
			if(handler.hasMessages(MSG_SHOWDIALOG)){
				handler.removeMessages(MSG_SHOWDIALOG);
			}
			
			if(handler.hasMessages(MSG_DIMISSDIALOG)){
				handler.removeMessages(MSG_DIMISSDIALOG);
			}
			LogUtil.debug(TAG, "clear msg");
		}
		
		// On a finishing or destroyed activity the window is left alone, but the pending messages
		// above are still cleared.
		if(null != activity){
			if(activity.isFinishing()){
				return;
			}
			
			// isDestroyed() is available from API 17
			if(BuildInfo.getSdkVersion() >= 17 &&
					activity.isDestroyed()){
				return;
			}
			
			if(ReadSettings.getInstance().isFullScreen() && null != activity){
				if(activity instanceof WapContentActivity){

				}
			}
		}
		
		super.dismiss();
	}
	
	@Override
	public void hide(){
		hideInternal(false);
	}
	
	private void hideInternal(boolean force){
		//remove all msg
		if(null != handler){
			if(handler.hasMessages(MSG_SHOWDIALOG)){
				handler.removeMessages(MSG_SHOWDIALOG);
				LogUtil.debug(TAG, "clear msg");
			}
		}
		
		// Only a dialog that was marked shown and is on screen waits out the minimum; otherwise
		// the flag is cleared and removing the pending show is all that happens.
		if(this.showing && this.isShowing()){
			this.showing = false;
			
			long now = SystemClock.uptimeMillis();
			// Hide 600 ms after show() gives delay 200, so the dismissal is posted 200 ms later;
			// hide at 900 ms gives -100 and dismisses at once.
			long showCost = SystemClock.uptimeMillis() - this.showStartTime;
			long delay = 800L - showCost;
			if(delay > 800L) delay = 800L;
			LogUtil.debug(TAG, String.format(GlobalConfig.defaultLocale, "from show cost:%d, steel delay:%d", (now - showStartTime), delay));
			
			// force comes from the close button and dismisses without waiting.
			if(delay > 0 && !force){
				postHide(delay);
			}else{
				dismiss();
			}
		}else{
			this.showing = false;
		}
	}
	
	private void postShow(){
		if(null == handler){
			// Created on the calling thread's looper; the show runnable refuses to run unless that
			// is the main looper.
			handler = new WaitingHandler();
		}
		Message msg = new Message();
		msg.what = MSG_SHOWDIALOG;
		msg.obj = new Runnable() {
			
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if(null != handler && handler.getLooper() != Looper.getMainLooper()){
					LogUtil.error(TAG, "can only run at main looper!");
					return;
				}
				
				if(null != activity){
					if(activity.isFinishing()){
						return;
					}
					
					if(BuildInfo.getSdkVersion() >= 17
							&& activity.isDestroyed()){
						return;
					}
				}
				
				// Calls the base show() directly, because this class's show() would return early
				// while showing is true.
				WaitingDialog.super.show();
				
				if(null != gifDrawable){
					LogUtil.debug(TAG, "start gif");
					gifDrawable.start();
				}
			}
		};
		handler.sendMessageDelayed(msg, showDelay);
	}

	private void postHide(long delay){
		LogUtil.debug(TAG, "delay hide");
		if(null == handler){
			handler = new WaitingHandler();
		}
		Message msg = new Message();
		msg.what = MSG_DIMISSDIALOG;
		msg.obj = new Runnable() {
			
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if(null != activity){
					if(activity.isFinishing()){
						return;
					}
					
					if(BuildInfo.getSdkVersion() >= 17
							&& activity.isDestroyed()){
						return;
					}
				}
				
				if(null != gifDrawable){
					gifDrawable.stop();
					LogUtil.debug(TAG, "stop gif");
				}
				
				if(WaitingDialog.this.isShowing()){
					WaitingDialog.this.dismiss();
				}
			}
		};
		handler.sendMessageDelayed(msg, delay);
	}
	
	public void setShowDelay(int delay){
		this.showDelay = delay;
	}
	
	/**
	 * Runs the Runnable in msg.obj for both message codes and ignores any other code.
	 */
	private static class WaitingHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			LogUtil.debug(TAG, "receve msg:" + msg.what);
			switch(msg.what){
			case MSG_SHOWDIALOG:
			case MSG_DIMISSDIALOG:{
				if(msg.obj != null){
					((Runnable)msg.obj).run();
				}
			}
			}
		}
	}
}
