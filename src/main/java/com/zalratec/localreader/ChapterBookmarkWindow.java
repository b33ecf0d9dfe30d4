/*
 * Shows a book's chapter list and bookmark list as two swipeable pages under a tab indicator, in a
 * popup window. It reports the user's pick to a ChapterBookmarkSelectListener and then dismisses
 * itself. Views are built lazily on the first showAt call, and each later show reloads bookmarks
 * from the BookReader, reapplies the chapter sort order and scrolls near the reader's current
 * chapter. The chapter page switches between a forward adapter and a reversed one that maps rows
 * back to original chapter indices, so selection and highlighting use the reader's index in both
 * orders. Long-pressing a bookmark opens a delete menu that removes it from the reader and from
 * the shown list.
 */
package com.zalratec.localreader;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalratec.BuildInfo;
import com.zalratec.widget.BottomSelectDialog;
import com.zalratec.widget.TabIndicator;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.FadeAnimation;
import unnamed.LocalBookChapter;
import unnamed.LocalBookMark;
import unnamed.ReadSettings;

public class ChapterBookmarkWindow extends PopupWindow {
	/**
	 * Tab labels in page order; index 0 must match the chapter page and index 1 the bookmark page,
	 * as added in initViews.
	 */
	private static int[] tabTitles = new int[] {R.string.chapter_title, R.string.bookmark_title};

	private ListView chapterList, bookmarkList;
	private TextView sortButton, chapterTitleView, chapterCountView;
	private ChapterBookmarkSelectListener listener;
	private ViewPager contentPager;
	private ChapterListAdapter chapterAdapter;
	private ChapterListAdapter reverseChapterAdapter;
	private BookmarkListAdapter bookmarkAdapter;
	private PageViewsAdapter pagerAdapter;
	private List<View> pageViews;
	private BookReader reader;
	/**
	 * Shared by both chapter adapters and by bookmark rows, which look up chapter titles by index;
	 * taken once from the reader at construction.
	 */
	List<LocalBookChapter> chapters;
	/**
	 * Replaced by reader.getBookmarks() on each show; the bookmark adapter, click handlers and
	 * delete menu all index into this list by row position.
	 */
	private List<LocalBookMark> bookmarks;
	private FadeAnimation fadeIn = null, fadeOut = null;
	private Context context = null;
	private DecimalFormat percentFormat;
	private SimpleDateFormat dateFormat;
	private boolean initialized = false;
	private boolean nightMode = false;
	TabIndicator tabIndicator;
	private ViewGroup parentView = null;
	private View emptyView, contentView = null;
	/**
	 * Chapter sort state, kept across shows; true lists the last chapter first.
	 */
	private boolean reversed = false;
	private boolean useFade = false;
	private BottomSelectDialog deleteMenu;
	/**
	 * Row of the last long-pressed bookmark, read later by the delete menu callback, which runs
	 * after the long press has returned.
	 */
	private int longPressedPosition;
	private TabPageChangeListener pageChangeListener = new TabPageChangeListener();

	public ChapterBookmarkWindow(Context context, ViewGroup viewGroup,
								 int width, int height, BookReader reader)
	{
		// The layout is inflated with viewGroup for its layout params but is not attached, since
		// the popup holds it as its content.
		super(
				LayoutInflater.from(context).inflate(R.layout.localbook_chapter_bookmark_window, viewGroup, false),
				width,
				height
		);
		this.context = context;
		this.parentView = viewGroup;
		contentView = this.getContentView();

		this.reader = reader;
		this.chapters = reader.getChapters();
		this.bookmarks = new ArrayList<LocalBookMark>();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		percentFormat = new DecimalFormat("#0.00");
		setAnimationStyle(R.style.PopupAnimation);
		setClippingEnabled(false);
		// View.getAlpha exists only from API 11, so older platforms treat the parent as fully
		// opaque.
		float alpha = BuildInfo.getSdkVersion() >= 11 ? viewGroup.getAlpha() : 1;
		// Fade animations between the parent's alpha and 0.3 are created only when the parent is
		// more opaque than 0.3 and the context is an Activity; otherwise fadeIn and fadeOut stay
		// null.
		if (alpha > 0.3f && this.context instanceof Activity) {
			useFade = false;
			fadeOut = new FadeAnimation(this, alpha, 0.3f);
			fadeOut.setDuration(300);
			fadeIn = new FadeAnimation(this, 0.3f, alpha);
			fadeIn.setDuration(300);
		}
	}

