/*
 * A popup that lists the chapters of the book held in BuildInfo.BookCache. It loads them through
 * BookGetter tasks, or directly from the cache. Both adapters read the one shared chapters list;
 * the sort button swaps between them, and item ids always stay ascending indexes. Child views are
 * looked up only on the first show (initViews), and syncChapters' callbacks touch those views, so
 * a show must come first. A non-null syncTask marks a request in flight and blocks new syncs until
 * a callback clears it.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.BuildInfo;
import com.zalratec.ReaderApplication;
import com.zalratec.control.BookGetter;
import com.zalratec.widget.LineLayout;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;

import unnamed.Analytics;
import unnamed.BookModels.BookData;
import unnamed.BookModels.ChapterMeta;
import unnamed.LogUtil;
import unnamed.ReadRecord;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;
import unnamed.StringUtils;
import unnamed.FadeAnimation;

//书籍目录
public class ChapterListPopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Receives the tapped chapter's index in ascending order, whichever sort order is shown,
     * because both adapters report ascending ids.
     */
    public interface ChapterClickListener {
        void onChapterClick(int chapterorder);
    }

    /**
     * Receives the reading chapter reported by a non-cache sync result, after which that value is
     * reset to -1.
     */
    public interface ChapterReadListener {
        void onChapterRead(int chapterorder);
    }

    /**
     * Called with 1 when the newest-chapter row is tapped; no other value is passed here.
     */
    public interface ChapterJumpListener {
        void onJump(int action);
    }

    //动画效果，渐亮
    private FadeAnimation undimAnimation = null;

    //动画效果，渐黑
    private FadeAnimation dimAnimation = null;

    //降序处理
    private ChapterAdapter reverseAdapter = null;

    /**
     * 获取、同步章节列表任务
     */
    private AsyncTask syncTask = null;

    //点击章节处理监听器
    private ChapterClickListener chapterClickListener = null;
    /**
     * Backing list for both adapters. updateChapterList refills it in place rather than replacing
     * it, so each adapter keeps reading the same object. It is null until the first data arrives,
     * and getCount then gives 0.
     */
    protected ArrayList<ChapterMeta> chapters = null;   //缓存的章节列表
    private ChapterReadListener chapterListener = null; //章节阅读监听器
    private ListView chapterListView = null;    //章节列表
    private TextView chapterNumText = null; //章节数量文本
    private Context context = null;
    private ChapterAdapter chapterAdapter = null;
    private View divider = null;            //分隔线，随刷新按钮一起显示或隐藏

    private View refreshButton = null;      //手动刷新按钮

    /**
     * When this equals 1, a local book in local mode is loaded with asyncGetLocalBook, and night
     * theme gives the popup a black background.
     */
    private int mode = 0;                   //显示模式
    private boolean initialized = false;    //控件是否初始化完毕
    private boolean nightMode = false;      //是否夜晚模式
    private LineLayout newestLayout = null; //显示最新章节的布局

    private ViewGroup parent = null;        //父容器
    /**
     * A value of 1 makes rows use getUnreadCount; any other value makes them use
     * getDownloadedCount. It is set from the record's read mode on each sync, or 1 when there is
     * no record.
     */
    private int sortMode = 0;               //取自阅读记录，决定章节状态的查询方式
    private View contentView = null;        //窗口控件
    private ChapterJumpListener jumpListener = null;    //章节跳转监听器
    /**
     * Flipped by the sort button. It picks the adapter and mirrors the scroll index in
     * scrollToReadingChapter.
     */
    private boolean ascending = true;   //是否按升序排列
    private TextView sortText = null;   //排序文本

    /**
     * Gate for the fade animations. It is checked together with the per-call flag in showInternal
     * and dismissPopup, and both must be true.
     */
    private boolean animate = false;    //是否显示动画

    private WaitingDialog loadingDialog = null; //加载提示对话框

    /**
     * Only inflates the content view here; child views are found later by initViews on the first
     * show.
     */
    public ChapterListPopupWindow(Context context, ViewGroup parent, int width,
                                  int height, int mode) {
        super(LayoutInflater.from(context).inflate(
                R.layout.popupwindow_chapter_list, parent, false), width,
                height);

        this.context = context;
        this.parent = parent;
        contentView = getContentView();
        initialized = false;
        this.mode = mode;
        setAnimationStyle(R.style.PopupAnimation);

        chapterAdapter = new ChapterAdapter();
        // Mirrors the shared list. With 10 chapters, position 0 returns chapters[9] and reports id
        // 9, so click ids and the reading-chapter highlight stay in ascending-index terms.
        reverseAdapter = new ChapterAdapter() {
            @Override
            public Object getItem(int position) {
                int count = getCount();
                if (position >= 0 && position < count) {
                    return chapters.get(count - 1 - position);
                } else {
                    return null;
                }
            }

            @Override
            public long getItemId(int paramInt) {
                return getCount() - 1 - paramInt;
            }
        };

        loadingDialog = new WaitingDialog(this.context);
        // Clicks from the loading dialog come back through onClick, where the loading_close case
        // cancels a running sync.
        loadingDialog.setClickListener(this);

        setClippingEnabled(false);
        float maxAlpha = 1;
        // View.getAlpha exists only from API 11, so maxAlpha stays 1 on older versions.
        if (BuildInfo.getSdkVersion() >= 11) {
            maxAlpha = parent.getAlpha();
        }
        // The fades run between the parent's alpha and 0.3 for 300 each way. They are built only
        // when the parent is brighter than 0.3 and the context is an Activity; otherwise both stay
        // null.
        if (maxAlpha > 0.3f && this.context instanceof Activity) {
            animate = false;
            float minAlpha = 0.3f;
            dimAnimation = new FadeAnimation(this, maxAlpha, minAlpha);
            dimAnimation.setDuration(300L);
            undimAnimation = new FadeAnimation(this, minAlpha, maxAlpha);
            undimAnimation.setDuration(300L);
        }
    }

    public void setChapterListener(ChapterReadListener listener) {
        chapterListener = listener;
    }

    public void setChapterClickListener(ChapterClickListener listener) {
        chapterClickListener = listener;
    }

    public void setJumpListener(ChapterJumpListener listener) {
        jumpListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_button_refresh:
                // A manual refresh asks for fresh data rather than the cache. It is ignored while
                // an earlier sync is still running.
                syncChapters(false);
                break;
            case R.id.layout_button_sort:
                ascending = !ascending;
                updateSortOrder(ascending);
                break;
            case R.id.line_global_newest:    //点此显示最新章节目录
                if (jumpListener != null) {
                    Analytics.onEvent(context, "huanyuan003");    //统计，点弹出最新目录

                    // The popup is dismissed after this whether or not a jump listener is set.
                    jumpListener.onJump(1);
                }
                dismiss();
                break;
            case R.id.loading_close:         //关闭加载提示时取消同步
                // Stops a sync still in progress when the user closes the loading prompt.
                if (!TaskUtils.isFinished(syncTask)) {
                    syncTask.cancel(true);
                }
                break;
        }
    }

    /**
     * 以动画效果显示目录菜单
     */
    public void show() {
        showAnimated(true);
    }

    public void showAnimated(boolean animate) {
        showInternal(animate, true);
    }


    /**
     * With useCache true, cached book data is shown directly, or a cache-preferring sync runs if
     * there is none. With useCache false, a refresh is always requested.
     */
    public void showInternal(boolean animate, boolean useCache) {
        if (!initialized) {
            // initViews itself starts a sync. A later syncChapters call in this method is dropped
            // while that task is still running.
            initViews(useCache);
            initialized = true;
        }

        ReadRecord bookRecord = BuildInfo.BookCache.getRecord();
        // Local-mode books have nothing to refresh from, so the refresh button and its divider are
        // hidden.
        if (bookRecord != null && bookRecord.isLocalMode()) {
            refreshButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        if (!useCache) {
            syncChapters(false);
        } else {
            if (BuildInfo.BookCache.hasBookData()) {
                updateChapterList(BuildInfo.BookCache.getBookData());
            } else {
                syncChapters(true);
            }
        }

        // The width leaves a 50dp strip of the reading view uncovered; the height fills the
        // reading view.
        Point point = ScreenUtils.getReadViewSize(context);
        setWidth(point.x - TaskUtils.dpToPx(50.0F));
        setHeight(point.y);

        // In full-screen reading, clipping is turned off so the window may extend past the screen
        // bounds.
        if (ReadSettings.getInstance().isFullScreen()) {
            setClippingEnabled(false);
        } else {
            setClippingEnabled(true);
        }


        // Any exception from showing or scrolling is swallowed, which leaves the popup unshown or
        // unscrolled.
        try {
            showAtLocation(parent, Gravity.TOP | Gravity.START, 0, 0);
            LogUtil.debug("ChapterListPopupWindow", "chapter list height:" + getHeight());

            if (this.animate && animate) {
                undimAnimation.stop();
                dimAnimation.start();
            }

            // Scrolling runs after showAtLocation so the selection applies to the visible list.
            scrollToReadingChapter();

        } catch (Exception ex) {
        }
    }

    @Override
    public void dismiss() {
        dismissPopup(true);
    }

    /**
     * super.dismiss runs only when the popup is showing, but the loading dialog is hidden in every
     * case.
     */
    public void dismissPopup(boolean animate) {
        LogUtil.debug("ChapterListPopupWindow", "chapter list height:" + getHeight());

        if (isShowing()) {
            super.dismiss();

            if (this.animate && animate) {
                dimAnimation.stop();
                undimAnimation.start();
            }
        }

        loadingDialog.hide();
    }


    /**
     * Must run before updateSortOrder, updateChapterList and the sync callbacks, because they all
     * use the fields found here. The newest row starts hidden until updateChapterList finds a
     * latest chapter.
     */
    protected void initViews(boolean startSync) {
        newestLayout = (LineLayout) contentView.findViewById(R.id.line_global_newest);
        newestLayout.setBackgroundResource(R.drawable
                .clickable);

        newestLayout.setVisibility(View.GONE);
        newestLayout.setOnClickListener(this);

        chapterNumText = (TextView) contentView.findViewById(R.id.text_view_book_chapter_num);

        sortText = (TextView) contentView.findViewById(R.id.img_button_sort);
        View sortButton = contentView.findViewById(R.id.layout_button_sort);
        sortButton.setOnClickListener(this);

        refreshButton = contentView.findViewById(R.id.img_button_refresh);
        refreshButton.setOnClickListener(this);

        chapterListView = (ListView) contentView.findViewById(R.id.listView_chapter);

        divider = contentView.findViewById(R.id.divider_2);

        // Sets the first adapter; this needs sortText and chapterListView found above.
        updateSortOrder(ascending);

        // With cached data and startSync true, this can fill the list synchronously, before the
        // item listener below is attached.
        syncChapters(startSync);

        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (chapterClickListener != null) {
                    // The id comes from the adapter's getItemId, so it is an ascending chapter
                    // index in both sort orders.
                    chapterClickListener.onChapterClick((int) id);
                }
                dismiss();
            }
        });

        setFocusable(true);
        // A non-null background together with focusable lets outside touches and the back key
        // dismiss the popup.
        setBackgroundDrawable(new PaintDrawable());

        // nightMode also picks the row text and divider colours in ChapterAdapter.
        if (mode == 1 &&
                ReadSettings.getInstance().isNightTheme()) {
            RelativeLayout baseLayout = (RelativeLayout) contentView
                    .findViewById(R.id.layout_base);
            baseLayout.setBackgroundColor(context.getResources().getColor(R.color.ui_black));
            nightMode = true;
        } else {
            nightMode = false;
        }
    }

    /**
     * 同步服务器端的目录列表
     *
     * @param cacheOnly 是否优先使用缓存
     */
    private void syncChapters(boolean cacheOnly) {
        // syncTask is set only when a BookGetter task starts, and each callback sets it back to
        // null.
        if (syncTask != null) {
            //其他同步操作还在进行中，忽略本次同步
            LogUtil.debug("ChapterListPopupWindow", "last sync still running.");
            return;
        }

        // A cache preference is dropped when the cache cannot be used, which turns the call into a
        // network fetch.
        if (cacheOnly && !BuildInfo.BookCache.canUseCache()) {
            cacheOnly = false;
        }

        ReadRecord bookRecord = BuildInfo.BookCache.getRecord();

        // A book counts as local only in mode 1, even when the record is in local mode.
        boolean localBook = (bookRecord != null && bookRecord.isLocalMode()
                && mode == 1);
        // When true, the "chapter list updated" toast is not shown on success.
        final boolean useLocal = cacheOnly || localBook;
        sortMode = (bookRecord != null ? bookRecord.getReadMode() : 1);

        BookGetter.LoadCallback<BookData> callback = new BookGetter.LoadCallback<BookData>() {
            @Override
            public void onError(int errorcode) {
                // Error code 1 shows the network-error text; every other code shows the
                // server-error text.
                if (errorcode == 1) {
                    Toast.makeText(ReaderApplication.getAppContext(),
                            context.getString(R.string.err_net),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ReaderApplication.getAppContext(),
                            context.getString(R.string.server_error),
                            Toast.LENGTH_SHORT).show();
                }
                syncTask = null;
                loadingDialog.hide();
            }

            @Override
            public void onSuccess(BookData result, boolean cacheOnly, int errorcode) {
                // The result is stored in the cache first, and the list is then rebuilt from the
                // cache.
                BuildInfo.BookCache.setBookData(result);
                loadingDialog.hide();

                syncTask = null;

                // The onSuccess cacheOnly parameter shadows the outer one. The result counts as a
                // failure when it has no chapter list, or when a cache-only result carries error
                // code 1.
                if (result.mChapterList == null
                        || cacheOnly && errorcode == 1) {
                    Toast.makeText(ReaderApplication.getAppContext(),
                            context.getString(R.string.err_net),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // A null list view means initViews has not run yet, so only the cache is
                    // updated.
                    if (chapterListView == null) {
                        LogUtil.error("ChapterListPopupWindow", "list is null!");
                    } else {
                        updateChapterList(BuildInfo.BookCache.getBookData());
                        scrollToReadingChapter();

                        TextView textView = (TextView) contentView
                                .findViewById(R.id.textView_book_chapter);

                        textView.setText(result.mBookMeta.getTitle());

                        int total = (result.mChapterList == null ? 0 : result.mChapterList.mChapters
                                .size());
                        chapterNumText.setText(ReaderApplication.getAppContext().getString(
                                R.string.chapter_list_count_label, total));
                        if (result.mChapterList != null) {
                            // The reading chapter is reported once and then reset to -1, so a
                            // later callback with the same data does not report it again.
                            // Cache-only results never report it.
                            if (-1 != result.mChapterList.getReadingChn() && !cacheOnly) {
                                chapterListener.onChapterRead(result.mChapterList
                                        .getReadingChn());
                                result.mChapterList.setReadChn(-1);
                            }

                            // The success toast appears only for a non-empty list fetched from the
                            // network, not from the cache or a local book.
                            if (result.mChapterList.mChapters.size() != 0 && !useLocal) {
                                Toast.makeText(ReaderApplication.getAppContext(),
                                        R.string.message_update_chapter_list_srcc,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        };

        // A cache hit calls onSuccess synchronously with cacheOnly false and code 0. It leaves
        // syncTask null and never shows the dialog.
        if (BuildInfo.BookCache.hasBookData() && cacheOnly) {
            callback.onSuccess(BuildInfo.BookCache.getBookData(), false, 0);
        } else {
            loadingDialog.show();
            // There are three sources: a local book by id, book info by id when preferring the
            // cache, or a refresh built from the record, the cached data and the book key.
            if (localBook) {
                syncTask = BookGetter.getInstance().asyncGetLocalBook(
                        BuildInfo.BookCache.bookId,
                        callback);
            } else if (cacheOnly) {
                syncTask = BookGetter.getInstance().asyncGetBookInfoById(
                        BuildInfo.BookCache.bookId, callback);
            } else {
                syncTask = BookGetter.getInstance().asyncRefreshBook(
                        bookRecord,
                        BuildInfo.BookCache.getBookData(),
                        BuildInfo.BookCache.bookKey, callback);
            }
        }
    }

    /**
     * 设置排序顺序
     */
    private void updateSortOrder(boolean ascending) {
        // The label names the action the next tap performs, so ascending order shows the
        // "descending" text and icon. Swapping adapters also redraws the list from the start.
        if (ascending) {
            sortText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_desc, 0, 0, 0);
            sortText.setText(context.getString(R.string.com_action_sort_dec));
            chapterListView.setAdapter(chapterAdapter);
        } else {
            sortText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_asc, 0, 0, 0);
            sortText.setText(context.getString(R.string.com_action_sort_asc));
            chapterListView.setAdapter(reverseAdapter);
        }
    }

    /**
     * 滚动到当前阅读的章节中
     */
    private void scrollToReadingChapter() {
        ReadRecord bookRecord = BuildInfo.BookCache.getRecord();

        if (bookRecord != null) {
            int index = bookRecord.getCidx();
            // A cidx of -1 with a positive cido means the record knows only the chapter offset, so
            // the index is looked up from the chapter cido values, which are parsed with
            // Integer.valueOf.
            if (index == -1 && bookRecord.getCido() > 0
                    && chapters != null && chapters.size() > 0) {
                int offset = bookRecord.getCido();
                int maxOffset = -1;
                // For example, an offset of 250 with cido values 100, 200 and 300 finds no exact
                // match; maxOffset ends at 1, the last index below 250, so index becomes 1.
                for (int i = 0, size = chapters.size(); i < size; i++) {
                    int cido = Integer.valueOf(chapters.get(i).cido);
                    if (offset == cido) {
                        index = i;
                        break;
                    } else if (offset > cido) {
                        maxOffset = i;
                    }
                }
                if (index <= 0 && maxOffset > 0) {
                    index = maxOffset;
                }
                // The resolved index is written back to the record, so later calls and the row
                // highlight use it without searching again.
                bookRecord.setCidx(index);
            }

            // In descending order the index is mirrored. The selection then lands 4 rows above the
            // chapter so it is not pinned to the top: index 10 selects 6, and index 3 selects 0.
            if (index != 0) {
                if (!ascending) {
                    index = chapterListView.getCount() - 1 - index;
                }
                if (index >= 4) {
                    index -= 4;
                } else {
                    index = 0;
                }
                chapterListView.setSelection(index);
            }
        }
    }

    /**
     * 刷新章节列表
     */
    private void updateChapterList(BookData data) {
        // Null data, missing metadata or an empty chapter list leaves the previous list untouched.
        if (data != null && data.mBookMeta != null
                && !data.isChapterListEmpty()) {
            // The newest-chapter row is updated only for unfinished books; for finished books it
            // keeps its earlier state.
            if (data.mBookMeta != null && !data.mBookMeta.isFinished()) {
                String updatedChapter = data.mBookMeta.getLatestChapter();
                if (StringUtils.isBlank(updatedChapter)) {
                    newestLayout.setVisibility(View.GONE);
                } else {
                    newestLayout.setVisibility(View.VISIBLE);
                    newestLayout.setText("最新：" + updatedChapter);
                }
            }

            if (chapters == null) {
                chapters = new ArrayList<>();
            }
            // Clearing and refilling keeps the same list instance that both adapters read, and
            // both are then notified.
            chapters.clear();
            chapters.addAll(data.mChapterList.mChapters);
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }

            if (reverseAdapter != null) {
                reverseAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rows take their item through this.getItem, so the mirrored getItem in reverseAdapter decides
     * which chapter each row shows.
     */
    class ChapterAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        public ChapterAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            // Recycled rows reuse the ViewHolder stored in the view's tag and skip the
            // findViewById calls.
            ViewHolder holder = null;

            if (view == null) {
                view = inflater.inflate(R.layout.listview_item_chapter, arg2,
                        false);
                holder = new ViewHolder();
                holder.chapterName = (TextView) view
                        .findViewById(R.id.textview_chapter_name);
                holder.divider = view.findViewById(R.id.divider);
                holder.chapterTag = (TextView) view.findViewById(R.id.textview_chapter_tag);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ChapterMeta record = (ChapterMeta) this.getItem(position);
            if (record != null) {
                holder.chapterName.setText(record.title);

                int unread = 0;
                // The count source depends on sortMode, which is taken from the reading record at
                // the last sync.
                if (sortMode != 1) {
                    unread = BookGetter.getInstance().getDownloadedCount(BuildInfo.BookCache.bookId, record.id);
                } else {
                    unread = BookGetter.getInstance().getUnreadCount(BuildInfo.BookCache.bookId, record.id);
                }

                // The tag shows only for counts 0 to 299; it is hidden for -1 and for 300 or more.
                if (unread == -1 || unread >= 300) {
                    holder.chapterTag.setVisibility(View.GONE);
                } else {
                    holder.chapterTag.setVisibility(View.VISIBLE);
                }

                // getItemId gives the ascending index, so the reading chapter is found correctly
                // in both sort orders.
                if (BuildInfo.BookCache.getRecord() != null
                        && getItemId(position) == BuildInfo.BookCache.getRecord().getCidx()) {
                    holder.chapterName.setTextColor(parent.getResources().getColor(R.color.orange));
                } else {
                    // Non-negative counts get the normal text colour; negative counts get the
                    // dimmed colour for the current theme.
                    if (unread >= 0) {
                        if (nightMode) {
                            holder.chapterName.setTextColor(parent.getResources().getColor(R.color.text_brown));
                        } else {
                            holder.chapterName.setTextColor(parent.getResources().getColor(R.color.black));
                        }
                    } else {
                        if (nightMode) {
                            holder.chapterName.setTextColor(parent.getResources().getColor(R.color.night_white));
                        } else {
                            holder.chapterName.setTextColor(parent.getResources().getColor(R.color.gray));
                        }
                    }
                }

                if (nightMode) {
                    holder.divider.setBackgroundResource(R.color.black);
                } else {
                    holder.divider.setBackgroundResource(R.color.divider8_color);
                }
            }

            return view;
        }

        @Override
        public int getCount() {
            if (chapters == null) {
                return 0;
            } else {
                return chapters.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return chapters.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int paramInt) {
            // In ascending order the position is also the chapter's index.
            return paramInt;
        }

        /**
         * Holds the row's subviews so getView can restyle a recycled row directly.
         */
        public class ViewHolder {
            TextView chapterName = null;
            View divider = null;
            TextView chapterTag = null;
        }
    }
}
