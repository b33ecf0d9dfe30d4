/*
 * Shows a new version's name, date and description taken from the launching intent, and lets the
 * user download it through UpdateService or open the download link in another app. Starting the
 * download starts the service and then binds to it. Once connected, the binder's listener is set
 * to updateCallback, which forwards progress, success and failure as messages to handler, which
 * rewrites the button text. onResume rebinds if the service is already running, and onPause
 * detaches the listener.
 */
package com.zalratec.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.ReaderApplication;
import com.zalratec.service.UpdateService;
import com.suku.book.R;

/**
 * 更新信息界面
 */
public class VersionUpdateActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * On connection it keeps the binder and registers updateCallback, so download events reach
	 * this screen only while bound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			updateBinder = (UpdateService.UpdateBinder)service;
			updateBinder.setListener(updateCallback);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
	};

	private UpdateService.UpdateBinder updateBinder = null;
	/**
	 * Callbacks only post messages: -1 for failure, 0 for success and 1 for progress, with the
	 * percent in obj. The handler then updates the text. Example: onDownloadProgress(42) shows
	 * "下载中...42%".
	 */
	private UpdateService.UpdateCallback updateCallback = new UpdateService.UpdateCallback() {
		
		@Override
		public void onUpdateSucceeded() {
			handler.sendEmptyMessage(0);
		}
		
		@Override
		public void onUpdateFailed() {
			handler.sendEmptyMessage(-1);
		}
		
		@Override
		public void onDownloadProgress(int percent) {
			handler.sendMessage(handler.obtainMessage(1, percent));
		}
	};
	
	private TextView descView = null;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				updateText.setText("下载失败");
				break;
			case 0:
				updateText.setText("下载完成");
				break;
			case 1:
				updateText.setText("下载中..." + msg.obj + "%");
				break;
			default:
				break;
			}
		}
	};

	private String description = null;	//描述
	private String downloadLink = null;	//下载链接
	private String publishDate = null;	//发布日期
	private int versionCode = 0;		//新版本号（内部版本号）
	private String versionName = null;	//新版本号（对外版本号）
	
	private TextView publishTimeView = null;
	private LinearLayout updateLayout = null;
	private TextView updateText = null;
	private TextView versionText = null;
	private LinearLayout browserLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_update);
		// Falls back to 0 when the intent has no "versioncode" extra.
		versionCode = getIntent().getIntExtra("versioncode", versionCode);
		versionName = getIntent().getStringExtra("versionname");
		publishDate = getIntent().getStringExtra("date");
		downloadLink = getIntent().getStringExtra("link");
		description = getIntent().getStringExtra("desc");
		initStatusBar();
		
		// 显示
		fillViews();
	}

	private void initStatusBar() {
		versionText = (TextView)findViewById(R.id.text_view_version);
		publishTimeView = (TextView)findViewById(R.id.text_view_publish_time);
		descView = (TextView)findViewById(R.id.text_view_desc);
		descView.setMovementMethod(ScrollingMovementMethod.getInstance());
		updateLayout = (LinearLayout)findViewById(R.id.layout_update);
		updateText = (TextView)findViewById(R.id.text_view_update);
		browserLayout = (LinearLayout)findViewById(R.id.layout_update_browser);
		browserLayout.setOnClickListener(this);
	}
	
	private void fillViews() {
		versionText.setText("最新版本: " + versionName);
		publishTimeView.setText("发布时间: " + publishDate);
		descView.setText(description);
	}
	
	@Override
	protected void onResume() {
		// The old binder is dropped; a new one arrives through onServiceConnected. If the service
		// is not running, the button is re-enabled instead of binding.
		updateBinder = null;
		if (ReaderApplication.isServiceRunning(UpdateService.class.getName())) {
			bindUpdateService();
		}
		else {
			updateLayout.setOnClickListener(this);
			updateText.setText("更新版本");
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Clears the listener so the service stops posting messages while the screen is paused.
		// onResume registers it again by binding.
		if (null != updateBinder) {
			updateBinder.setListener(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Passes the link and version code to UpdateService, then binds so this screen receives
	 * progress.
	 */
	private void startUpdateService() {
		Intent intent = new Intent(this, UpdateService.class);
		intent.putExtra("downloadUrl", downloadLink);
		intent.putExtra("newestVersion", versionCode);
		startService(intent);

		bindUpdateService();
	}
	
	private void bindUpdateService() {
		// Removes the click listener first, so a second tap cannot start another download while
		// bound.
		updateLayout.setOnClickListener(null);

		Intent intent = new Intent(this, UpdateService.class);
		intent.putExtra("downloadUrl", downloadLink);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_update:			
			startUpdateService();
			break;
		case R.id.layout_update_browser:
			// Opens the link in whichever app handles ACTION_VIEW. Any exception from parsing the
			// link or starting the activity is swallowed.
			try{
				Uri uri= Uri.parse(downloadLink);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			} catch( Exception ex) {
				
			}
			break;
		default:
			break;
		}
	}
}
