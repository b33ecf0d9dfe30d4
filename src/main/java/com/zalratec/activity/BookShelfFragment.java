/*
 * Shows the user's bookshelf as a pull-to-refresh list or grid and keeps it in sync through a
 * shared controller singleton's startSync. Loads start from onResume, pull-to-refresh, the lock
 * toggle and the overflow menu. All of them funnel into loadBookShelfData, which allows one sync
 * at a time through refreshTask. Its callback stores the result and hands it to the view-side
 * BookshelfController, which owns rendering, edit mode and folders. Secret-book hiding is a
 * ConfigManager flag that is passed to each sync; turning hiding off needs the stored password.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.control.ConfigManager;
import com.zalratec.localreader.LocalBookBrowseActivity;
import com.zalratec.view.OptionMenuDialog;
import com.zalratec.widget.GridView;
import com.zalratec.widget.PasswordDialog;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListGridView;
import com.suku.book.R;

import unnamed.BookshelfController;
import unnamed.ChapterDownloadQueue;
import unnamed.ReadSettings;
import unnamed.StringUtils;
import unnamed.Analytics;
import unnamed.GlobalConfig;
import unnamed.LogUtil;

import com.utils.TaskUtils;

/**
 * Acts as its own pull-to-refresh listener and as the controller's edit listener, so pulling the
 * list and entering edit mode both route back here.
 */
