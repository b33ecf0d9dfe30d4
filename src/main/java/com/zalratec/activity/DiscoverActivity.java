/*
 * Search screen that switches one frame between a result fragment, an input fragment and a plain
 * main layout, with an overflow menu for saved searches and downloads. The two fragments are
 * looked up by tag so they are reused after recreation, and are only added on a fresh start.
 * onResume decides which pane to show: a one-time query from the launching intent opens the result
 * pane, and otherwise the input pane is shown. It also recomputes the two flags that drive both
 * the action-bar indicator and the menu check marks.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.zalratec.control.DisposableFlags;
import com.zalratec.control.SearchHistory;
import com.zalratec.view.OptionMenuDialog;
import com.zalratec.widget.SimpleActionBar;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.StringUtils;

/**
 * 发现页面
 */
public class DiscoverActivity extends BaseActivity {
	/**
	 * Order matters: positions 0 and 1 are handled by the switch in showMoreMenu and checked from
	 * hasCollect and hasDownloads.
	 */
	private static final int[] MORE_MENU_ITEMS = new int[] { R.string.discover_more_collect,
			R.string.discover_more_download };
	@InjectView(viewId = R.id.actionbar_head)
	private SimpleActionBar actionBar;
	@InjectView(viewId = R.id.searchView)
	private View searchView;
	@InjectView(viewId = R.id.main_layout)
	private View mainLayout;

	private DiscoverResultFragment resultFragment;
	private DiscoverInputFragment inputFragment;
	private String fromPage = null;
	/**
	 * Read from the launching intent; 1 means show a query once, after which onResume resets it to
	 * -1.
	 */
	private int pageType = -1;
	private OptionMenuDialog moreMenu = null;
	private boolean hasCollect = false;
	private boolean hasDownloads = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// 获取结果页
		resultFragment = (DiscoverResultFragment) fm.findFragmentByTag("result");
		if (resultFragment == null) {
			resultFragment = new DiscoverResultFragment();
		}
		// 获取输入页
		inputFragment = (DiscoverInputFragment) fm.findFragmentByTag("input");
		if (inputFragment == null) {
			inputFragment = new DiscoverInputFragment();
		}
		// Fragments are added only on a fresh start; after recreation the tagged fragments found
		// above are already attached, so adding them again would give duplicates.
		if (savedInstanceState == null) {
			// 添加结果页
			transaction.add(R.id.frame_layout, resultFragment, "result");
			// 添加输入页
			transaction.add(R.id.frame_layout, inputFragment, "input");
			transaction.commit();
			initStatusBar();
		}

		searchView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showInput("");
			}
		});
		actionBar.setMoreBtnOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});

		Intent intent = getIntent();
		pageType = intent.getIntExtra("discovery_page", 0);
		fromPage = intent.getStringExtra("discovery_from");
		fromPage = "1";
		onEvent("discover001");

	}

	@Override
	public void onResume() {
		super.onResume();
		DisposableFlags flags = DisposableFlags.getInstance();
		// 是否有收藏记录
		hasCollect = flags.isAvailable(DisposableFlags.FLAG_4) && SearchHistory.getInstance().size() > 0;
		// 是否有下载文件
		hasDownloads = flags.isAvailable(DisposableFlags.FLAG_5) && !CacheEbookManagerFragment.isDownloadDirEmpty();
		actionBar.setIndicatorVisible(hasCollect || hasDownloads);

		// The intent query is applied once; pageType is then set to -1, so later resumes fall back
		// to the input pane with an empty box.
		if (pageType == 1) {
			Intent intent = getIntent();
			String url = intent.getStringExtra("discovery_query");
			// With no search-type extra, type 3 is used.
			int type = intent.getIntExtra("discovery_search_type", 3);
			setSearchType(type);
			if (!StringUtils.isBlank(url)) {
				showResult(url);
			}
			pageType = -1;
		} else {
			showInput("");
		}
	}

	/**
	 * 显示输入pane
	 */
	public void showInput(String obj) {
		// The three panes are mutually exclusive: each of showInput, initStatusBar and showResult
		// hides the other fragment and sets mainLayout to match.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(resultFragment);
		transaction.show(inputFragment);
		transaction.commit();
		mainLayout.setVisibility(View.GONE);
		// 刷新输入框
		inputFragment.setInputText(obj);

	}

	/**
	 * 显示其他页面
	 */
	public void initStatusBar() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(resultFragment);
		transaction.hide(inputFragment);
		transaction.commit();
		mainLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示结果pane
	 */
	public void showResult(String url) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(inputFragment);
		transaction.show(resultFragment);
		transaction.commit();
		mainLayout.setVisibility(View.GONE);
		// 显示结果
		resultFragment.search(url.trim());
	}

	public String getInputText() {
		if (inputFragment == null) {
			return "";
		}
		return inputFragment.getSearchTypeName();
	}

	/**
	 * 格式化输入
	 */
	public String formatInput(String input) {
		return inputFragment.formatInput(input);
	}

	public void setSearchType(int type) {
		if (inputFragment != null) {
			inputFragment.setSearchType(type);
		}
	}

	private void showMoreMenu() {
		// The menu is built and sized only on the first call and then reused; check marks are
		// refreshed on every show.
		if (moreMenu == null) {
			moreMenu = new OptionMenuDialog(this, MORE_MENU_ITEMS);
			Window window = moreMenu.getWindow();
			LayoutParams params = window.getAttributes();
			params.width = TaskUtils.dpToPx(150);
			params.height = LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.TOP | Gravity.END;
			params.x = TaskUtils.dpToPx(0);
			// Places the menu at the top end just under the action bar, overlapping it by 4dp, and
			// the next line clears the dim-behind flag so the page stays undimmed.
			params.y = getResources().getDimensionPixelSize(R.dimen.actionbar_height) - TaskUtils.dpToPx(4);
			params.flags = params.flags & ~LayoutParams.FLAG_DIM_BEHIND;
			moreMenu.setListener(new OptionMenuDialog.OnItemClickListener() {

				@Override
				public void onClick(int pos) {
					switch (pos) {
					case 0:
						openActivity(DiscoverCollectActivity.class);
						break;
					case 1:
						Intent intent = new Intent(DiscoverActivity.this, CacheManagerActivity.class);
						intent.putExtra("select", 1);
						openActivity(intent);
						break;
					}
				}
			});
		}
		moreMenu.show();
		moreMenu.setItemChecked(0, hasCollect);
		moreMenu.setItemChecked(1, hasDownloads);
		onEvent("discover002");
	}

	@Override
	public void onBackPressed() {
		// A non-blank fromPage closes the screen directly; otherwise back first returns from
		// results to input, then dismisses the input, and only then finishes.
		if (!StringUtils.isBlank(fromPage)) {
			finish();
		} else {
			if (resultFragment != null && resultFragment.isVisible()) {
				resultFragment.showInput();
			} else if (inputFragment != null && inputFragment.isVisible()) {
				inputFragment.dismissInput();
			} else {
				finish();
			}
		}
	}

}