	public void show() {
		showAt(true);
	}

	/**
	 * Shows the popup at the top-left of the parent view. initViews runs only on the first call,
	 * because it creates the list views and adapters that the rest of this method uses.
	 */
	public void showAt(boolean useAnim) {
		if (!initialized) {
			initViews();
			initialized = true;
		}
		// Width is recomputed on each show from the current screen width, leaving a 50 dp strip of
		// the parent visible, e.g. 1080 px at density 3 gives 1080 - 150 = 930 px.
		setWidth(context.getResources().getDisplayMetrics().widthPixels - TaskUtils.dpToPx(50));
		showAtLocation(parentView, Gravity.TOP | Gravity.START, 0, 0);
		if (useFade && useAnim) {
			fadeIn.stop();
			fadeOut.start();
		}
		// Bookmarks are fetched on every show and the adapter is then notified, so the list
		// reflects bookmarks added while the window was hidden.
		bookmarks = reader.getBookmarks();
		bookmarkAdapter.notifyDataSetChanged();
		updateView();
	}

	/**
	 * Reapplies the sort adapter and scrolls the chapter list so the current chapter sits about
	 * four rows below the top; also switches between the bookmark list and its empty view.
	 */
	private void updateView() {
		setSortOrder(reversed);
		int current = reader.getCurrentPage();
		// In reverse order the current chapter's row is mirrored: with 100 chapters and current
		// chapter 10, the row is 100 - 1 - 10 = 89.
		if (reversed) {
			current = chapterList.getCount() - 1 - current;
		}
		// Rows 0 to 3 select row 0; otherwise, e.g., row 89 selects 85 so a few earlier rows stay
		// in view.
		int base = current < 4 ? 0 : current - 4;
		chapterList.setSelection(base);
		bookmarkList.setVisibility(bookmarks.size() == 0 ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(bookmarks.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Night mode is read once here, so rows keep the theme that was in effect when the window was
	 * first shown.
	 */
	private void initViews() {
		nightMode = ReadSettings.getInstance().isNightTheme();
		pageViews = new ArrayList<View>();
		// Creating both pages first assigns chapterList, sortButton, bookmarkList, emptyView and
		// bookmarkAdapter, which showAt and updateView rely on.
		View content = createChapterView();
		pageViews.add(content);
		content = createBookmarkView();
		pageViews.add(content);

		pagerAdapter = new PageViewsAdapter(pageViews);
		contentPager = (ViewPager) contentView.findViewById(R.id.content_vPager);
		contentPager.setAdapter(pagerAdapter);
		tabIndicator = (TabIndicator) contentView.findViewById(R.id.tabindicator);
		tabIndicator.setViewPager(contentPager);
		tabIndicator.setTitle(getTabTitles());
		contentPager.setOnPageChangeListener(pageChangeListener);
		chapterTitleView = (TextView) contentView.findViewById(R.id.textView_book_chapter);
		chapterCountView = (TextView) contentView.findViewById(R.id.text_view_book_chapter_num);

		// When there is no book, the title view keeps its layout text.
		if (reader.getBook() != null) {
			chapterTitleView.setText(reader.getBook().getBname());
		}
		// A null chapter list is shown as a count of 0.
		chapterCountView.setText(context.getString(R.string.chapter_list_count_label,
				chapters == null ? 0 : chapters.size()));
		if (nightMode) {
			contentView.findViewById(R.id.layout_base).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
			contentView.findViewById(R.id.divider1).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
			contentView.findViewById(R.id.divider2).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
		}
		// Focusable so the popup takes input focus, such as the back key, while it is open.
		setFocusable(true);
		setBackgroundDrawable(new PaintDrawable());
	}

	/**
	 * Relays every pager callback unchanged to the tab indicator so its highlight follows swipes
	 * and page changes.
	 */
	private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int i, float v, int i2) {
			tabIndicator.onPageScrolled(i, v, i2);
		}

		@Override
		public void onPageSelected(int i) {
			tabIndicator.onPageSelected(i);
		}

		@Override
		public void onPageScrollStateChanged(int i) {
			tabIndicator.onPageScrollStateChanged(i);
		}
	}

	private View createChapterView() {
		View view = LayoutInflater.from(context).inflate(R.layout.localbook_chapter_list_view, null);
		chapterList = (ListView) view.findViewById(R.id.listview);
		sortButton = (TextView) view.findViewById(R.id.img_button_sort);
		view.findViewById(R.id.layout_button_sort).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling only swaps adapters; the scroll position is not recalculated here.
				reversed = !reversed;
				setSortOrder(reversed);
			}
		});

		chapterAdapter = new ChapterListAdapter();
		// Reverse view over the same chapter list: row p shows chapters[size - 1 - p] and reports
		// id size - 1 - p, so with 5 chapters row 0 shows chapter 4 with id 4. The inherited
		// getView calls these overrides, so highlighting and clicks use the original index.
		reverseChapterAdapter = new ChapterListAdapter() {
			@Override
			public Object getItem(int position) {
				int size = getCount();
				// Out-of-range positions give null instead of throwing.
				return position < 0 || position >= size ? null :
						chapters.get(size - 1 - position);
			}

			@Override
			public long getItemId(int position) {
				return getCount() - 1 - position;
			}
		};

		chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id, not the row position, is passed on, so the listener gets the original
				// chapter index in either sort order. The window is dismissed only when a listener
				// is set.
				if (listener != null) {
					listener.onChapterSelected((int) id);
					ChapterBookmarkWindow.this.dismiss();
				}
			}
		});

		if (nightMode)
			view.findViewById(R.id.divider_btn).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
		return view;
	}

	private View createBookmarkView() {
		View view = LayoutInflater.from(context).inflate(R.layout.localbook_bookmark_list_view, null);
		bookmarkList = (ListView) view.findViewById(R.id.listview);
		emptyView = view.findViewById(R.id.empty_view);
		bookmarkAdapter = new BookmarkListAdapter();
		bookmarkList.setAdapter(bookmarkAdapter);
		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The bookmark is taken by row position from the list currently shown.
				listener.onBookmarkSelected(bookmarks.get(position));
				ChapterBookmarkWindow.this.dismiss();
				Analytics.onEvent(context, "bendi016");
			}
		});
		bookmarkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				longPressedPosition = position;
				showDeleteMenu();
				// Returning true consumes the long press so no item click follows it.
				return true;
			}
		});
		return view;
	}

	/**
	 * Setting an adapter rebuilds the list, so a caller that needs a scroll position must set it
	 * afterwards, as updateView does.
	 */
	private void setSortOrder(boolean reversed) {
		if (reversed) {
			sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_asc, 0, 0, 0);
			sortButton.setText(context.getString(R.string.com_action_sort_asc));
			chapterList.setAdapter(reverseChapterAdapter);
		} else {
			sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_desc, 0, 0, 0);
			sortButton.setText(context.getString(R.string.com_action_sort_dec));
			chapterList.setAdapter(chapterAdapter);
		}
	}

	/**
	 * The dialog and its listener are built once and reused; the listener reads
	 * longPressedPosition at click time, so it acts on the most recent long press.
	 */
	private void showDeleteMenu() {
		if (deleteMenu == null) {
			deleteMenu = new BottomSelectDialog(context, new String[] {
					context.getString(R.string.bookmark_delete)
			});
			deleteMenu.setItemClickListener(new BottomSelectDialog.OptionClickListener() {
				@Override
				public void onClick(int index) {
					switch (index) {
						case 0:
							deleteMenu.dismiss();
							// The bookmark is removed from the reader first and then from the
							// local list, so both stay in step; when the last one goes, the list
							// is swapped for the empty view.
							reader.removeBookmark(bookmarks.get(longPressedPosition));
							bookmarks.remove(longPressedPosition);
							bookmarkAdapter.notifyDataSetChanged();
							if (bookmarks.size() == 0) {
								bookmarkList.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
							Analytics.onEvent(context, "bendi015");
							break;
					}
				}
			});
		}
		deleteMenu.showWithSelection(0);
	}

	/**
	 * Forward chapter adapter: the row position equals the chapter index, which is also the id.
	 * The reversed adapter subclasses it and overrides only getItem and getItemId.
	 */
	class ChapterListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chapters.size();
		}

		@Override
		public Object getItem(int position) {
			return chapters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChapterViewHolder holder;
			// Recycled rows carry their ChapterViewHolder as tag, so child views are looked up
			// once per row view.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.localbook_listview_item_chapter, parent, false);
				holder = new ChapterViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.textview_chapter_name);
				holder.dividerView = convertView.findViewById(R.id.divider);
				convertView.setTag(holder);
			} else {
				holder = (ChapterViewHolder) convertView.getTag();
			}
			LocalBookChapter chapter = (LocalBookChapter) getItem(position);
			holder.nameView.setText(chapter.getTitle());
			// The reader's current page is compared with the item id, which is the original
			// chapter index, so the same chapter is highlighted in both orders.
			if (reader.getCurrentPage() == getItemId(position)) {
				holder.nameView.setTextColor(parentView.getResources().getColor(R.color.orange));
			} else {
				if (nightMode) {
					holder.nameView.setTextColor(parentView.getResources().getColor(R.color.text_brown));
				} else {
					holder.nameView.setTextColor(parentView.getResources().getColor(R.color.black));
				}
			}
			if (nightMode) {
				holder.dividerView.setBackgroundResource(R.color.black);
			} else {
				holder.dividerView.setBackgroundResource(R.color.divider6_color);
			}
			return convertView;
		}

		class ChapterViewHolder {
			TextView nameView;
			View dividerView;
		}
	}

	/**
	 * Backs the bookmark page from the bookmarks field; that list is replaced on each show, so
	 * notifyDataSetChanged must follow any change.
	 */
	private class BookmarkListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return bookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookmarkViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.localbook_bookmark_item, parent, false);
				holder = new BookmarkViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.chapter_title);
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				holder.timeView = (TextView) convertView.findViewById(R.id.timestamp);
				holder.progressView = (TextView) convertView.findViewById(R.id.progress);
				holder.dividerView = (View) convertView.findViewById(R.id.divider);
				convertView.setTag(holder);
			} else {
				holder = (BookmarkViewHolder) convertView.getTag();
			}
			LocalBookMark mark = bookmarks.get(position);
			// The bookmark's chapter index selects the title from the chapters list, so it must
			// lie within that list.
			holder.titleView.setText(chapters.get(mark.getCidx()).getTitle());
			holder.contentView.setText(mark.getContent().trim());
			holder.timeView.setText(dateFormat.format(mark.getAddtimestamp()));
			// Progress is treated as a fraction: 0.4567 becomes 45.67 and formats as "45.67" with
			// "#0.00", and the percent sign is appended after the string resource.
			double progress = mark.getProgress();
			holder.progressView.setText(
					context.getString(R.string.bookmark_progress, percentFormat.format(progress * 100)) + "%");

			if (nightMode) {
				holder.titleView.setTextColor(parentView.getResources().getColor(R.color.text_brown));
				holder.contentView.setTextColor(parentView.getResources().getColor(R.color.text_brown));
				holder.dividerView.setBackgroundResource(R.color.black);
			} else {
				holder.titleView.setTextColor(parentView.getResources().getColor(R.color.text_dark_gray_color));
				holder.contentView.setTextColor(parentView.getResources().getColor(R.color.text_dark_gray_color));
				holder.dividerView.setBackgroundResource(R.color.divider6_color);
			}
			return convertView;
		}

		class BookmarkViewHolder {
			TextView titleView, contentView, timeView, progressView;
			View dividerView;
		}
	}

	/**
	 * Builds one tab item per string resource, in tabTitles order.
	 */
	private ArrayList<TabIndicator.TabItem> getTabTitles() {
		ArrayList<TabIndicator.TabItem> list = new ArrayList<TabIndicator.TabItem>();
		for (int id : tabTitles) {
			list.add(new TabIndicator.TabItem(id, 0));
		}
		return list;
	}

	/**
	 * Pager over the two prebuilt page views; pages are never recreated.
	 */
	private class PageViewsAdapter extends PagerAdapter {
		public List<View> views;

		public PageViewsAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			// Returning the view itself as the page key lets isViewFromObject match by identity.
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	/**
	 * Chapter taps are ignored until a listener is set.
	 */
	public void setOnSelectListener(ChapterBookmarkSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Callback for picks: onChapterSelected receives the original chapter index regardless of the
	 * sort order.
	 */
	public interface ChapterBookmarkSelectListener {
		public void onChapterSelected(int pos);
		public void onBookmarkSelected(LocalBookMark bookmark);
	}
}
