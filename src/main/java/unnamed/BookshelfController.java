/*
 * Drives the bookshelf screen. The main grid or list has these rows in order: an optional ad view,
 * a capacity row, folder tiles, loose books and a trailing add button. A sliding folder panel
 * shows one group's books. Both adapters read the shared ChapterDownloadQueue given to
 * setShelfData, and the position arithmetic in getHeaderCount, getPositionType and getDirAt must
 * agree with onItemClick and scrollToBook. A long press enters edit mode, where taps toggle
 * entries in a CacheIndex keyed by book id; delete, move and secret actions then run as an
 * EditTask over that selection, update the shelf data and leave edit mode. Folder opening and
 * closing, edit-bar state and adapter refresh all depend on dirType, dirIndex and listMode.
 */
package unnamed;

import static unnamed.ChapterDownloadQueue.DirType.DIR_TYPE_CJ;
import static unnamed.ChapterDownloadQueue.DirType.DIR_TYPE_FAT;
import static unnamed.ChapterDownloadQueue.DirType.DIR_TYPE_LOCAL;
import static unnamed.ChapterDownloadQueue.DirType.DIR_TYPE_MAIN;
import static unnamed.ChapterDownloadQueue.DirType.DIR_TYPE_NORMAL;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalratec.activity.BookIntroPage;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.TopListActivityV2;
import com.zalratec.activity.WaitingDialog;
import com.zalratec.activity.WapContentActivity;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.localreader.BookStore;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.web.NovelWebView;
import com.zalratec.widget.CoverGridDrawable;
import com.zalratec.widget.GridView;
import com.zalratec.widget.SelectDialog;
import com.zalratec.widget.YoungSelectDialog;
import com.zalratec.widget.pull.PullToRefreshListGridView;
import com.suku.book.R;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ChapterDownloadQueue.ChapterGroup;
import unnamed.ChapterDownloadQueue.DirType;
import unnamed.ChapterDownloadQueue.ItemRef;

/**
 * 书架控制
 */
public class BookshelfController implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DirectoryDialog.OnDirSelectedListener {

    //养肥阈值选项
    private int[] fatOptions = new int[]{10, 20, 50, 100, 500};
    /**
     * Grid inside dirPanel that lists the open folder's books; toggleViewMode, refreshAdapters and
     * scrollToBook check it for null before use.
     */
    private GridView dirGridView;    //文件夹内书籍列表
    /**
     * Main list; its item ids are adapter positions, which the click handlers feed through
     * getPositionType.
     */
    private PullToRefreshListGridView mainList;    //书架
    private ImageView modeButton;
    //data
    ChapterDownloadQueue shelfData; //书架数据
    private TextView dirNameText;    //目录标题
    private View settingView;    //设置按钮
    private TextView capacityText;
    private View capacityView;
    //编辑栏
    private ViewGroup editBar, editHeadGroup;
    private TextView selectAllButton;
    private View deleteButton;
    private TextView deleteNumText;
    private View moveButton, secretButton, unsecretButton;
    private TextView editTitleText;    //编辑头部标题
    private View editCancelView;
    //操作
    private DirectoryDialog bookMenu;    //目录选择对话框
    /**
     * Format string from resources, filled with the open-book count and GlobalConfig.maxItems each
     * time the capacity row is drawn.
     */
    private String capacityFormat;
    Context context;
    private EditListener editListener;
    ViewGroup dirPanel;
    //广告
    private NovelWebView adView;
    protected Animation slideInAnim, slideOutAnim, dirShowAnim, dirHideAnim;
    //状态
    private boolean adEnabled = true;
    /**
     * DIR_TYPE_MAIN while the main list is in front; openDir picks the other values from the
     * opened group's id, and the click, selection and adapter paths branch on it.
     */
    private DirType dirType = DIR_TYPE_MAIN;
    /**
     * 0 until toggleViewMode runs, then 1 for the three-column grid or 2 for the single-column
     * list; it picks the layout inflated per row and feeds getCapacityIndex and getAdSlots.
     */
    private int listMode = 0;
    /**
     * Id of the open group; it is the group key in the selection (countInGroup, removeGroup), and
     * refreshAdapters compares it to detect that the group at dirIndex has changed.
     */
    private int dirFileType = 0;
    /**
     * Position of the open group among shelfData's groups, used with getGroup.
     */
    private int dirIndex = 0;
    private boolean editMode = false;
    /**
     * Set once the web view reports its first finished load; isAdShown stays false until then.
     */
    private boolean adLoaded;
    //支持移动、删除、设置秘密书籍之间的暂存
    CacheIndex selection;    //缓存的当前选择记录
    /**
     * The latest EditTask; each new edit action cancels it before starting another, and release
     * cancels it too.
     */
    private AsyncTask pendingTask;
    private WaitingDialog loadingDialog;
    /**
     * Labels from R.array.time_span picked by day buckets in getView; indexes up to 12 are read,
     * so the array needs at least 13 entries.
     */
    private String[] timeSpanNames = null;
    /**
     * Built on the first showFatSettings call and reused afterwards.
     */
    private YoungSelectDialog fatSettingDialog;

