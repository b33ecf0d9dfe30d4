/*
 * Shows the recent bookshelf as a one-column list or three-column grid. Loose books appear in
 * order, after up to three area tiles (areas 1, 2 and 3) and an optional ad row, and before an
 * add-book tile. loadBooks asks BookshelfController for a load whose callback hands a
 * ChapterDownloadQueue to showBooks, which refills the four shared lists that BookShelfAdapter
 * reads on every call. getHeaderCount and getPositionType turn an adapter position into a row kind
 * from the current list sizes, so clicks, long presses and rendering all rely on those lists
 * matching the last notifyDataChanged. A long press opens an action dialog that edits the lists in
 * place, and a password dialog decides whether secret books are left out of loads.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.DownloadController;
import com.zalratec.localreader.LocalBookBrowseActivity;
import com.zalratec.view.OptionMenuDialog;
import com.zalratec.web.NovelWebView;
import com.zalratec.widget.CoverGridDrawable;
import com.zalratec.widget.GridView;
import com.zalratec.widget.PasswordDialog;
import com.zalratec.widget.ScrollAwareAdapter;
import com.zalratec.widget.SelectDialog;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListGridView;
import com.suku.book.R;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;

import unnamed.Analytics;
import unnamed.ChapterDownloadQueue;
import unnamed.GlobalConfig;
import unnamed.ImageOptions;
import unnamed.LogUtil;
import unnamed.StringUtils;

public class BookShelfRecentFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, PullToRefreshBase.OnRefreshListener<GridView> {

	/**
	 * Row kinds returned by getPositionType; getView, onItemClick and onItemLongClick each switch
	 * on it to pick what to draw or open.
	 */
	enum PositionType {

		POSITION_AD_VIEW,
		
		POSITION_YANGFEI_DIS,

		POSITION_CANGJING_DIS,

		POSITION_LOCAL_DIS,

		POSITION_BOOK,

		POSITION_FOOTER
	}

	private static final String TAG = "BookShelfRecentFragment";

	/**
	 * Index 0 is shown for a book that is not secret and index 1 for one that is; onItemLongClick
	 * swaps it into menu slot 2 before each showing.
	 */
	private static final String[] secretToggleLabels = { "设为私密藏书", "取消私密藏书" };

	/**
	 * Order matters: the operation dialog's click listener handles cases 0 to 4 by index, and slot
	 * 3 is hidden for books with read mode 1.
	 */
	private static final String[] bookMenuLabels = { "移入养肥区", "移入藏经阁", secretToggleLabels[0],
			"全本缓存", "删除" };

	private PullToRefreshListGridView bookListView;


	private BaseAdapter adapter;

	/**
	 * Returned as-is for the ad row; the row exists only while isAdVisible holds, which needs this
	 * view to be non-null.
	 */
	private NovelWebView adView;
	
	private boolean adLoaded;
	
	private boolean adEnabled = true;
	
	/**
	 * Loose books in display order; the adapter maps positions past the headers straight into this
	 * list, so its size fixes where the footer sits.
	 */
	private ArrayList<BookshelfItem> books = null;

	/**
	 * Area 2 books; only the count and first four covers are used, to draw one summary tile and to
	 * decide whether that tile exists.
	 */
	private ArrayList<BookshelfItem> cangjingBooks = null;

	/**
	 * Area 3 books; as with the other area lists, any non-empty list adds one header row.
	 */
	private ArrayList<BookshelfItem> localBooks = null;
	
	/**
	 * Area 1 books; besides the tile, their progress indexes decide whether the tile shows the
	 * threshold badge.
	 */
	private ArrayList<BookshelfItem> yangfeiBooks = null;

	private int unusedCount = 0;

	private View emptyView = null;

	private Button addBookButton = null;

	private View cacheManagerIndicator = null;
	
	private CoverGridDrawable cangjingDrawable = null;

	
	/**
	 * 1 selects the three-column grid layout and 2 the one-column list layout; it stays 0 only
	 * until updateViewMode first runs in onCreateView.
	 */
	private int viewMode = 0;

	/**
	 * True until the first showBooks; while true, refreshBooks always does a local load and skips
	 * the time check.
	 */
	private boolean needsFullLoad = true;

	/**
	 * Holds the running load so loadBooks can refuse to start a second one and onStop can cancel
	 * it.
	 */
	private AsyncTask loadTask = null;

	private CoverGridDrawable localDrawable = null;
	
	private ImageView lockIcon = null;


	private ImageView modeButton = null;

	/**
	 * Order matches the cases in showMoreMenu's listener: 0 opens the cache manager, 1 the local
	 * import browser.
	 */
	private int[] menuTitleIds = new int[] { R.string.menu_cache_manage, 
			R.string.menu_import_local };

	private OptionMenuDialog moreMenu = null;

	/**
	 * Forces one refresh on the first resume; after that onResume reloads only when the book list
	 * is empty.
	 */
	private boolean resumeRefresh = true;

	private Activity activity = null;

	private PasswordDialog passwordDialog = null;


	/**
	 * Kept across onCreateView calls so the inflated tree and its listeners are built once and
	 * reused.
	 */
	private View rootView = null;

	private SelectDialog operationDialog = null;

	/**
	 * Read-time labels indexed 0 to 12 by the day buckets in getView, so the time_span array needs
	 * at least 13 entries.
	 */
	private String[] timeSpanLabels = null;

	/**
	 * Each area tile has one shared drawable, reused by every view that shows that tile, so loaded
	 * covers stay in place across rebinds.
	 */
	private CoverGridDrawable yangfeiDrawable = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;

		activity = getActivity() ;
		// One dialog is reused for every long press; its item texts, slot visibility and listener
		// are reset each time.
		operationDialog = new SelectDialog(activity, null, bookMenuLabels) ;

		books = new ArrayList<BookshelfItem>();
		yangfeiBooks = new ArrayList<BookshelfController.BookshelfItem>(); ;

		cangjingBooks = new ArrayList<BookshelfItem>();
		localBooks = new ArrayList<BookshelfController.BookshelfItem>();
		
		// The stored password comes from ConfigManager; a blank stored value makes every check
		// fail, and hasPassword shows the set-first hint instead of allowing a login.
		passwordDialog = new PasswordDialog(activity) {

			@Override
			protected boolean checkPassword(String password) {
				String originSpds = ConfigManager.getSpds();
				if (StringUtils.isBlank(originSpds)) {
					return false;
				}
				return originSpds.equals(password);
			}

			@Override
			protected void savePassword(String password) {
				showToast(R.string.bookshelf_password_set_succ_hint);
				ConfigManager.setSpds(password);
			}

			@Override
			protected boolean hasPassword() {
				String originSpds = ConfigManager.getSpds();
				if (!StringUtils.isBlank(originSpds)) {
					return true;
				}
				showToast(R.string.bookshelf_password_first_set_hint);
				return false;
			}
		};
		
		passwordDialog.setCallback(new PasswordDialog.PasswordCallback() {

			@Override
			public void onSuccess() {
				// A correct password turns secret-hiding off, then reloads so secret books come
				// back, and updates the lock icon to match.
				showToast(R.string.bookshelf_password_login_succ_hint);
				ConfigManager.setSecretHide(false);
				
				refreshBooks();
				updateLockIcon();
			}
			
			@Override
			public void onCancel() {
			}
		});
		
		// Loaded here so the getView bucketing needs no resource lookup per row.
		timeSpanLabels = getResources().getStringArray(R.array.time_span) ;
		
		LogUtil.debug(TAG, "bs recent onCreate") ;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// First call inflates and wires everything; later calls reuse rootView and only detach it
		// from its old parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_book_shelf, container, false);
			bookListView = (PullToRefreshListGridView) rootView.findViewById(R.id.grid_view_book_list);
			// Short clicks go to the pull-to-refresh wrapper, but long clicks must be set on the
			// inner GridView returned by getRefreshableView.
			bookListView.setOnItemClickListener(this);

			((GridView) bookListView.getRefreshableView()).setOnItemLongClickListener(this);
			bookListView.setOnRefreshListener(this);

			emptyView = rootView.findViewById(R.id.layout_bookshelf_empty);
			addBookButton = (Button) rootView.findViewById(R.id.btn_add_new_book);

			addBookButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().startActivity(new Intent(getActivity(), TopListActivityV2.class));
				}
			});
			
			rootView.findViewById(R.id.actionbar_imagebutton_search).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskUtils.openActivity(activity, SearchActivity.class);
				}
			});
			
			cacheManagerIndicator = rootView.findViewById(R.id.cache_manager_indicator);

			rootView.findViewById(R.id.actionbar_imagebutton_more).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showMoreMenu();
				}
			});
			
			modeButton = (ImageView) rootView.findViewById(R.id.actionbar_imagebutton_mode);
			modeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stores the grid preference from the current offline flag; updateViewMode
					// then reads GlobalConfig.offlineMode again to choose the layout.
					ConfigManager.setUseGridView(!GlobalConfig.offlineMode);
					updateViewMode();
				}
			});
			
			// Must run before any data arrives, because it sets viewMode and installs the adapter
			// the list reads from.
			updateViewMode();
			
			lockIcon = (ImageView) rootView.findViewById(R.id.actionbar_imagebutton_lock);
			updateLockIcon();

			lockIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleLock();
					
					Analytics.onEvent(getActivity(), "shujia002");
				}
			});

		}else{
			// A view can have only one parent, so the cached root is removed from its previous
			// container before Android attaches it again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if(parent!=null){
				parent.removeView(rootView);
			}
		}

		LogUtil.debug(TAG, "bs recent onCreateView") ;
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {

		LogUtil.debug(TAG, "on resume") ;
		super.onResume();


		// The first resume always loads; later resumes load only when there are no loose books, so
		// returning from a book does not reload an already filled shelf.
		if (this.resumeRefresh || books == null || books.isEmpty()) {

			refreshBooks() ;
			resumeRefresh = false;
		}
	}

	@Override
	public void onStop() {
		// Cancels with interruption any load still running so its callback does not touch views
		// after the fragment stops.
		if (!TaskUtils.isFinished(loadTask))
			loadTask.cancel(true);
		
		super.onStop();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Grid mode uses three columns and list mode one; a new adapter is installed so recycled rows
	 * built from the other layout are not reused.
	 */
	private void updateViewMode() {
		viewMode = GlobalConfig.offlineMode ? 1 : 2;

		if (viewMode == 1) {
			bookListView.setNumColumns(3);
			modeButton.setImageResource(R.drawable.ic_mode_list);
			Analytics.onEventWithValue(getActivity(), "shujia001", "tolist", 1) ;
		}
		else {
			bookListView.setNumColumns(1);
			modeButton.setImageResource(R.drawable.ic_mode_grid);
			Analytics.onEventWithValue(getActivity(), "shujia001", "togrid", 1) ;
		}

		// A fresh adapter is needed because createItemView picks the layout from viewMode only
		// when it inflates a new row.
		adapter = new BookShelfAdapter(activity) ;
		bookListView.setAdapter(adapter);
	}

	/**
	 * Hiding needs no password: it takes effect at once and reloads. Unhiding goes through the
	 * password dialog, whose onSuccess does the reload.
	 */
	private void toggleLock() {
		if (ConfigManager.isSecretHide()) {
			passwordDialog.show4();
			return;
		}
		
		ConfigManager.setSecretHide(true);
		refreshBooks();
		updateLockIcon();
	}
	
	private void updateLockIcon() {
		lockIcon.setImageResource(ConfigManager.isSecretHide() ? R.drawable.ic_lock_lock : R.drawable.ic_lock_unlock);
	}
	
	/**
	 * Reuses the local data while the last server update is recent and syncs again otherwise.
	 */
	private void refreshBooks() {
		// 需要全量加载，则无条件加载
		if (needsFullLoad) {
			this.loadBooks(true);

			return;
		}

		// getLastUpdate returns seconds, scaled here to compare with currentTimeMillis.
		int lastUpdate = BookshelfController.getInstance().getLastUpdate();
		// The 1000L makes the product a long; epoch seconds times an int 1000 would overflow.
		// Example: lastUpdate 1000 s is 1,000,000 ms; at 1,070,000 ms the gap is 70,000 > 60,000,
		// so loadBooks(false) syncs with the server.
		if (System.currentTimeMillis() - lastUpdate * 1000L > 60 * 1000) {
			this.loadBooks(false);
		}
		else {
			this.loadBooks(true);
		}
	}

	/**
	 * Counts non-book rows before the first book: three for the ad in grid mode (a whole row of
	 * three cells), one in list mode, plus one per non-empty area list.
	 */
	private int getHeaderCount() {
		int headerCount = 0;
		if (isAdVisible())
			headerCount += viewMode == 1 ? 3 : 1;
		
		if (yangfeiBooks.size() > 0) {
			headerCount++;
		}
		
		if (cangjingBooks.size() > 0) {
			headerCount++;
		}
		
		if (localBooks.size() > 0) {
			headerCount++ ;
		}

		return headerCount;
	}

	/**
	 * Converts a header slot number into an adapter position. In grid mode with the ad shown,
	 * slots after 0 move past the ad's three cells, so slot 1 maps to position 3 and slot 2 to
	 * position 4; otherwise slots equal positions.
	 */
	private int toListPosition(int position) {
		if (position == 0)
			return 0;

		if (viewMode == 1 && isAdVisible())
			return position - 1 + 3;

		return position;
	}

	/**
	 * Tiles always appear in the order ad, area 1, area 2, area 3, skipping empty ones. Example:
	 * list mode, no ad, areas 1 and 3 filled: headers are 2, position 0 is the area 1 tile,
	 * position 1 the local tile, and with 5 books position 7 is the footer.
	 */
	private PositionType getPositionType(int position) {
		int headerCount = getHeaderCount();

		if (position < headerCount) {
			if (position == 0) {
				if (isAdVisible()) {
					return PositionType.POSITION_AD_VIEW;
				} else {
					if (yangfeiBooks.size() > 0) {
						return PositionType.POSITION_YANGFEI_DIS;
					} else if (cangjingBooks.size() > 0) {
						return PositionType.POSITION_CANGJING_DIS;
					}
					else {
						return PositionType.POSITION_LOCAL_DIS;
					}
				}
			}

			// The second slot is area 1 only after an ad; without an ad, area 1 already took slot
			// 0, so this slot is area 2 if both lists are filled, or area 3.
			if (position == toListPosition(1)) {
				if (isAdVisible()) {
					if (yangfeiBooks.size() > 0) {
						return PositionType.POSITION_YANGFEI_DIS;
					} else if (cangjingBooks.size() > 0) {
						return PositionType.POSITION_CANGJING_DIS;
					}
					else {
						return PositionType.POSITION_LOCAL_DIS;
					}
				}
				else if (yangfeiBooks.size() > 0 && cangjingBooks.size() > 0) {
					return PositionType.POSITION_CANGJING_DIS;
				}
				else {
					return PositionType.POSITION_LOCAL_DIS;
				}
			}

			// The third slot is area 2 only when the ad and area 1 fill the first two slots;
			// otherwise it is the local tile, since nothing else can come that late.
			if (position == toListPosition(2)) {
				if (isAdVisible() && yangfeiBooks.size() > 0 && cangjingBooks.size() > 0) {
					return PositionType.POSITION_CANGJING_DIS;	
				}
				else {
					return PositionType.POSITION_LOCAL_DIS;
				}
			}

			// A fourth slot exists only when the ad and all three areas are present, and local is
			// always last.
			if (position == toListPosition(3)) {
				return PositionType.POSITION_LOCAL_DIS;
			}
		}
		else {
			// The single position right after the last book is the add-book footer; every other
			// position past the headers is a book.
			if (position == books.size() + headerCount)
				return PositionType.POSITION_FOOTER;
		}

		return PositionType.POSITION_BOOK;
	}

	/**
	 * The list view may hand back its own adapter or a header wrapper around it, and each case
	 * needs a different path to notifyDataSetChanged.
	 */
	private void notifyDataChanged() {
		ListAdapter adapter = bookListView.getAdpter();
		if (adapter instanceof BaseAdapter)
			((BaseAdapter) adapter).notifyDataSetChanged();
		else if (adapter instanceof HeaderViewListAdapter) {
			((BaseAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * All four conditions must hold, and the result is read on every position lookup, so a change
	 * here shifts every header position.
	 */
	private boolean isAdVisible() {
		return GlobalConfig.splashEnabled && adEnabled && adView != null && adLoaded;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// A negative id is ignored. Otherwise the id replaces position, which works because
		// getItemId returns the adapter position.
		if (id < 0)
			return;

		position = (int) id;
		switch (getPositionType(position)) {
		case POSITION_AD_VIEW: {
			return;
		}
		case POSITION_YANGFEI_DIS: {
			TaskUtils.openActivity(getActivity(), BookShelfFatAreaActivity.class) ;
			return ;
		}
		case POSITION_CANGJING_DIS: {
			TaskUtils.openActivity(getActivity(), BookShelfFavoritesAreaActivity.class) ;
			return ;
		}
		case POSITION_LOCAL_DIS: {
			TaskUtils.openActivity(getActivity(), BookShelfLocalBookActivity.class) ;
			return ;
		}
		case POSITION_FOOTER: {
			getActivity().startActivity(new Intent(getActivity(), TopListActivityV2.class));
			return ;
		}
		case POSITION_BOOK: {
			break;
		}
		}

		// Turns the adapter position into an index in books; the bounds check covers lists that
		// changed after the row was drawn.
		final int listIndex = position - getHeaderCount();
		if (listIndex >= books.size() || listIndex < 0)
			return;

		BookshelfItem item = books.get(listIndex);
		if (item == null)
			return;

		// Read mode 0 opens the app's own reader by record id; any other mode opens the web
		// reader, which also needs the site's book id.
		if(item.record.getReadMode()==0){
			ContentActivity.launch(getActivity(), item.record.getId());
		}else{
			WapContentActivity.start(getActivity(), item.record.getId(), item.meta.getSiteBookId(), false);
			Analytics.onEvent(getActivity(), "wap003");
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Only book rows have actions; area tiles, the ad and the footer return false so the long
		// press is not consumed.
		position = (int) id;
		PositionType positionType = getPositionType(position) ;
		if (positionType != PositionType.POSITION_BOOK) {
			return false ;
		}

		final int listIndex = position - getHeaderCount();
		if (listIndex < 0 || listIndex >= books.size())
			return false;

		final BookshelfItem item = books.get(listIndex);
		final String bookId = item.record.getId();

		// Item 2 shows the opposite of the book's current secret state, and item 3 (full caching)
		// is hidden for read-mode-1 books.
		operationDialog.setItemText(2, item.record.isSecret() ? secretToggleLabels[1] : secretToggleLabels[0]) ;
		View cacheView = operationDialog.getItemView(3) ;
		if (cacheView != null) {
			cacheView.setVisibility(item.record.getReadMode() == 1 ? View.GONE : View.VISIBLE) ;
		}

		operationDialog.setOnItemClickListener(new SelectDialog.OnItemClickListener() {

			@Override
			public void onClick(int which) {
				// The index was captured when the dialog opened; a reload in between may shrink
				// books, so it is checked again before use.
				if (listIndex >= books.size() || listIndex < 0) {
					return ;
				}

				BookshelfItem item = books.get(listIndex);
				switch (which) {
				// Cases 0 and 1 set the area flag to 1 or 2 and move the item from the loose list
				// to that area list, so the matching tile appears or updates after the notify.
				case 0: {
					item.record.setAreaFlag(1);
					yangfeiBooks.add(item);
					books.remove(listIndex);
					notifyDataChanged();

					Analytics.onEvent(getActivity(), "shujia003");
					break;
				}
				case 1: {
					item.record.setAreaFlag(2);
					cangjingBooks.add(item);
					books.remove(listIndex);
					notifyDataChanged();

					Analytics.onEvent(getActivity(), "shujia004");
					break;
				}
				case 2: {
					item.record.setSecret(!item.record.isSecret());
					// A book made secret while hiding is on leaves the visible list at once; if
					// hiding is off it stays and only its secret flag changes.
					if (item.record.isSecret() && ConfigManager.isSecretHide()) {
						books.remove(listIndex);
						Toast.makeText(activity, getString(R.string.bookshelf_operator_btn_set_secret_hint), Toast.LENGTH_SHORT).show();
					}
					notifyDataChanged();

					Analytics.onEvent(getActivity(), "shujia005");
					break ;
				}
				case 3: {
					// A book with a valid record and a cache start of 0 gets only the
					// already-cached toast; any other book starts a download from chapter 0.
					if (BookshelfController.getInstance().hasValidRecord(item.record.getId()) && item.record.getCacheStart() == 0) {
						showToast(R.string.book_has_cached);
					} else
						DownloadController.getInstance().startDownload(getActivity(), item.record.getId(), 0,
								item.meta.getChn(), 0, null);

					Analytics.onEvent(getActivity(), "shujia006");
					break ;
				}
				case 4: {
					// Any failure from the controller is only printed, and the row is removed from
					// the list anyway.
					try {
						BookshelfController.getInstance().removeBook(bookId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					books.remove(listIndex);
					notifyDataChanged();
					Toast.makeText(activity, "<" + item.record.getBookName() + ">" + getString(R.string.bookshelf_operator_btn_del_hint), Toast.LENGTH_SHORT).show();

					Analytics.onEvent(getActivity(), "shujia007");
					break ;
				}
				default: {
					break ;
				}
				}
			}
		});

		operationDialog.show() ;

		Analytics.onEvent(getActivity(), "shujia010");
		return true;
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView)
	{
		loadBooks(false) ;
	}

	/**
	 * A first load reads the local shelf (mode 0); any other syncs with the server first (mode 1).
	 * The pull header closes when the load ends.
	 */
	private void loadBooks(final boolean firstLoad){
		// A load already in flight makes this a no-op, so a pull-to-refresh during a resume load
		// just waits for that load's callback.
		if (!TaskUtils.isFinished(loadTask))
			return;
		loadTask = BookshelfController.getInstance().startSync(new BookshelfController.LoadCallback() {
			@Override
			public void onSuccess() {
				// A success without data passes an empty queue, so showBooks clears the loose list
				// and all three area lists.
				showBooks(new ChapterDownloadQueue());
			}

			@Override
			public void onLoaded(ChapterDownloadQueue data) {
				showBooks(data);
			}

			@Override
			public void onError(String msg) {
				// Errors leave the lists as they were and only close the pull-to-refresh header.
				bookListView.onRefreshComplete();
			}
		}, firstLoad ? 0 : 1, ConfigManager.isSecretHide());
	}

	/** Books outside any area are listed; areas 1, 2 and 3 fill the yangfei, cangjing and local rows. */
	private void showBooks(ChapterDownloadQueue data) {
		// After the first delivery refreshBooks switches to the time-based choice. The lists are
		// cleared and refilled in place because the adapter and dialog listeners hold these same
		// list objects.
		needsFullLoad = false;
		books.clear();
		books.addAll(data.getLooseItems());
		setAreaBooks(yangfeiBooks, data.findGroup(1));
		setAreaBooks(cangjingBooks, data.findGroup(2));
		setAreaBooks(localBooks, data.findGroup(3));
		notifyDataChanged();
		bookListView.onRefreshComplete();
	}

	private static void setAreaBooks(ArrayList<BookshelfItem> area, ChapterDownloadQueue.ChapterGroup group) {
		// A null group, meaning no books in that area, leaves the list empty and removes its tile.
		area.clear();
		if (group != null)
			area.addAll(group.getItems());
	}

	private void showToast(int strId) {
		Toast.makeText(activity, activity.getString(strId), Toast.LENGTH_SHORT).show();
	}

	private void showMoreMenu() {
		// Built and placed once: 150 dp wide, top-end aligned, just below the action bar minus 4
		// dp, with background dimming cleared; later calls only show it.
		if (moreMenu == null) {
			moreMenu = new OptionMenuDialog(getActivity(), menuTitleIds);
			WindowManager.LayoutParams attr = moreMenu.getWindow().getAttributes();
			attr.width = TaskUtils.dp(150.0F);
			attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
			attr.gravity = Gravity.TOP | Gravity.END;
			attr.x = TaskUtils.dp(0.0F);
			attr.y = getActivity().getResources().getDimensionPixelSize(R.dimen.actionbar_height) - TaskUtils.dp(4.0F);
			attr.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			moreMenu.setListener(new OptionMenuDialog.OnItemClickListener() {

				@Override
				public void onClick(int which) {
					switch (which) {
					case 0:
						TaskUtils.openActivity(getActivity(), CacheManagerActivity.class);

						Analytics.onEvent(getActivity(), "shujia012");
						break;

					case 1:
						TaskUtils.openActivity(activity, LocalBookBrowseActivity.class);

						Analytics.onEvent(getActivity(), "bendi001");
						break;

					}
				}
			});
		}
		moreMenu.show();
	}

	private WaitingDialog progressDialog = null;

	/**
	 * Reads the fragment's lists and viewMode directly, so it must be notified after any change to
	 * them.
	 */
	public class BookShelfAdapter extends ScrollAwareAdapter {
		private LayoutInflater inflater;

		public BookShelfAdapter(Context context) {
			inflater = LayoutInflater.from(context) ;
		}

		@Override
		public int getCount() {
			// Count is the loose books plus the header rows plus one footer; with no books and no
			// headers that leaves a single add-book cell.
			if (books == null) {
				LogUtil.debug(TAG, "mDataList is null") ;
				return 1 ;
			}
			return books.size() + getHeaderCount() + 1 ;
		}

		@Override
		public Object getItem(int position) {
			int headerCount = getHeaderCount() ;
			// Headers and the footer have no backing item and give null; only book positions map
			// into books.
			if (position < headerCount) {
				return null ;
			}

			if (books == null) {
				LogUtil.debug(TAG, "mDataList is null") ;
				return 0 ;
			}

			if (position != books.size() + headerCount) {
				return books.get(position - getHeaderCount()) ;
			}
			else {
				return null ;
			}
		}

		/**
		 * The position itself is the id, which onItemClick and onItemLongClick turn back into a
		 * position.
		 */
		@Override
		public long getItemId(int position) {
			return position ;
		}

		@Override
		public int getViewTypeCount() {
			return 2 ;
		}

		/**
		 * Only the ad row at position 0 uses type 1, so the ad view is never handed back as a
		 * recycled book or tile row.
		 */
		@Override
		public int getItemViewType(int position) {
			if (isAdVisible()&&position == 0) {
				return 1 ;
			}

			return 0 ;
		}

		/**
		 * Inflates the list or grid row for the current viewMode, or reuses convertView, then
		 * hides every optional flag so a recycled row keeps none from its last use.
		 */
		private View createItemView(PositionType type, View convertView, ViewGroup parent) {

			ViewHolder holder = null ;
			if (convertView == null) {
				holder = new ViewHolder() ;
				// Only the list layout has the chapter summary and badge views; in grid mode those
				// holder fields stay null, so every use is guarded by viewMode == 2.
				if (viewMode == 2) {
					convertView = inflater.inflate(R.layout.listview_bookshelf_item, parent, false) ;
					holder.newestChapter = (TextView) convertView.findViewById(R.id.book_newest_chapter);
					holder.badgeView = convertView.findViewById(R.id.shelf_item_badge);
				} else {
					convertView = inflater.inflate(R.layout.gridview_bookshelf_item, parent, false) ;
				}
				convertView.setTag(holder) ;

				holder.bookName = (TextView) convertView.findViewById(R.id.shelf_book_name_text);
				holder.cover = (ImageView) convertView.findViewById(R.id.shelf_book_cover_image);
				holder.recommendFlag = (TextView) convertView.findViewById(R.id.text_recommend_flag);
				holder.chapterNum = (TextView) convertView.findViewById(R.id.to_read_chapter_num);
				holder.wapLinkIcon = (ImageView) convertView.findViewById(R.id.image_view_wap_link);
				holder.secretFlag = convertView.findViewById(R.id.secret_flag);
				holder.localFlag = convertView.findViewById(R.id.local_flag);
			} else {
				// A recycled view without a holder should only be the ad web view, which is logged
				// here.
				holder = (ViewHolder) convertView.getTag() ;
				if (holder == null && convertView instanceof NovelWebView) {
					LogUtil.error("gridview", "ad view for type:" + type) ;
				}
			}

			if (holder != null) {
				holder.recommendFlag.setVisibility(View.GONE);
				holder.chapterNum.setVisibility(View.GONE);
				holder.wapLinkIcon.setVisibility(View.GONE);
				holder.secretFlag.setVisibility(View.GONE);
				holder.localFlag.setVisibility(View.GONE);
				if (viewMode == 2) {
					holder.badgeView.setVisibility(View.GONE);
				}
			}

			return convertView ;
		}

		private class ViewHolder {

			private TextView bookName;

			private ImageView cover;

			private TextView recommendFlag;

			private TextView chapterNum;

			private TextView newestChapter;

			private ImageView wapLinkIcon;

			private View secretFlag;

			private View localFlag;

			private View badgeView;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PositionType type = getPositionType(position);
			// The ad row returns the one shared web view unchanged, with no holder or recycling.
			if (type == PositionType.POSITION_AD_VIEW ) {
				return adView;
			}

			convertView = createItemView(type, convertView, parent) ;
			ViewHolder holder = (ViewHolder) convertView.getTag() ;
			// Reset on every bind because the footer switches the scale type to CENTER and the
			// same view can come back as a book row.
			holder.cover.setScaleType(ImageView.ScaleType.FIT_XY);

			switch(type)
			{
			case POSITION_YANGFEI_DIS:
			{
				if (viewMode == 2) {
					holder.badgeView.setVisibility(View.VISIBLE);
				}

				holder.bookName.setText(getString(R.string.bookshelf_yangfei_area_title));

				if (yangfeiDrawable == null) {
					yangfeiDrawable = new CoverGridDrawable() ;
				}

				// The tile drawable is shared, so it is laid out again on each bind with the size
				// set for the current mode.
				if (viewMode == 2) {
					yangfeiDrawable.layout(
						getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundWidthForList), 
						getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundHeightForList),
						getResources().getDimensionPixelSize( R.dimen.SplitImgChildWidthForList),
						getResources().getDimensionPixelSize( R.dimen.SplitImgCHildHeightForList)) ;
				} else {
					yangfeiDrawable.layout(
						getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundWidthForGrid), 
						getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundHeightForGrid),
						getResources().getDimensionPixelSize( R.dimen.SplitImgChildWidthForGrid),
						getResources().getDimensionPixelSize( R.dimen.SplitImgCHildHeightForGrid)) ;
				}

				// Set when any area 1 book's progress index reaches the auto-remove chapter
				// number, and it adds a badge to the tile.
				boolean needReRead = false ;
				// Every area 1 book is checked for the badge, but only slots 0 to 3 of the
				// drawable get covers.
				for (int i = 0; i < yangfeiBooks.size(); i++) {
					BookshelfItem item = yangfeiBooks.get(i);
					if (!needReRead && item.getProgressIndex() >= ConfigManager.getAutoRemoveChapterNum())
						needReRead = true;

					if (i < 4) {
						// A blank cover URL clears that slot, so a book that moved out does not
						// leave its old cover behind.
						if (StringUtils.isBlank(item.meta.getCover())) {
							yangfeiDrawable.setBitmap(i, null) ;
						} else {
							// A hit in the loader's memory cache is drawn at once; a miss starts
							// an async load whose callback fills the slot and notifies so the tile
							// is drawn again.
							Bitmap bmp = ImageLoader.getInstance().getMemoryCache().get(ImageOptions.buildCacheKey(holder.cover, item.meta.getCover())) ;
							if (bmp == null) {
								final int slot = i ;
								ImageLoader.getInstance().loadImage(item.meta.getCover(), ImageOptions.defaultOptions, new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String imageUri, View view) {
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										yangfeiDrawable.setBitmap(slot, loadedImage);
										notifyDataSetChanged();
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
									}
								});
							} else {
								yangfeiDrawable.setBitmap(i, bmp);
							}
						}
					}
				}

				holder.cover.setImageDrawable(yangfeiDrawable) ;
				holder.cover.invalidate() ;

				if (viewMode == 2) {
					holder.newestChapter.setText(getString(R.string.bookshelf_yangfei_item_flag_text_doing) + yangfeiBooks.size()
							+ getString(R.string.bookshelf_yangfei_succ_desc_text_end));
				}

				if (needReRead) {
					holder.chapterNum.setText("待宰");
					holder.chapterNum.setVisibility(View.VISIBLE);
				}

				break;
			}
			case POSITION_CANGJING_DIS:
			{
				if (viewMode == 2) {
					holder.badgeView.setVisibility(View.VISIBLE);
				}

				holder.bookName.setText(getString(R.string.bookshelf_cangjing_area_title));

				if (cangjingDrawable == null) {
					cangjingDrawable = new CoverGridDrawable() ;
				}

				if (viewMode == 2) {
					cangjingDrawable.layout(
							getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundWidthForList), 
							getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundHeightForList),
							getResources().getDimensionPixelSize( R.dimen.SplitImgChildWidthForList),
							getResources().getDimensionPixelSize( R.dimen.SplitImgCHildHeightForList)) ;
				} else {
					cangjingDrawable.layout(
							getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundWidthForGrid), 
							getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundHeightForGrid),
							getResources().getDimensionPixelSize( R.dimen.SplitImgChildWidthForGrid),
							getResources().getDimensionPixelSize( R.dimen.SplitImgCHildHeightForGrid)) ;
				}

				// Area 2 has no badge rule, so the loop stops after four books.
				for (int i = 0; i < cangjingBooks.size() && i < 4; i++) {
					BookshelfItem item = cangjingBooks.get(i);
					if (StringUtils.isBlank(item.meta.getCover())) {
						cangjingDrawable.setBitmap(i, null);
					} else {
						Bitmap bmp = ImageLoader.getInstance().getMemoryCache().get(ImageOptions.buildCacheKey(holder.cover, item.meta.getCover())) ;
						if (bmp == null) {
							final int slot = i ;
							ImageLoader.getInstance().loadImage(item.meta.getCover(), ImageOptions.defaultOptions, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									cangjingDrawable.setBitmap(slot, loadedImage);
									notifyDataSetChanged();
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
						} else {
							cangjingDrawable.setBitmap(i, bmp);
						}
					}
				}

				holder.cover.setImageDrawable(cangjingDrawable);
				holder.cover.invalidate();

				if (viewMode == 2) {
					holder.newestChapter.setText(getString(R.string.bookshelf_cangjing_desc_text_start) + cangjingBooks.size()
							+ getString(R.string.bookshelf_cangjing_desc_text_end));
				}
				break;
			}
			case POSITION_LOCAL_DIS: {
				//本地书
				if (viewMode == 2) {
					holder.badgeView.setVisibility(View.VISIBLE) ;
				}

				holder.bookName.setText(getString(R.string.bookshelf_local_area_title)) ;

				if (localDrawable == null) {
					localDrawable = new CoverGridDrawable() ;
				}

				if (viewMode == 2) {
					localDrawable.layout(
						getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundWidthForList), 
						getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundHeightForList),
						getResources().getDimensionPixelSize( R.dimen.SplitImgChildWidthForList),
						getResources().getDimensionPixelSize( R.dimen.SplitImgCHildHeightForList)) ;
				} else {
					localDrawable.layout(
							getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundWidthForGrid), 
							getResources().getDimensionPixelSize( R.dimen.SplitImgBackgroundHeightForGrid),
							getResources().getDimensionPixelSize( R.dimen.SplitImgChildWidthForGrid),
							getResources().getDimensionPixelSize( R.dimen.SplitImgCHildHeightForGrid)) ;
				}

				//加载本地TEXT图片
				final BitmapDrawable localTextCover = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.localbook_cover_txt);

				// Local books have no cover URLs, so each of the first four slots gets the same
				// bundled text cover.
				for (int i = 0; i < localBooks.size() && i < 4; i++) {
					localDrawable.setBitmap(i, localTextCover.getBitmap());
				}

				holder.cover.setImageDrawable(localDrawable);
				holder.cover.invalidate();

				if (viewMode == 2) {
					holder.newestChapter.setText(getString(R.string.bookshelf_local_desc_text,localBooks.size()));
				}
				break;
			}
			// The footer reuses the book row layout but shows a centered plus icon.
			case POSITION_FOOTER : {
				holder.cover.setScaleType(ImageView.ScaleType.CENTER) ;
				holder.cover.setImageDrawable(getResources().getDrawable(
						R.drawable.plus));
				// Cancels any cover load still pending on this recycled ImageView so it cannot
				// replace the plus icon when it finishes.
				ImageLoader.getInstance().cancelDisplayTask(holder.cover);
				holder.cover.setBackgroundResource(R.color.bookshelf_background);

				holder.chapterNum.setVisibility(View.GONE);
				holder.secretFlag.setVisibility(View.GONE);
				// The grid footer has no caption; the list footer shows the add-book title and
				// detail and hides the badge.
				if (viewMode != 2) {
					holder.bookName.setText("");
				} else {
					holder.bookName.setText(getString(R.string.bookshelf_operator_btn_add_new));
					holder.newestChapter.setText(getString(R.string.bookshelf_operator_btn_add_new_detail));
					holder.badgeView.setVisibility(View.GONE);
				}

				break;
			}
			default: {
				// Default means a book row, so the position less the header count is an index into
				// books.
				BookshelfItem item = books.get(position - getHeaderCount()) ;
				if (StringUtils.isBlank(item.record.getBookName())) {
					holder.bookName.setText(getString(R.string.bookshelf_book_was_filter));
				} else {
					holder.bookName.setText(item.record.getBookName());
				}

				ImageLoader.getInstance().displayImage(item.meta.getCover(), holder.cover, ImageOptions.defaultOptions) ;
				if (viewMode == 2) {
					StringBuilder sb = new StringBuilder();
					// A zero read time gives no age label, only the space and newest-chapter tag.
					// Days 0 to 6 pick labels 0 to 6; under 30, 60, 90, 180 and 365 pick 7 to 11;
					// older picks 12. Example: 45 days gives label 8.
					if (item.record.getReadTimestamp() != 0) {
						int diff = TimeUtils.elapsedDays(item.record.getReadTimestamp()) ;
						if (diff == 0) {
							sb.append(timeSpanLabels[0]) ;
						} else if (diff == 1) {
							sb.append(timeSpanLabels[1]) ;
						} else if (diff == 2) {
							sb.append(timeSpanLabels[2]) ;
						} else if (diff == 3) {
							sb.append(timeSpanLabels[3]) ;
						} else if (diff == 4) {
							sb.append(timeSpanLabels[4]) ;
						} else if (diff == 5) {
							sb.append(timeSpanLabels[5]) ;
						} else if (diff == 6) {
							sb.append(timeSpanLabels[6]) ;
						} else if (diff < 30) {
							sb.append(timeSpanLabels[7]) ;
						} else if (diff < 60) {
							sb.append(timeSpanLabels[8]) ;
						} else if (diff < 90) {
							sb.append(timeSpanLabels[9]) ;
						} else if (diff < 180) {
							sb.append(timeSpanLabels[10]) ;
						} else if (diff < 365) {
							sb.append(timeSpanLabels[11]) ;
						} else {
							sb.append(timeSpanLabels[12]) ;
						}
					}
					sb.append(" ") ;
					sb.append(getString(R.string.newest_chapter_tag));
					// With no last chapter title, the global update time is shown after the tag.
					if (TextUtils.isEmpty(item.meta.getLastChapter())) {
						sb.append(item.meta.getGlobalUpdatetime());
					} else {
						sb.append(item.meta.getLastChapter());
					}
					holder.newestChapter.setText(sb.toString()) ;
				}

				holder.chapterNum.setVisibility(View.GONE);
				// Local-mode books and books with status 1 get no badge. Others show the new
				// marker when the record has new chapters, or else the progress index when it is 1
				// to 20.
				if (!item.record.isLocalMode() && item.meta.getStatus() != 1) {
					if (item.record.hasNew()) {
						holder.chapterNum.setVisibility(View.VISIBLE);
						holder.chapterNum.setText("新");
					} else if (item.meta.getStatus() != 1) {
						int idx = item.getProgressIndex() ;

						if(idx > 0 && idx <= 20){
							holder.chapterNum.setVisibility(View.VISIBLE);
							holder.chapterNum.setText(String.valueOf(idx));
						}
					}
				}

				// Read-mode-1 books get an icon: the trans version when auto-trans is on, else the
				// link version, small in list mode and big in grid mode.
				if (1 == item.record.getReadMode()) {
					holder.wapLinkIcon.setVisibility(View.VISIBLE) ;
					if (item.record.isAutoTrans()) {
						if (viewMode == 2) {
							holder.wapLinkIcon.setImageResource(R.drawable.ic_wap_trans);
						} else {
							holder.wapLinkIcon.setImageResource(R.drawable.ic_wap_trans_big);
						}
					} else {
						if (viewMode == 2) {
							holder.wapLinkIcon.setImageResource(R.drawable.ic_wap_link);
						} else {
							holder.wapLinkIcon.setImageResource(R.drawable.ic_wap_link_big);
						}
					}
				}

				LogUtil.debug("BookShelfRecentFragment", item.record.getBookName() + " chn:" + item.meta.getChn() + " cidx:" + item.record.getCidx()
						+ " status:" + item.record.getCacheStatus() + " size:" + item.record.getCacheSize()) ;

				// The local flag appears when the controller holds a valid record for this book;
				// the secret flag appears for secret books, which shows only while hiding is off.
				if (BookshelfController.getInstance().isValidRecord(item.record)) {
					holder.localFlag.setVisibility(View.VISIBLE) ;
				}

				if (item.record.isSecret()) {
					holder.secretFlag.setVisibility(View.VISIBLE) ;
				}

				break;
			}
			}

			return convertView;
		}
	}
}
