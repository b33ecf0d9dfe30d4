/*
 * Shows the about page title and the versionName read through ReaderApplication.getPackageInfo2.
 */
package com.zalratec.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.zalratec.ReaderApplication;
import com.zalratec.widget.SimpleActionBar;
import com.suku.book.R;

/**
 * "About" page opened from the settings screen: the app name, its version and a short note.
 */
public class AboutActivity extends BaseActivity {

	@InjectView(viewId = R.id.action_bar)
	private SimpleActionBar actionBar;
	@InjectView(viewId = R.id.text_view_about_version)
	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		actionBar.setText(getString(R.string.about));
		PackageInfo info = ReaderApplication.getPackageInfo2();
		String version = info != null ? info.versionName : null;
		// An empty string stands in when the package info or its versionName is missing, so the
		// formatted text never shows the word null.
		versionText.setText(getString(R.string.about_version, version != null ? version : ""));
	}
}