public class BookShelfFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener<GridView>,
		BookshelfController.EditListener {
	private ViewGroup topContainer, bottomContainer;
	private ChapterDownloadQueue bookShelfData = null;
	private View emptyView = null;
	private Button addBookButton = null;
	/**
	 * True until the first loadBookShelfData call; after that, loadBookShelf may choose a sync
	 * mode and refreshOnly can no longer be true.
	 */
	private boolean firstLoad = true;
	/**
	 * Non-null while a sync is running; each callback path clears it, which lets the next load
	 * start.
	 */
	private AsyncTask refreshTask = null;
	private String pendingMessage = null;

	private PullToRefreshListGridView listView = null;
	private ImageView lockIcon = null;
	private ImageView modeIcon = null;
	private View cacheIndicator = null;
	/**
	 * The order matters: the menu listener maps click index 0 to 3 onto these entries in this
	 * order.
	 */
	private int[] menuItems = { R.string.menu_cache_manage,
			R.string.menu_import_local, R.string.menu_sync_bookshelf,
			R.string.menu_change_day_mode };
	private OptionMenuDialog moreMenu = null;
	/**
	 * Both flags are read only when a mode-1 load starts, and they are cleared as soon as a sync
	 * starts; forceRefresh wins if both are set.
	 */
	private boolean forceRefresh = false;
	/**
	 * needsRefresh starts true so the first onResume always loads, and requestRefresh sets it
	 * again for the next resume.
	 */
	private boolean needsRefresh = true, pendingRefresh = false;
	private View changeButton = null, noticeLayout = null;
	private BaseActivity activity = null;
	private PasswordDialog passwordDialog = null;
	private BookshelfController bookShelfController = null;

	private View rootView = null;
	private WaitingDialog progressDialog = null;

	/**
	 * May be called before or after onCreateView: before, the containers go into the controller's
	 * constructor; after, they are rebound here.
	 */
	public void setContainers(ViewGroup topContainer, ViewGroup bottomContainer) {
		this.topContainer = topContainer;
		this.bottomContainer = bottomContainer;
		if (bookShelfController != null) {
			bookShelfController.bindViews(topContainer, bottomContainer);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity) getActivity();
		passwordDialog = new PasswordDialog(activity) {
			@Override
			protected boolean checkPassword(String password) {
				// A blank stored value never matches, so without a saved password every attempt
				// fails.
				String local = ConfigManager.getSpds();
				return !StringUtils.isBlank((CharSequence) local) && local.equals(password);
			}

			@Override
			protected void savePassword(String password) {
				showToast(R.string.bookshelf_password_set_succ_hint);
				ConfigManager.setSpds(password);
			}

			@Override
			protected boolean hasPassword() {
				if (!StringUtils.isBlank((CharSequence) ConfigManager.getSpds())) {
					return true;
				}

				// With no password saved, the user is told to set one first, and hasPassword
				// reports false.
				showToast(R.string.bookshelf_password_first_set_hint);
				return false;
			}
		};
		passwordDialog.setCallback(new PasswordDialog.PasswordCallback() {
			@Override
			public void onSuccess() {
				showToast(R.string.bookshelf_password_login_succ_hint);
				ConfigManager.setSecretHide(false);
				loadBookShelf();
				updateLockIcon();
			}

			@Override
			public void onCancel() {
			}
		});

		LogUtil.debug("BookShelfFragment", "bs recent onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, so wiring and controller creation
		// happen once per fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_book_shelf, container,
					false);
			emptyView = rootView
					.findViewById(R.id.layout_bookshelf_empty);
			addBookButton = (Button) rootView
					.findViewById(R.id.btn_add_new_book);
			addBookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().startActivity(
							new Intent(getActivity(), TopListActivityV2.class));
				}
			});

			rootView.findViewById(R.id.actionbar_imagebutton_search)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TaskUtils.openActivity(activity,
									SearchActivity.class);
						}
					});
			cacheIndicator = rootView
					.findViewById(R.id.cache_manager_indicator);
			rootView.findViewById(R.id.actionbar_imagebutton_more)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showMoreMenu();
						}
					});

			modeIcon = (ImageView) rootView
					.findViewById(R.id.actionbar_imagebutton_mode);
			modeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the negation of GlobalConfig.offlineMode as the grid preference, then
					// lets the controller switch the view mode.
					ConfigManager.setUseGridView(!GlobalConfig.offlineMode);
					updateEditMode();
					activity.onEvent("shujia024");
				}
			});
			lockIcon = (ImageView) rootView
					.findViewById(R.id.actionbar_imagebutton_lock);
			updateLockIcon();
			lockIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLockClicked();
					Analytics.logEvent(getActivity(), "shujia002");
				}
			});
			listView = (PullToRefreshListGridView) rootView
					.findViewById(R.id.grid_view_book_list);
			bookShelfController = new BookshelfController(getActivity(),
					listView, modeIcon, topContainer, bottomContainer,
					(ViewGroup) rootView.findViewById(R.id.edit_head));
			bookShelfController.setEditListener(this);
			listView.setOnRefreshListener(this);
			noticeLayout = rootView.findViewById(R.id.layout_notice);
			noticeLayout.setVisibility(View.GONE);

			changeButton = rootView.findViewById(R.id.tv_tochange);
			changeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMoreMenu();
					hideNotice();
				}
			});
			updateEditMode();
		} else {
			// A view can have only one parent, so the cached root is detached from its previous
			// container before it is returned again.
			ViewGroup group = (ViewGroup) rootView.getParent();
			if (group != null) {
				group.removeView(rootView);
			}
		}
		// Runs on every view creation, including reuse of the cached root.
		showNoticeTemporarily();

		LogUtil.debug("BookShelfFragment", "bs recent onCreateView");
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		hideNotice();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		LogUtil.debug("BookShelfFragment", "on resume");

		super.onResume();
		// Also reloads whenever the shelf is still null or empty, even without requestRefresh.
		if (needsRefresh || bookShelfData == null || bookShelfData.isEmpty()) {
			loadBookShelf();
			needsRefresh = false;
		}
		// Restores pull-to-refresh and parent scrolling unless the controller is still in edit
		// mode.
		if (bookShelfController == null || !bookShelfController.isEditMode()) {
			this.onEditExited();
		}
		if (GlobalConfig.hasNewVersion) {
			cacheIndicator.setVisibility(View.VISIBLE);
		} else {
			cacheIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		// A cancelled task reports "cancelled" to onError, which then only ends the refresh
		// animation.
		if (!TaskUtils.isTaskDone(refreshTask)) {
			refreshTask.cancel(true);
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bookShelfController != null) {
			bookShelfController.release();
		}
	}

	public void requestRefresh() {
		needsRefresh = true;
	}

	private void updateEditMode() {
		bookShelfController.toggleViewMode();
	}

	private void onLockClicked() {
		// Hiding takes effect immediately; only showing secret books again goes through the
		// password dialog.
		if (ConfigManager.isSecretHide()) {
			passwordDialog.show4();
		} else {
			ConfigManager.setSecretHide(true);
			loadBookShelf();
			updateLockIcon();
		}
	}

	private void updateLockIcon() {
		lockIcon.setImageResource(ConfigManager.isSecretHide() ? R.drawable.ic_lock_lock
				: R.drawable.ic_lock_unlock);
	}

	private void loadBookShelf() {
		// After the first load, a plain reload (mode 0) is used only when the last update is
		// within 60000 ms (one minute); otherwise mode 1 syncs again. getLastUpdate returns seconds,
		// so it is scaled to milliseconds and the difference is computed in long.
		if (!firstLoad) {
			int now = com.zalratec.control.BookshelfController.getInstance().getLastUpdate();
			if (System.currentTimeMillis() - now * 1000L > 60000L) {
				loadBookShelfData(1);
				return;
			}
		}
		loadBookShelfData(0);
	}

	private void loadBookShelfData(int originalMode) {
		// Uses a non-short-circuit AND, so this is true only for a mode-0 request made on the very
		// first load.
		final boolean refreshOnly = (originalMode == 0)
				& firstLoad;
		firstLoad = false;
		com.zalratec.control.BookshelfController.LoadCallback callback = new com.zalratec.control.BookshelfController.LoadCallback() {
			@Override
			public void onError(String err) {
				refreshTask = null;
				hideProgressDialog();
				String message;
				// On a real error the message is the shelf error text plus the error in
				// parentheses, and the shelf is still redrawn with zero updates.
				if (!err.equals("cancelled")) {
					message = ReaderApplication.getAppContext().getString(
							R.string.err_read_bookshelf_from_net)
							+ "(" + err + ")";
					Toast.makeText(ReaderApplication.getAppContext(), message,
							Toast.LENGTH_SHORT).show();
					onBookShelfLoaded(refreshOnly, 0);
				} else {
					if (listView != null) {
						listView.onRefreshComplete();
					}
				}
			}

			@Override
			public void onLoaded(ChapterDownloadQueue data) {
				refreshTask = null;
				hideProgressDialog();
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				bookShelfData = data;
				// For non-null data this is the finished count, for example 3 gives 3; null data
				// gives 0.
				int updated = bookShelfData != null
						&& bookShelfData.getFinishedCount() != 0 ? bookShelfData
						.getFinishedCount() : 0;
				onBookShelfLoaded(refreshOnly, updated);
			}

			@Override
			public void onSuccess() {
				refreshTask = null;
				hideProgressDialog();
				bookShelfData = null;
				// A mode-0 load keeps the current list visible; other modes switch to the empty
				// view.
				if (originalMode != 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				onBookShelfLoaded(refreshOnly, 0);
			}
		};
		// While a sync runs, further requests are dropped, and forceRefresh and pendingRefresh
		// stay set for a later mode-1 load.
		if (refreshTask == null) {
			int mode = originalMode;
			// Mode 1 becomes 2 when forced, for example after an empty first load, or 3 after a
			// menu sync request; mode 0 is passed as is.
			if (originalMode == 1) {
				if (forceRefresh) {
					mode = 2;
				} else if (pendingRefresh) {
					mode = 3;
				}
			}
			refreshTask = com.zalratec.control.BookshelfController.getInstance().startSync(callback,
					mode, ConfigManager.isSecretHide());
			pendingRefresh = false;
			forceRefresh = false;
			LogUtil.debug("BookShelfFragment", "get bookshelf");
			// Only modes 0 and 2 show a blocking progress dialog, each with its own message; pull
			// refreshes rely on the header animation.
			if (mode == 0) {
				showProgressDialog(getActivity().getString(
						R.string.bookshelf_is_refreshing));
			} else if (mode == 2) {
				showProgressDialog(getActivity().getString(
						R.string.bookshelf_is_first_refreshing));
			}
		}
	}

	/**
	 * 用户下拉刷新时，主动更新书架
	 */
	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		loadBookShelfData(1);
	}

	private void onBookShelfLoaded(boolean refreshOnly, int update) {
		bookShelfController.setShelfData(bookShelfData);
		bookShelfController.refreshAdapters();
		// During a pull refresh the header shows how many books were updated, or that there were
		// none. The refresh closes after 5 × 200 = 1000 ms, and an ad may then load.
		if (listView.isRefreshing()) {
			String updateInfo = "";
			if (update != 0) {
				updateInfo = String.format(GlobalConfig.defaultLocale,
						"有%d本书更新", update);
			} else {
				updateInfo = "没有更新";
			}
			listView.getLoadingLayoutProxy().setHeaderText(updateInfo);

			int delay = 5;
			listView.getLoadingLayoutProxy().a();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
					if (bookShelfController.canLoadAd()) {
						bookShelfController.loadAd();
					}
				}
			}, delay * 200);
		} else if (refreshOnly) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (bookShelfData == null || bookShelfData.isEmpty()) {
						forceRefresh = true;
					}
					listView.setRefreshing();
				}
			}, 300);
		}
		// A pending message waits through the initial plain load and is applied, then cleared,
		// after the next load.
		if (!refreshOnly && !TextUtils.isEmpty(pendingMessage)) {
			this.applyFilter(pendingMessage);
			pendingMessage = null;
		}
	}

	private void showToast(int messageId) {
		Toast.makeText(activity, activity.getString(messageId),
				Toast.LENGTH_SHORT).show();
	}

	private void showProgressDialog(String message) {
		if (progressDialog == null) {
			progressDialog = new WaitingDialog(getActivity());
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * Hides without dismissing so the same dialog can be reused; onDestroyView dismisses it.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
		}
	}

	private void showMoreMenu() {
		if (moreMenu == null) {
			moreMenu = new OptionMenuDialog(getActivity(), menuItems);
			WindowManager.LayoutParams lp = moreMenu.getWindow()
					.getAttributes();
			// Builds the menu once, 150 dp wide and anchored top-end, just below the action bar: y
			// is the action bar height minus 4 dp. Background dimming is turned off.
			lp.width = TaskUtils.dpToPx(150.0F);
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.TOP | Gravity.END;
			lp.x = TaskUtils.dpToPx(0.0F);
			lp.y = getActivity().getResources().getDimensionPixelSize(
					R.dimen.actionbar_height)
					- TaskUtils.dpToPx(4.0F);
			lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			moreMenu.setListener(new OptionMenuDialog.OnItemClickListener() {
				@Override
				public void onClick(int index) {
					switch (index) {
					case 0: {
						TaskUtils.openActivity(getActivity(),
								CacheManagerActivity.class);
						Analytics.logEvent(getActivity(), "shujia012");
						break;
					}
					case 1:
						TaskUtils.openActivity(activity,
								LocalBookBrowseActivity.class);
						Analytics.logEvent(getActivity(), "bendi001");
						break;
					case 2:
						// Sets pendingRefresh so that the next load, issued as
						// loadBookShelfData(1) from onRefresh, runs as mode 3; if a refresh is
						// already in progress the user is only told so.
						if (listView != null && !listView.isRefreshing()) {
							pendingRefresh = true;
							listView.setRefreshing();
						} else {
							showToast(R.string.bookshelf_is_refreshing);
						}
						Analytics.logEvent(getActivity(), "bookshelf001");
						break;
					case 3:
						if (ReadSettings.getInstance().isNightTheme()) {
							ReadSettings.getInstance()
									.setNightTheme(false);
							activity.hideStatusBarView();
						} else {
							ReadSettings.getInstance()
									.setNightTheme(true);
							activity.showStatusBarView();
						}
						break;
					}
				}
			});
		}
		// The cache-manager entry is checked with the same flag that shows cacheIndicator in
		// onResume.
		moreMenu.setItemChecked(0, GlobalConfig.hasNewVersion);
		moreMenu.show();
	}

	@Override
	public void onEditEntered() {
		if (listView != null) {
			// Pull-to-refresh and the host's scrolling are disabled while editing so gestures go
			// to the edit UI.
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
		}

		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setScrollEnabled(false);
		}
	}

	@Override
	public void onEditExited() {
		if (listView != null) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}

		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setScrollEnabled(true);
		}
	}

	public void applyFilter(String keyword) {
		if (bookShelfController != null) {
			bookShelfController.scrollToBook(keyword);
		}
	}

	public void setPendingMessage(String pendingMessage) {
		this.pendingMessage = pendingMessage;
	}

	/**
	 * Returns true when it consumed the press: an open folder is closed first, otherwise edit mode
	 * is exited.
	 */
	public boolean handleBackPressed() {
		if (bookShelfController == null) {
			return false;
		}
		if (bookShelfController.isInDir()) {
			bookShelfController.closeDir();
			return true;
		}
		if (bookShelfController.isEditMode()) {
			bookShelfController.exitEditMode();
			return true;
		}
		return false;
	}

	private void showNoticeTemporarily() {
		// The notice is shown only in night theme and hidden after 4000 ms, unless the host
		// activity was destroyed.
		if (ReadSettings.getInstance().isNightTheme()) {
			noticeLayout.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!activity.destroyed) {
						hideNotice();
					}
				}
			}, 4000L);
		}
	}

	private void hideNotice() {
		if (noticeLayout != null) {
			noticeLayout.setVisibility(View.GONE);
		}
	}
}