    /**
     * Wires the given views, then builds the dialogs and animations. No adapter is set on the main
     * list here; toggleViewMode sets one, and setShelfData supplies the data both adapters read.
     */
    public BookshelfController(Context ctx, PullToRefreshListGridView listView, ImageView listModeView, ViewGroup editBarView, ViewGroup dirPannelView, ViewGroup headView) {
        context = ctx;
        mainList = listView;    //传递PullToRefreshListGridView
        modeButton = listModeView;
        editHeadGroup = headView;
        bindViews(editBarView, dirPannelView);
        // Item clicks are set through the pull-to-refresh wrapper, while long clicks are set on
        // the inner GridView it wraps.
        mainList.setOnItemClickListener(this);
        ((GridView) mainList.getRefreshableView()).setOnItemLongClickListener(this);
        //数据初始化
        timeSpanNames = context.getResources().getStringArray(R.array.time_span);
        selection = new CacheIndex();
        //对话框初始化
        bookMenu = new DirectoryDialog(context, this);
        //编辑栏动画初始化
        slideInAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        // Both edit-bar animations move the bar by its own height over 150 ms: slide in starts one
        // height below and ends in place, and slide out does the reverse.
        slideInAnim.setDuration(150);
        slideOutAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f);
        slideOutAnim.setDuration(150);
        //文件夹显示动画
        dirShowAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);
        // The panel rises from one height below. Its dim background is cleared while it moves and
        // set only on end, together with the shaded status bar colour, so the tint does not slide
        // with the panel.
        dirShowAnim.setDuration(150);
        dirShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (dirPanel != null) {
                    dirPanel.setBackgroundColor(0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (dirPanel != null) {
                    dirPanel.setBackgroundColor(0x70000000);
                    if (context instanceof FragmentActivity) {
                        StatusBarUtil.setStatusBarColor((FragmentActivity) context, R.color.orange_with_shade);
                    }
                }
            }
        });
        //文件夹关闭动画
        dirHideAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f);
        // Hiding clears the dim and restores the orange status bar at the start, because closeDir
        // hides the panel just before starting this animation.
        dirHideAnim.setDuration(150);
        dirHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (dirPanel != null) {
                    dirPanel.setBackgroundColor(0);
                    if (context instanceof FragmentActivity) {
                        StatusBarUtil.setStatusBarColor((FragmentActivity) context, R.color.orange);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        // Shown by EditTask while it runs; with its close button hidden, the user waits for the
        // task to finish.
        loadingDialog = new WaitingDialog(ctx);
        loadingDialog.setMessage("正在处理中...");
        loadingDialog.setCloseVisible(false);
        capacityFormat = context.getString(R.string.bookshelf_capacity);
    }

    /**
     * 绑定界面元素，包括编辑、设置命令
     */
    public void bindViews(ViewGroup barView, ViewGroup panelView) {
        // Either view may be null; each bind method skips a null bar or panel, and without an edit
        // bar enterEditMode returns early.
        editBar = barView;
        dirPanel = panelView;
        bindEditBar();
        bindDirPanel();
    }

    /**
     * 设置编辑模式监听器
     */
    public void setEditListener(EditListener l) {
        editListener = l;
    }

    /**
     * 资源释放
     */
    public void release() {
        // Dismisses both dialogs and cancels any running EditTask; a cancelled task goes through
        // onCancelled, which hides the loading dialog and leaves edit mode.
        if (loadingDialog != null) loadingDialog.dismiss();
        if (bookMenu != null) bookMenu.dismiss();
        TaskUtils.cancel(pendingTask);
    }

    /**
     * 是否处于编辑模式
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * 判断是否是在目录里
     */
    public boolean isInDir() {
        return dirType != DIR_TYPE_MAIN;
    }

    public void setShelfData(ChapterDownloadQueue data) {
        // Replaces the data read by both adapters and redraws them; refreshAdapters may also close
        // an open folder whose group no longer matches.
        shelfData = data;
        refreshAdapters();
    }

    /**
     * 切换图表形式
     */
    public void toggleViewMode() {
        // listMode is derived from GlobalConfig.offlineMode, not flipped from its current value:
        // true gives the three-column grid, false the single-column list. New adapters are set
        // afterwards so recycled rows inflated for the other layout are dropped.
        listMode = GlobalConfig.offlineMode ? 1 : 2;
        if (listMode == 1) {
            mainList.setNumColumns(3);
            if (dirGridView != null) dirGridView.setNumColumns(3);
            modeButton.setImageResource(R.drawable.ic_mode_list);
            Analytics.onEvent(context, "shujia001", "tolist", 1);
        } else {
            mainList.setNumColumns(1);
            if (dirGridView != null) dirGridView.setNumColumns(1);
            modeButton.setImageResource(R.drawable.ic_mode_grid);
            Analytics.onEvent(context, "shujia001", "togrid", 1);
        }
        mainList.setAdapter(new ShelfAdapter());
        if (dirGridView != null)
            dirGridView.setAdapter(new DirBookAdapter());
    }

    /**
     * 刷新适配器
     */
    public void refreshAdapters() {
        // Once header views are added, the list adapter is wrapped in a HeaderViewListAdapter, so
        // the wrapped BaseAdapter is unwrapped before it is notified.
        if (mainList != null) {
            if (mainList.getAdpter() instanceof BaseAdapter) {
                ((BaseAdapter) mainList.getAdpter()).notifyDataSetChanged();
            } else if (mainList.getAdpter() instanceof HeaderViewListAdapter) {
                ((BaseAdapter) ((HeaderViewListAdapter) mainList.getAdpter()).getWrappedAdapter())
                        .notifyDataSetChanged();
            }
        }
        if (dirGridView != null) {
            if (dirGridView.getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) dirGridView.getAdapter()).notifyDataSetChanged();
            } else if (dirGridView.getAdapter() instanceof HeaderViewListAdapter) {
                ((BaseAdapter) ((HeaderViewListAdapter) dirGridView.getAdapter()).getWrappedAdapter())
                        .notifyDataSetChanged();
            }
        }
        // With a folder visible, it is closed when its group is gone or empty, or when the group
        // now at dirIndex has a different id from the one opened, as when an earlier group was
        // removed and the indexes shifted.
        if (dirType != DIR_TYPE_MAIN) {
            if (dirPanel != null && dirPanel.getVisibility() == View.VISIBLE) {
                if (shelfData == null
                        || shelfData.getGroup(dirIndex) == null
                        || shelfData.getGroup(dirIndex).getSize() == 0
                        || shelfData.getGroup(dirIndex).getId() != dirFileType) {
                    closeDir();
                }
            }
        }
    }

    public boolean canLoadAd() {
        // True while splash ads are enabled, ads were not turned off by removeAd and no web view
        // exists yet.
        return GlobalConfig.splashEnabled
                && adEnabled && adView == null;
    }

    public boolean isAdShown() {
        return GlobalConfig.splashEnabled
                && adEnabled && adView != null && adLoaded;
    }

    public void loadAd() {
        // The web view first loads a zero-height placeholder page. Its first finished load marks
        // adLoaded and requests the AD_URL page, and later finishes just redraw so the row
        // appears. A load error or a close request drops the ad for the rest of this controller's
        // life.
        if (adView == null) {
            adLoaded = false;
            adView = NovelWebView.create(context);
            adView.setListener(new NovelWebView.WebViewListener() {
                @Override
                public void onLoadFinished() {
                    // adLoaded is false only during the first finish, the placeholder's, so the
                    // AD_URL page is requested once.
                    if (!adLoaded) adView.loadUrl(AppConfig.getInstance().getFullUrl("AD_URL"));
                    adLoaded = true;
                    refreshAdapters();
                }

                @Override
                public void onLoadError(int errorCode, String description, String failingUrl) {
                    removeAd();
                }

                @Override
                public void onClose() {
                    removeAd();
                }
            });

            adView.loadDataWithBaseURL(null, "<head></head><body style=\"background-color:red;height:0;border:none;padding:0;margin:0;\"></body>", "text/html", "utf-8", null);

            adView.setClickable(true);
            adView.setFocusable(true);
            adView.setIsAdview(true);
        }
    }

    /**
     * Clearing adView and adEnabled makes canLoadAd and isAdShown false from then on, so
     * getAdSlots returns 0 and the header positions shift on the next redraw.
     */
    private void removeAd() {
        if (adView != null) {
            adView = null;
            adEnabled = false;
            refreshAdapters();
        }
    }

    /**
     * 获取分组数量
     */
    private int getDirCount() {
        // Returns 0 when shelfData is missing or reports isEmpty, whatever groupCount would say.
        if (shelfData == null || shelfData.isEmpty()) {
            return 0;
        }
        return shelfData.groupCount();
    }

    /**
     * The ad takes a whole row: three cells in the grid, one in the list. Example: in the grid
     * with the ad shown, the ad is position 0, and positions 1 and 2 fall to POSITION_DIR but draw
     * as blank cells because getDirAt finds no group there.
     */
    private int getAdSlots() {
        if (!isAdShown())
            return 0;
        if (listMode == 1) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * 获取适配器界面头数量
     */
    private int getHeaderCount() {
        // Counts the rows before the first loose book. Example: list mode, ad shown and 2 folders
        // give 2 + 1 + 1 = 4, so positions 0 to 3 are ad, capacity and two folders, and loose book
        // 0 sits at position 4.
        return getDirCount() + getAdSlots() + getCapacityIndex();
    }

    /**
     * 获取位置类型
     *
     * @return 位置类型
     */
    private PositionType getPositionType(int position) {
        // Positions from the header count on are books, except the one right after the last loose
        // book, which is the add button. Below that, position 0 is the ad when shown and otherwise
        // the capacity row. Position getCapacityIndex is the capacity row only when the ad holds
        // position 0, and every other header position is treated as a folder, including the
        // padding cells of a grid row.
        if (position >= getHeaderCount()) {
            //最后一项为添加按钮
            if (position == getHeaderCount() + (shelfData == null ? 0 : shelfData.getLooseCount()))
                return PositionType.POSITION_FOOTER;
            return PositionType.POSITION_BOOK;
        } else {
            if (position == 0) {
                //获取广告
                if (isAdShown())
                    return PositionType.POSITION_AD_VIEW;
                return PositionType.POSITION_CAPACITY;
            }
            if (position == getCapacityIndex() && isAdShown())
                return PositionType.POSITION_CAPACITY;
            return PositionType.POSITION_DIR;
        }
    }

    /**
     * 获取CapacityIndex
     */
    private int getCapacityIndex() {
        // Where the capacity row lands when the ad is shown: the first cell of the second row, 3
        // in the grid and 1 in the list. It is also the number of cells the capacity row occupies
        // in the header count.
        return listMode == 1 ? 3 : 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses id, which ShelfAdapter sets to the adapter position, because position can include
        // the wrapping list's header views; rows with a negative id are ignored.
        if (id < 0 || shelfData == null) return;
        if (dirType == DIR_TYPE_MAIN) {//非文件夹界面
            PositionType type = getPositionType((int) id);
            // For a folder tile the group index is id minus the ad and capacity slots; e.g. in the
            // grid with the ad shown, id 7 opens group 7 - 3 - 3 = 1. Padding cells give negative
            // indexes, which openDir ignores.
            switch (type) {
                case POSITION_FOOTER:
                    if (!isEditMode())
                        context.startActivity(new Intent(context, TopListActivityV2.class));
                    break;
                case POSITION_BOOK:
                    // Books start right after the header rows; e.g. with 4 header rows, id 6
                    // selects loose item 2.
                    int idx = (int) id - getHeaderCount();
                    if (idx >= shelfData.getLooseCount() || idx < 0) return;
                    BookshelfItem item = shelfData.getLooseItems().get(idx);
                    if (item != null) onBookClicked(view, item, idx);
                    break;
                //如果是一堆书
                case POSITION_DIR:
                    //打开文件夹界面
                    openDir((int) id - getAdSlots() - getCapacityIndex());
                    break;
            }
        } else {
            // Inside a folder the id is the index within the open group.
            ChapterGroup group = shelfData.getGroup(dirIndex);
            if (group != null) {
                BookshelfItem item = group.getItem((int) id);
                if (item != null) onBookClicked(view, item, (int) id);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // On a book, edit mode is entered first so that onBookClicked treats the press as a
        // selection toggle. Any other main-list row just enters edit mode.
        if (id < 0) return false;
        if (dirType != DIR_TYPE_MAIN) {
            ChapterGroup group = shelfData.getGroup(dirIndex);
            if (group == null) {
                return false;
            }
            BookshelfItem item = group.getItem((int) id);
            if (item != null) {
                enterEditMode();
                onBookClicked(view, item, (int) id);
            }
        } else {
            PositionType type = getPositionType((int) id);
            if (type != PositionType.POSITION_BOOK) {
                enterEditMode();
                return true;
            }
            int idx = (int) id - getHeaderCount();
            if (idx >= shelfData.getLooseCount() || idx < 0)
                return false;
            BookshelfItem item = shelfData.getLooseItems().get(idx);
            if (item != null) {
                enterEditMode();
                onBookClicked(view, item, idx);
            }
        }
        Analytics.onEvent(context, "shujia010");
        return true;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the folder panel, its settings button, the edit bar and the edit
        // head; a click on the panel itself closes the folder.
        switch (v.getId()) {
            //关闭文件夹
            case R.id.dir_pannel:
                closeDir();
                break;
            //养肥设置
            case R.id.img_view_setting:
                showFatSettings();
                break;
            //退出编辑模式
            case R.id.tv_edit_head_cancel:
                exitEditMode();
                break;
            //选择全部，包括取消选择全部
            case R.id.tv_select_all:
                toggleSelectAll();
                break;
            //删除选择
            case R.id.tv_delete:
                confirmDelete();
                break;
            //移动到...
            case R.id.tv_move:
                moveSelected();
                break;
            //私密
            case R.id.tv_secret:
                setSecret(true);
                break;
            //取消私密
            case R.id.tv_unsecret:
                setSecret(false);
                break;
        }
    }

    /**
     * In edit mode a tap toggles the book in selection and sets the checkbox on the tapped view
     * directly instead of waiting for a redraw. Otherwise the book is opened: a local-folder book
     * through its file, a book in the DIR_TYPE_CJ folder through the intro page, and the rest by
     * source type.
     */
    private void onBookClicked(View view, BookshelfItem item, int idx) {
        if (item == null)
            return;
        if (editMode) {
            String itemId = item.record.getBookId();
            ShelfAdapter.ViewHolder holder = null;
            if (view.getTag() instanceof ShelfAdapter.ViewHolder) {
                holder = (ShelfAdapter.ViewHolder) view.getTag();
            }

            if (selection.contains(itemId)) {
                selection.remove(itemId);
                holder.checkbox.setImageResource(R.drawable.ic_checkbox_uncheck_white);
            } else {
                // A loose book's ref gets group index -1 and group key 0, the key that
                // isAllSelected and toggleSelectAll use on the main list; inside a folder it gets
                // dirIndex and that group's id.
                int group = -1;
                int groupId = 0;
                if (dirType != DIR_TYPE_MAIN) {
                    groupId = shelfData.getGroup((group = dirIndex)).getId();
                }
                selection.put(item.record.getBookId()
                        , new ItemRef(item, group, idx, groupId));
                holder.checkbox.setImageResource(R.drawable.ic_checkbox_checked);
            }
            refreshEditBar();
        } else if (dirType == DIR_TYPE_LOCAL) {
            // Local ids are parsed as ints; an unparsable id leaves localId at 0, so an existing
            // file is then not opened.
            int localId = 0;
            try {
                localId = Integer.parseInt(item.record.getBookId());
            } catch (Throwable ignored) {
            }
            // When the file is gone, the book is deleted from the BookStore and removed from
            // shelfData through a ref with group key 3, and a toast names it.
            File file = new File(item.record.getFilePath());
            if (!file.exists()) {
                BookStore.getInstance().deleteBook(localId);
                HashMap<String, ItemRef> entries = new HashMap<>();
                entries.put(item.record.getBookId(), new ItemRef(item, dirIndex, idx, 3));
                shelfData.removeItems(entries);
                Toast.makeText(context, "<" + item.record.getBookName() + ">" + context.getString(R.string.message_file_not_exists), Toast.LENGTH_SHORT).show();
                refreshAdapters();
            } else if (localId > 0) {
                LocalBookReaderActivity.launch(context, localId);
            }
        } else {
            // The intro page is used only in the DIR_TYPE_CJ folder and only with an Activity
            // context; otherwise source type 0 opens ContentActivity and any other type opens
            // WapContentActivity with the meta's source URL.
            if (dirType == DIR_TYPE_CJ && context instanceof Activity) {
                BookIntroPage.start((Activity) context, item.record.getBookId(), "bookshelf");
            } else if (item.record.getSourceType() == 0) {
                //不是wap资源
                ContentActivity.launch(context, item.record.getBookId());
                Analytics.onEvent(context, "old001");
            } else {
                //wap资源
                WapContentActivity.start(context, item.record.getBookId(), item.meta.getSourceUrl(), false);
                Analytics.onEvent(context, "wap003");
            }
        }
    }

    /**
     * 绑定目录面板
     */
    private void bindDirPanel() {
        // The panel takes clicks itself, and its grid routes item clicks and long clicks here like
        // the main list. Its column count follows GlobalConfig.offlineMode, as in toggleViewMode.
        if (dirPanel != null) {
            dirPanel.setOnClickListener(this);
            //目录面板的操作
            dirGridView = (GridView) dirPanel.findViewById(R.id.grid_view_dir_book_list);
            dirGridView.setOnItemClickListener(this);
            dirGridView.setOnItemLongClickListener(this);
            if (dirGridView != null) {
                //设置gridview图书阵列
                dirGridView.setNumColumns(GlobalConfig.offlineMode ? 3 : 1);
                dirGridView.setAdapter(new DirBookAdapter());
            }
            //设置目录名称
            dirNameText = (TextView) dirPanel.findViewById(R.id.tv_dirname);
            settingView = dirPanel.findViewById(R.id.img_view_setting);
            settingView.setOnClickListener(this);
        }
    }

    /**
     * 绑定编辑条
     */
    private void bindEditBar() {
        // Each edit-bar button and the head's cancel button report to onClick; making the bar and
        // head clickable lets them consume taps on their empty areas instead of passing them to
        // the list below.
        if (editBar != null) {
            editBar.setClickable(true);
            selectAllButton = (TextView) editBar.findViewById(R.id.tv_select_all);
            //选择全部及取消选择
            selectAllButton.setOnClickListener(this);

            deleteButton = editBar.findViewById(R.id.tv_delete);
            deleteButton.setOnClickListener(this);
            deleteNumText = (TextView) editBar.findViewById(R.id.tv_delete_num);

            moveButton = editBar.findViewById(R.id.tv_move);
            moveButton.setOnClickListener(this);

            secretButton = editBar.findViewById(R.id.tv_secret);
            secretButton.setOnClickListener(this);

            unsecretButton = editBar.findViewById(R.id.tv_unsecret);
            unsecretButton.setOnClickListener(this);
        }
        if (editHeadGroup != null) {
            editHeadGroup.setClickable(true);
            editTitleText = (TextView) editHeadGroup.findViewById(R.id.tv_edit_head_title);
            //取消按键
            editCancelView = editHeadGroup.findViewById(R.id.tv_edit_head_cancel);
            editCancelView.setOnClickListener(this);
        }
    }

    /**
     * 刷新编辑栏状态
     */
    public void refreshEditBar() {
        // Acts only in edit mode and once the head title is bound. With nothing selected, all four
        // actions are disabled. The number on the delete button is capped at 99, so 150 selected
        // shows 99. The select-all button switches to select-none while isAllSelected holds.
        if (editTitleText != null && isEditMode()) {
            int selectDelNum = getSelectedCount();
            if (selectDelNum == 0) {
                moveButton.setEnabled(false);
                unsecretButton.setEnabled(false);
                secretButton.setEnabled(false);
                deleteButton.setEnabled(false);
                deleteNumText.setText(String.valueOf(0));
            } else {
                moveButton.setEnabled(true);
                unsecretButton.setEnabled(true);
                secretButton.setEnabled(true);
                deleteButton.setEnabled(true);
                int showDelNum = selectDelNum > 99 ? 99 : selectDelNum;
                deleteNumText.setText(String.valueOf(showDelNum));
            }
            //设置选中全部
            if (selectAllButton == null)
                return;
            if (isAllSelected()) {
                selectAllButton.setText(R.string.btn_select_none);
                selectAllButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_edit_unselect_all, 0, 0);
            } else {
                selectAllButton.setText(R.string.btn_select_all);
                selectAllButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_edit_select_all, 0, 0);
            }
        }
    }

    public int getSelectedCount() {
        return selection == null ? 0 : selection.size();
    }

    /**
     * 进入编辑模式
     */
    public void enterEditMode() {
        // Needs a bound edit bar. The selection is cleared here rather than on exit. Ad scripts
        // are turned off while editing, and the redraw adds checkboxes before the listener is
        // told.
        if (isEditMode() || editBar == null)
            return;
        selection.clear();
        editMode = true;
        if (editBar.getVisibility() != View.VISIBLE) {
            editBar.setVisibility(View.VISIBLE);
            editBar.startAnimation(slideInAnim);
        }
        if (editHeadGroup != null) {
            editHeadGroup.setVisibility(View.VISIBLE);
            refreshEditBar();
        }
        if (isAdShown()) {
            adView.setJSEnable(false);
        }
        refreshAdapters();
        if (editListener != null)
            editListener.onEditEntered();
    }

    /**
     * 退出编辑模式
     */
    public void exitEditMode() {
        // Runs without checking the current mode, including after every finished or cancelled
        // EditTask. It hides the bar and head, turns ad scripts back on, closes the folder picker
        // and redraws without checkboxes. The selection is kept.
        editMode = false;
        if (editBar != null && editBar.getVisibility() == View.VISIBLE) {
            editBar.setVisibility(View.GONE);
            editBar.startAnimation(slideOutAnim);
        }
        if (editHeadGroup != null) {
            editHeadGroup.setVisibility(View.GONE);
        }
        if (isAdShown()) {
            adView.setJSEnable(true);
        }
        if (bookMenu != null)
            bookMenu.dismiss();
        refreshAdapters();
        if (editListener != null)
            editListener.onEditExited();
    }

    /**
     * 关闭文件夹
     */
    public void closeDir() {
        // dirType is reset first, so DirBookAdapter reports 0 items and the refreshAdapters call
        // below does not try to close the folder again.
        dirType = DIR_TYPE_MAIN;
        if (dirPanel.getVisibility() != View.GONE) {
            dirPanel.setVisibility(View.GONE);
            dirPanel.startAnimation(dirHideAnim);
        }
        refreshEditBar();
        refreshAdapters();
    }

    /**
     * 选择全部
     */
    private void toggleSelectAll() {
        //处于编辑模式
        if (editMode && shelfData != null) {
            // When all are selected, the group key is dropped from the selection: 0 for loose
            // books, dirFileType in a folder. Otherwise every book in view is added with the same
            // index and group key that onBookClicked uses, so single taps and select-all build
            // matching entries.
            if (isAllSelected()) {
                if (dirType != DIR_TYPE_MAIN) {
                    selection.removeGroup(dirFileType);
                } else {
                    selection.removeGroup(0);
                }
                Analytics.onEvent(context, "shujia018");
            } else {
                if (dirType == DIR_TYPE_MAIN) {
                    addAllToSelection(shelfData.getLooseItems(), -1, 0);
                } else {
                    ChapterGroup group = shelfData.getGroup(dirIndex);
                    if (group != null) {
                        addAllToSelection(group.getItems(), dirIndex, group.getId());
                    }
                }
                Analytics.onEvent(context, "shujia017");
            }
            refreshEditBar();
            refreshAdapters();
        }
    }

    /**
     * Each ref records the item's position i in the given list; a null or empty list adds nothing.
     */
    private void addAllToSelection(List<BookshelfItem> items, int index, int group) {
        if (items == null || items.size() == 0)
            return;
        for (int i = 0; i < items.size(); i++) {
            BookshelfItem item = items.get(i);
            selection.put(item.record.getBookId()
                    , new ItemRef(item, index, i, group));
        }
    }

    /**
     * @return 是否全选
     */
    private boolean isAllSelected() {
        // Compares the number of books in view with the count selected under the same group key;
        // in a folder the group is found by id through findGroup. Zero against zero also counts as
        // all selected, e.g. an empty loose shelf with nothing picked.
        if (shelfData == null || selection == null) return false;
        if (dirType == DIR_TYPE_MAIN) {
            if (shelfData.getLooseCount() == selection.countInGroup(0)) {
                return true;
            }
        } else {
            ChapterGroup group = shelfData.findGroup(dirFileType);
            if (group != null && group.getSize() == selection.countInGroup(dirFileType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除确认提示框
     */
    private void confirmDelete() {
        // Does nothing on an empty selection, and the analytics event fires when the dialog opens.
        // On confirm, the running task is cancelled and a new one deletes shelf books through the
        // app-wide controller and local books through BookStore, then removes the selected entries
        // from shelfData.
        if (selection == null || selection.size() == 0)
            return;
        DialogUtils.showConfirm(context, "确定删除已选中的书籍及源文件?", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskUtils.cancel(pendingTask);
                pendingTask = new EditTask() {
                    @Override
                    protected void onFilesCollected(List<String> shelfBookIds
                            , List<Integer> localBookIds) {
                        // onFilesCollected runs inside doInBackground, so these deletions happen
                        // off the main thread.
                        if (shelfBookIds.size() > 0) {
                            //删除书籍
                            com.zalratec.control.BookshelfController.getInstance().removeBooks(shelfBookIds);
                        }
                        for (Integer item : localBookIds) {
                            BookStore.getInstance().deleteBook(item);
                        }
                    }

                    @Override
                    protected void onTaskDone() {
                        // onTaskDone runs in onPostExecute before exitEditMode, while the
                        // selection still holds the deleted entries.
                        if (shelfData != null && selection != null)
                            shelfData.removeItems(selection.getEntries());
                    }
                };
                TaskUtils.execute(pendingTask);
            }
        });
        Analytics.onEvent(context, "shujia019");
    }

    private void moveSelected() {
        // Fills the folder picker with shelfData's groups; the picker was created with this
        // controller as its listener, so a choice arrives at onDirSelected.
        if (selection == null || selection.size() == 0 || bookMenu == null)
            return;

        //获取要移动的新文件夹
        bookMenu.populateDirs(shelfData);
        Analytics.onEvent(context, "shujia020");
    }

    /**
     * Shelf books only get their record flag changed, while local books are also written to
     * BookStore by numeric id; a local book whose id does not parse is skipped. Records already in
     * the wanted state are left as they are.
     */
    private void setSecret(final boolean secret) {
        if (selection == null || selection.size() == 0)
            return;
        TaskUtils.cancel(pendingTask);
        pendingTask = new EditTask() {
            @Override
            protected void onBooksCollected(List<BookshelfItem> shelfBookItems, List<BookshelfItem> localBookItems) {
                for (BookshelfItem item : shelfBookItems) {
                    if (item.record != null && item.record.isSecret() != secret) {
                        item.record.setSecret(secret);
                    }
                }
                for (BookshelfItem item : localBookItems) {
                    if (item.record != null && item.record.isSecret() != secret) {
                        try {
                            BookStore.getInstance().setSecretById(Integer.parseInt(item.record.getBookId()), secret);
                            item.record.setLocalSecret(secret);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            protected void onTaskDone() {
                if (shelfData != null && selection != null) {
                    //隐藏模式下移除私密书
                    if (ConfigManager.isSecretHide() && secret && shelfData.removeItems(selection.getEntries()) > 0) {
                        TaskUtils.showToast(context, "私密模式下，私密书籍已经被隐藏了");
                    }
                }
            }
        };
        TaskUtils.execute(pendingTask);
        if (secret) {
            Analytics.onEvent(context, "shujia021");
        } else {
            Analytics.onEvent(context, "shujia021");
        }
    }

    @Override
    public void onDirSelected(final int targetFileType) {
        if (selection == null || selection.size() == 0)
            return;
        TaskUtils.cancel(pendingTask);
        EditTask task = new EditTask() {

            @Override
            protected void onBooksCollected(List<BookshelfItem> shelfBookItems, List<BookshelfItem> localBookItems) {
                for (BookshelfItem item : shelfBookItems) {
                    if (item.record != null && item.record.getFileType() != targetFileType) {
                        item.record.setFileType(targetFileType);
                    }
                }
            }

            @Override
            protected void onTaskDone() {
                if (shelfData != null && selection != null) {
                    int numberAdded = shelfData.addItems(selection.getEntries(), targetFileType);
                    if (numberAdded < selection.size()) {
                        TaskUtils.showToast(context, "本地电子书不能移动到其它目录");
                    }
                }
            }
        };
        pendingTask = task;
        TaskUtils.execute(task);
    }

    /**
     * 弹出养肥设置菜单
     */
    private void showFatSettings() {
        // Builds the dialog once, with one option per fatOptions value (10, 20, 50, 100, 500)
        // formatted from R.string.fat_setting_msg. Picking one stores it as the auto-remove
        // chapter count, re-marks the dialog, recounts the fat group and redraws.
        if (fatSettingDialog == null) {
            String[] options = new String[fatOptions.length];
            String optionFormat = context.getString(R.string.fat_setting_msg);
            for (int i = 0; i < fatOptions.length; i++) {
                options[i] = String.format(GlobalConfig.defaultLocale, optionFormat, fatOptions[i]);
            }
            fatSettingDialog = new YoungSelectDialog(context
                    , context.getString(R.string.fat_setting_title), options, 0);
            fatSettingDialog.setOnItemClickListener(new SelectDialog.OnItemClickListener() {
                @Override
                public void onClick(int which) {
                    if (which >= 0 && which < fatOptions.length) {
                        int remSize = fatOptions[which];
                        //自动删除章节数量
                        ConfigManager.setAutoRemoveChapterNum(remSize);
                        syncFatOption();
                        refreshFatDir();
                        refreshAdapters();
                    }
                }
            });
        }
        fatSettingDialog.show();
        // Marking after show keeps the highlighted option in line with the stored value each time
        // the dialog opens.
        syncFatOption();
    }

    private void syncFatOption() {
        // Marks the first option not below the stored count: 30 marks 50 (index 2) and 10 marks
        // index 0, while a value above 500 leaves idx at 5, equal to fatOptions.length.
        int remSize = ConfigManager.getAutoRemoveChapterNum();
        int idx = 0;
        while (idx < fatOptions.length) {
            if (remSize <= fatOptions[idx]) {
                break;
            }
            idx++;
        }
        if (fatSettingDialog != null) {
            fatSettingDialog.selectItem(idx);
        }
    }

    private void refreshFatDir() {
        // The fat folder is looked up by group id 1, the id openDir maps to DIR_TYPE_FAT;
        // updateReadyCount refreshes the count that getView reads through getReadyCount to show
        // the fat flag on its tile.
        ChapterGroup fat = shelfData.findGroup(1);
        if (fat != null)
            fat.updateReadyCount();
    }

    /**
     * 滚动到指定书籍
     */
    public void scrollToBook(String bookId) {
        // A ref that reports 0 from getGroupSize is scrolled to as a loose book past the header
        // rows, e.g. item 2 with 4 header rows selects position 6. Any other ref opens its group
        // by index and scrolls the folder grid.
        if (shelfData == null || TextUtils.isEmpty(bookId))
            return;
        ItemRef ref = shelfData.findItem(bookId);
        if (ref == null)
            return;
        if (ref.getGroupSize() == 0) {//书架
            mainList.setSelection(ref.getItemIndex() + getHeaderCount());
        } else {//二级文件夹
            openDir(ref.getGroupIndex());
            if (dirGridView != null)
                dirGridView.setSelection(ref.getItemIndex());
        }
    }

    /**
     * 打开文件夹界面
     */
    public void openDir(int fileType) {
        // The argument is used as an index into shelfData's groups; out-of-range values, such as
        // those from grid padding cells, are ignored. A group with id 0 is not opened. Ids 1, 3
        // and 2 select the fat, local and DIR_TYPE_CJ types, and any other id a normal folder.
        if (dirPanel != null && shelfData != null
                && fileType >= 0 && fileType < shelfData.groupCount()) {
            ChapterGroup group = shelfData.getGroup(fileType);
            if (group == null) return;
            int id = group.getId();
            if (id == 0) return;
            if (id == 1) {
                dirType = DIR_TYPE_FAT;
            } else if (id == 3) {
                dirType = DIR_TYPE_LOCAL;
            } else if (id == 2) {//如果是采集模式
                dirType = DIR_TYPE_CJ;
            } else {
                dirType = DIR_TYPE_NORMAL;
            }
            dirIndex = fileType;
            dirFileType = id;
            if (dirPanel.getVisibility() != View.VISIBLE) {
                dirPanel.setVisibility(View.VISIBLE);
                dirPanel.startAnimation(dirShowAnim);
            }
            dirNameText.setText(group.getName());

            // The settings button that opens showFatSettings is shown only in the fat folder.
            if (id == 1) {
                settingView.setVisibility(View.VISIBLE);
            } else {
                settingView.setVisibility(View.GONE);
            }
            refreshEditBar();
            refreshAdapters();
        }
    }


    /**
     * 列表项类型
     */
    enum PositionType {
        /**
         * Row kinds of the main list, derived from position by getPositionType; DirBookAdapter
         * reports POSITION_BOOK for all of its rows.
         */
        POSITION_AD_VIEW, POSITION_CAPACITY, POSITION_DIR, POSITION_BOOK, POSITION_FOOTER
    }


    /**
     * 主界面adapter
     */
    public class ShelfAdapter extends BaseAdapter {
        protected LayoutInflater inflater;

        public ShelfAdapter() {
            inflater = LayoutInflater.from(context);
        }

        /**
         * getPositionTypeAt and getBookAt are the hooks DirBookAdapter overrides so the same
         * getView can draw folder contents.
         */
        protected PositionType getPositionTypeAt(int position) {
            return getPositionType(position);
        }

        /**
         * Valid positions run from the header count up to, but not including, the add button in
         * the last position; e.g. 4 header rows and 3 loose books give positions 4 to 6.
         */
        protected BookshelfItem getBookAt(int position) {
            if (shelfData == null || position < 0)
                return null;
            int start = getHeaderCount();
            if (position < start || position >= getCount() - 1) {
                return null;
            }
            return shelfData.getLooseItems().get(position - start);
        }

        /**
         * Folder tiles are the last groupCount header positions before the books, so the group
         * index is position minus (header count - groupCount). Example: list mode, ad shown, 2
         * groups: position 3 gives 3 - 2 = 1. Earlier cells give a negative index and return null.
         */
        private ChapterGroup getDirAt(int position) {
            if (shelfData == null || position < 0)
                return null;
            int dirStart = getHeaderCount();
            if (position >= dirStart) {
                return null;
            }
            //分组个数
            int size = shelfData.groupCount();

            int idx = position - (dirStart - size);
            if (idx < 0 || idx >= size) {
                return null;
            }
            return shelfData.getGroup(idx);
        }

        @Override
        public int getCount() {
            // Header rows plus the add button, plus loose books when data exists; with no data the
            // header rows and the add button are still shown.
            int count = getHeaderCount() + 1;
            return shelfData == null ? count : count + shelfData.getLooseCount();
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item object; the click handlers resolve them from the id below.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which onItemClick and onItemLongClick use to find
            // the row.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 1 covers the ad and capacity rows, each a single shared view; all other rows
            // are type 0, so a shared view is not recycled as an item row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            //判断位置
            if (position == 0) {
                return 1;
            }
            //有广告时容量项在广告之后
            if (position == getCapacityIndex() && isAdShown()) {
                return 1;//capcity
            }
            return 0;
        }

        /**
         * Cached child views of an item row; newestChapterText is set only for the list layout and
         * stays null in the grid layout.
         */
        private class ViewHolder {
            ImageView shelfCover;
            TextView nameText;
            TextView newestChapterText;
            TextView badgeText;
            ImageView wapLinkIcon;
            View secretFlag;
            View localFlag;
            ImageView checkbox;
            ImageView fatFlag;
        }

        /**
         * Reuses a recycled view that carries a holder; otherwise it inflates the list or grid
         * layout by listMode. Each flag is hidden on every call so a recycled row does not keep
         * the previous item's badges, and getView then shows the ones that apply.
         */
        private View getHolderView(View view, ViewGroup parent) {
            ViewHolder holder;
            if (view != null && view.getTag() != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder();
                if (listMode == 2) {
                    view = inflater.inflate(R.layout.listview_bookshelf_item, parent, false);
                    holder.newestChapterText = (TextView) view.findViewById(R.id.book_newest_chapter);
                } else {
                    view = inflater.inflate(R.layout.gridview_bookshelf_item, parent, false);
                }
                view.setTag(holder);
                holder.nameText = (TextView) view.findViewById(R.id.shelf_book_name_text);
                holder.shelfCover = (ImageView) view.findViewById(R.id.shelf_book_cover_image);
                holder.badgeText = (TextView) view.findViewById(R.id.to_read_chapter_num);
                holder.wapLinkIcon = (ImageView) view.findViewById(R.id.image_view_wap_link);
                holder.secretFlag = view.findViewById(R.id.secret_flag);
                holder.localFlag = view.findViewById(R.id.local_flag);
                holder.checkbox = (ImageView) view.findViewById(R.id.img_view_select);
                holder.fatFlag = (ImageView) view.findViewById(R.id.img_view_fat);
            }
            if (holder != null) {
                holder.badgeText.setVisibility(View.GONE);
                holder.wapLinkIcon.setVisibility(View.GONE);
                holder.secretFlag.setVisibility(View.GONE);
                holder.localFlag.setVisibility(View.GONE);
                holder.checkbox.setVisibility(View.GONE);
                holder.fatFlag.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            //判断位置
            PositionType positionType = getPositionTypeAt(position);
            //广告控件
            if (positionType == PositionType.POSITION_AD_VIEW) {
                // The same web view instance is returned for the ad row on every call.
                return adView;
            }

            //是否显示剩余量
            if (positionType == PositionType.POSITION_CAPACITY) {
                // The capacity row is inflated once and reused; each draw refills the count of
                // open books against GlobalConfig.maxItems.
                if (capacityView == null) {
                    capacityView = LayoutInflater.from(context).inflate(R.layout.layout_bookshelf_capacity, parent, false);
                    capacityText = (TextView) capacityView.findViewById(R.id.tv_capacity);
                }
                final int use = shelfData == null ? 0 : shelfData.countOpen();
                final int total = GlobalConfig.maxItems;
                capacityText.setText(String.format(capacityFormat, use, total));

                return capacityView;
            }
            view = getHolderView(view, parent);
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null)
                return null;

            // Scaling is reset to FIT_XY because the add-button row switches it to CENTER and
            // views are recycled.
            holder.shelfCover.setScaleType(ImageView.ScaleType.FIT_XY);
            switch (positionType) {
                //添加按钮
                case POSITION_FOOTER:
                    holder.shelfCover.setScaleType(ImageView.ScaleType.CENTER);
                    holder.shelfCover.setImageDrawable(context.getResources().getDrawable(R.drawable.plus));
                    // Cancelling the pending cover load stops an earlier book's image from landing
                    // on the recycled view that now shows the plus icon.
                    ImageLoader.getInstance().cancelDisplayTask(holder.shelfCover);
                    holder.shelfCover.setBackgroundResource(R.color.bookshelf_background);
                    holder.badgeText.setVisibility(View.GONE);
                    holder.secretFlag.setVisibility(View.GONE);
                    if (listMode == 2) {
                        holder.nameText.setText(R.string.bookshelf_operator_btn_add_new);
                        holder.newestChapterText.setText(R.string.bookshelf_operator_btn_add_new_detail);
                    } else {
                        holder.nameText.setText("");
                    }
                    break;

                //文件夹
                case POSITION_DIR:
                    // The tile cover is a CoverGridDrawable of up to four book covers, sized by
                    // listMode. Covers already in the memory cache are set at once. Missing ones
                    // load asynchronously, set their slot and redraw the whole adapter when done.
                    // A book with a blank cover URL leaves its slot null.
                    final ChapterGroup dir = getDirAt(position);
                    if (dir != null) {
                        holder.nameText.setText(dir.getName());
                        final CoverGridDrawable drawable = new CoverGridDrawable();
                        if (listMode == 2) {
                            drawable.layout(context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForList),
                                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForList),
                                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForList),
                                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForList));
                        } else {
                            drawable.layout(context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForGrid),
                                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForGrid),
                                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForGrid),
                                    context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForGrid));
                        }

                        //拼接前四本书的封面
                        for (int i = 0; i < dir.getSize(); i++) {
                            BookshelfItem item = dir.getItem(i);
                            // Books past the fourth are skipped, though the loop still walks the
                            // whole group.
                            if (i >= 4)
                                continue;
                            if (StringUtils.isBlank(item.meta.getCoverUrl())) {
                                drawable.setBitmap(i, null);
                            } else {
                                Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(ImageOptions.buildCacheKey(holder.shelfCover, item.meta.getCoverUrl()));
                                if (bitmap == null) {
                                    // The slot index is copied into a final local for the
                                    // listener, which fills the slot later.
                                    final int idx = i;
                                    ImageLoader.getInstance().loadImage(item.meta.getCoverUrl(), ImageOptions.defaultOptions, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            drawable.setBitmap(idx, loadedImage);
                                            ShelfAdapter.this.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                        }

                                    });
                                } else {
                                    drawable.setBitmap(i, bitmap);
                                }
                            }
                        }
                        holder.shelfCover.setImageDrawable(drawable);
                        holder.shelfCover.postInvalidate();
                        if (listMode == 2) {
                            //显示本数
                            holder.newestChapterText.setText(String.format(GlobalConfig.defaultLocale, "共%d本", dir.getSize()));
                        }
                        // Outside edit mode, a tile whose group has ready books shows 新, or the
                        // fat flag instead for group id 1. In edit mode it shows how many of its
                        // books are selected, counted by group id.
                        if (!isEditMode()) {
                            if (dir.getReadyCount() > 0) {
                                if (dir.getId() != 1) {
                                    holder.badgeText.setVisibility(View.VISIBLE);
                                    holder.badgeText.setText("新");
                                } else {
                                    holder.fatFlag.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (selection != null) {
                            int selectedCount = selection.countInGroup(dir.getId());
                            if (selectedCount > 0) {
                                holder.badgeText.setVisibility(View.VISIBLE);
                                holder.badgeText.setText(String.valueOf(selectedCount));
                            }
                        }
                    }
                    break;

                //文件
                case POSITION_BOOK:
                    // A blank book name is shown as the filtered-book label.
                    BookshelfItem item = getBookAt(position);
                    //如果该书籍已被过滤
                    if (StringUtils.isBlank(item.record.getBookName())) {
                        holder.nameText.setText(R.string.bookshelf_book_was_filter);
                    } else {
                        holder.nameText.setText(item.record.getBookName());
                    }
                    ImageLoader.getInstance().displayImage(item.meta.getCoverUrl(), holder.shelfCover, ImageOptions.defaultOptions);

                    // The detail line exists only in the list layout. Records with file type 3 get
                    // an empty line. Others get an optional fat progress prefix, a
                    // time-since-update label, then the latest chapter name or, when that is
                    // empty, the latest chapter info.
                    if (listMode == 2) {
                        if (item.record.getFileType() == 3) {
                            holder.newestChapterText.setText("");
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (item.record.getFileType() == 1) {
                                // A negative progress index is shown as 0.
                                int chapterIndex = item.getProgressIndex();
                                if (chapterIndex < 0) {
                                    chapterIndex = 0;
                                }
                                sb.append(context.getString(R.string.bookshelf_yangfei_item_desc_text_start));
                                sb.append(chapterIndex);
                                sb.append(context.getString(R.string.bookshelf_yangfei_item_desc_text_ned));
                                sb.append(" ");
                            }
                            if (item.record.getUpdateTime() != 0) {
                                // The day interval picks the label: 0 to 6 days use indexes 0 to
                                // 6; under 30, 60, 90, 180 and 365 days use 7 to 11; anything
                                // older uses 12. Example: 45 days gives index 8. An update time of
                                // 0 adds no label.
                                int interval = TimeUtils.getDayInterval(item.record.getUpdateTime());
                                if (interval == 0) {
                                    sb.append(timeSpanNames[0]);
                                } else if (interval == 1) {
                                    sb.append(timeSpanNames[1]);
                                } else if (interval == 2) {
                                    sb.append(timeSpanNames[2]);
                                } else if (interval == 3) {
                                    sb.append(timeSpanNames[3]);
                                } else if (interval == 4) {
                                    sb.append(timeSpanNames[4]);
                                } else if (interval == 5) {
                                    sb.append(timeSpanNames[5]);
                                } else if (interval == 6) {
                                    sb.append(timeSpanNames[6]);
                                } else if (interval < 30) {
                                    sb.append(timeSpanNames[7]);
                                } else if (interval < 60) {
                                    sb.append(timeSpanNames[8]);
                                } else if (interval < 90) {
                                    sb.append(timeSpanNames[9]);
                                } else if (interval < 180) {
                                    sb.append(timeSpanNames[10]);
                                } else if (interval < 365) {
                                    sb.append(timeSpanNames[11]);
                                } else {
                                    sb.append(timeSpanNames[12]);
                                }
                            }
                            sb.append(" ");
                            sb.append(context.getString(R.string.newest_chapter_tag));
                            if (TextUtils.isEmpty(item.meta.getLatestChapterName())) {
                                sb.append(item.meta.getLatestChapterInfo());
                            } else {
                                sb.append(item.meta.getLatestChapterName());
                            }
                            holder.newestChapterText.setText(sb.toString());
                        }
                    }

                    holder.badgeText.setVisibility(View.GONE);
                    // Badges appear only outside edit mode, for records with updates not muted and
                    // a meta state other than 1. File type 1 shows the fat flag once the progress
                    // index reaches the auto-remove count, e.g. 60 against 50. Other books show 新
                    // when hasUpdate is true, or else the progress index when it is between 1 and
                    // 20: 7 shows 7, while 25 shows nothing.
                    if (!isEditMode() && !item.record.isUpdateMuted() && item.meta.getBookState() != 1) {
                        if (item.record.getFileType() == 1) {
                            int index = item.getProgressIndex();
                            if (index >= ConfigManager.getAutoRemoveChapterNum()) {
                                holder.fatFlag.setVisibility(View.VISIBLE);
                            }
                        } else if (item.record.hasUpdate()) {
                            holder.badgeText.setVisibility(View.VISIBLE);
                            holder.badgeText.setText("新");
                        } else if (item.meta.getBookState() != 1) {
                            int rem = item.getProgressIndex();
                            if (rem > 0 && rem <= 20) {
                                holder.badgeText.setVisibility(View.VISIBLE);
                                holder.badgeText.setText(String.valueOf(rem));
                            }
                        }
                    }

                    LogUtil.debug("bookshelf", item.record.getBookName() + " chn:" + item.meta.getChannel() + " cidx:" + item.record.getChapterIndex() + " status:" + item.record.getStatus() + " size:" + item.record.getSize());

                    // The local flag follows the app-wide controller's isValidRecord for this
                    // record.
                    if (com.zalratec.control.BookshelfController.getInstance().isValidRecord(item.record)) {
                        holder.localFlag.setVisibility(View.VISIBLE);
                    }
                    if (item.record.isSecret()) {
                        holder.secretFlag.setVisibility(View.VISIBLE);
                    }
                    // In edit mode each book row shows a checkbox that reflects whether its id is
                    // in the selection.
                    if (editMode) {
                        holder.checkbox.setVisibility(View.VISIBLE);
                        if (!selection.contains(item.record.getBookId())) {
                            holder.checkbox.setImageResource(R.drawable.ic_checkbox_uncheck_white);
                        } else {
                            holder.checkbox.setImageResource(R.drawable.ic_checkbox_checked);
                        }
                    }
                    break;
            }
            return view;
        }

    }

    /**
     * Lists the open folder's books with the ShelfAdapter row code. Every position is a book, and
     * there are no header rows or add button. The count drops to 0 once dirType returns to main,
     * which empties the grid after closeDir.
     */
    public class DirBookAdapter extends ShelfAdapter {

        @Override
        protected PositionType getPositionTypeAt(int position) {
            return PositionType.POSITION_BOOK;
        }

        @Override
        protected BookshelfItem getBookAt(int position) {
            // Positions index the group at dirIndex directly.
            if (shelfData == null || position < 0 || position >= getCount())
                return null;
            ChapterGroup dir = shelfData.getGroup(dirIndex);
            return dir != null ? dir.getItem(position) : null;
        }

        @Override
        public int getCount() {
            if (dirType == DIR_TYPE_MAIN || shelfData == null) {
                return 0;
            }
            ChapterGroup dir = shelfData.getGroup(dirIndex);
            return dir != null ? dir.getSize() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

    }


    /**
     * 编辑操作的后台任务
     */
    abstract class EditTask extends AsyncTask {

        /**
         * Runs an edit action over the whole selection. The loading dialog is shown first.
         * doInBackground then splits the selected refs into local and shelf lists and hands them
         * to the two hooks off the main thread. Finally onTaskDone runs on the main thread,
         * followed by exitEditMode. Subclasses override only the hooks they need.
         */
        @Override
        protected final void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected final Object doInBackground(Object... params) {
            if (selection != null) {
                // The refs are copied into an array first, and the loop walks that array rather
                // than the map's live values.
                ItemRef[] refs = selection.getEntries().values().toArray(new ItemRef[selection.size()]);
                List<String> shelfBookIds = new ArrayList<String>();
                List<Integer> localBookIds = new ArrayList<Integer>();

                List<BookshelfItem> shelfBookItems = new ArrayList<BookshelfItem>();
                List<BookshelfItem> localBookItems = new ArrayList<BookshelfItem>();
                for (ItemRef ref : refs) {
                    if (ref == null)
                        continue;
                    // Refs that report 3 from getGroupSize go to the local lists with their id
                    // parsed as an int; an id that fails to parse is left out of localBookIds, but
                    // its item still goes into localBookItems.
                    if (ref.getGroupSize() == 3) {
                        try {
                            localBookIds.add(Integer.parseInt(ref.getItemId()));
                        } catch (Exception e) {
                        }
                        localBookItems.add(ref.getItem());
                    } else {
                        shelfBookIds.add(ref.getItemId());
                        shelfBookItems.add(ref.getItem());
                    }
                }

                // Both hooks run in this order on the background thread, so neither may touch
                // views.
                onFilesCollected(shelfBookIds, localBookIds);
                onBooksCollected(shelfBookItems, localBookItems);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // hide keeps the dialog for the next task, and onTaskDone runs before exitEditMode so
            // it still reads the selection it worked on.
            loadingDialog.hide();
            onTaskDone();
            exitEditMode();
        }

        @Override
        protected void onCancelled() {
            // A task cancelled by a newer action or by release hides the dialog and leaves edit
            // mode without running onTaskDone; hook work already done in the background stays
            // done.
            loadingDialog.hide();
            exitEditMode();
        }

        /**
         * The default hooks do nothing.
         */
        protected void onFilesCollected(List<String> shelfBookIds, List<Integer> localBookIds) {

        }

        protected void onBooksCollected(List<BookshelfItem> shelfBookItems, List<BookshelfItem> localBookItems) {

        }

        protected abstract void onTaskDone();
    }

    /**
     * Called from enterEditMode and exitEditMode. An exit is reported even when edit mode was not
     * active, because exitEditMode does not check it.
     */
    public interface EditListener {
        void onEditEntered();

        void onEditExited();
    }
}
