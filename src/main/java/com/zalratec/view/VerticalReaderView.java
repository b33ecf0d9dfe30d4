/*
 * Shows one paginated chapter as a vertically scrolling list of text lines, as a ReadView.
 * TextLineAdapter maps each list row to a PageLayouter.Line, cuts the chapter content by that
 * line's offsets and styles it from ReadSettings. When scrolling stops, the visible rows are
 * turned back into a section index through setCurPage, which clamps it, updates the page label and
 * notifies the page listener. Pulling down or up on the list hands previous or next loading to the
 * page controller after 100 ms. relayout and resetAnimation paginate again and use remapPage to
 * keep the reading position in proportion, and cancelTurn reapplies colours and rebinds every row.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListView;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.GlobalConfig;
import unnamed.LogUtil;
import unnamed.PageLayouter;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;

public class VerticalReaderView extends FrameLayout implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ReadView {
    private static final String TAG = VerticalReaderView.class.getSimpleName();
    private PullToRefreshListView listView;
    private TextLineAdapter pageAdapter;
    private View layoutBase;
    protected MenuRequestListener menuListener;
    private BaseReadViewActivity.PageChangedListener pageChangeListener;
    private PageLayouter.Page currentChapter;

    private int currentPage;
    protected PageTurnListener pageController;

    private TextView chapterNameView;
    private TextView pageNumView;
    private int chapterCount;
    private TextView transModeView;

    /**
     * Both runnables end the pull indicator first and then ask the controller for the adjacent
     * page; the refresh listener posts them with a 100 ms delay.
     */
    private Runnable loadNextRunnable = new Runnable() {
        @Override
        public void run() {
            listView.onRefreshComplete();
            if (pageController != null) {
                pageController.onNextPage();
            }
        }
    };

    private Runnable loadPrevRunnable = new Runnable() {
        @Override
        public void run() {
            listView.onRefreshComplete();
            if (pageController != null) {
                pageController.onPrePage();
            }
        }
    };

    public VerticalReaderView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Takes over from another ReadView: it copies that view's chapter and chapter count, jumps to
     * its current page, and then refreshes the old view.
     */
    public VerticalReaderView(Context context, ReadView readView) {
        super(context);
        initViews();
        openChapter(readView.getCurChapter(), readView.getTotalChapterNum());
        performAction(readView.getCurPageIdx(), PageAction.JUMP_PAGE);
        readView.refreshPage();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_vertical_reader_view, this, true);
        layoutBase = findViewById(R.id.layout_base);
        listView = (PullToRefreshListView) findViewById(R.id.lv_vertical_novel);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                postDelayed(loadPrevRunnable, 100);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                postDelayed(loadNextRunnable, 100);
            }
        });
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        pageAdapter = new TextLineAdapter();
        listView.setAdapter(pageAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        this.setOnClickListener(this);

        chapterNameView = (TextView) findViewById(R.id.tv_vertical_chapter_name);
        pageNumView = (TextView) findViewById(R.id.tv_vertical_novel_page);
        transModeView = (TextView) findViewById(R.id.tv_vertical_trans_mode);

        // The base layout, the pull wrapper and the inner ListView each get the background colour,
        // so no layer shows a different colour behind the rows.
        layoutBase.setBackgroundColor(getCurColorMode().BgColor);
        listView.setBackgroundColor(getCurColorMode().BgColor);
        (listView.getRefreshableView()).setBackgroundColor(getCurColorMode().BgColor);
    }

    @Override
    public void openChapter(PageLayouter.Page chapter, int total) {
        if (chapter != null) {
            currentChapter = chapter;
            chapterCount = total;
            chapterNameView.setText(currentChapter.title);
            cancelTurn();
        }
    }

    @Override
    public void performAction(int index, PageAction action) {
        if (currentChapter != null) {
            setCurPage(index);
            // The selection is the first line of the section (firstLine), used as a list position. It only
            // moves when the clamped page is inside the chapter.
            if (currentPage >= 0 && currentPage < currentChapter.getSectionCount()) {
                listView.setSelection(currentChapter.getSection(currentPage).firstLine);
            }
        }
    }

    @Override
    public boolean isPageTurning() {
        return false;
    }

    @Override
    public boolean isChapterLoaded() {
        return false;
    }

    @Override
    public int getCurPageIdx() {
        return currentPage;
    }

    @Override
    public PageLayouter.Page getCurChapter() {
        return currentChapter;
    }

    @Override
    public int getTotalPageNum() {
        return currentChapter.getSectionCount();
    }

    @Override
    public int getTotalChapterNum() {
        return chapterCount;
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangedListener listener) {
        pageChangeListener = listener;
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener listener) {
        this.menuListener = listener;
    }

    @Override
    public void refreshPage() {

    }

    @Override
    public void cancelTurn() {
        ReadSettings.ReadMode mode = getCurColorMode();
        chapterNameView.setTextColor(mode.HAndfColor);
        pageNumView.setTextColor(mode.HAndfColor);
        transModeView.setTextColor(mode.HAndfColor);
        if (ReadSettings.getInstance().isSpeaking()) {
            transModeView.setVisibility(VISIBLE);
        } else {
            transModeView.setVisibility(GONE);
        }
        layoutBase.setBackgroundColor(mode.BgColor);
        listView.setBackgroundColor(getCurColorMode().BgColor);
        (listView.getRefreshableView()).setBackgroundColor(getCurColorMode().BgColor);
        pageAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshLayout() {

    }

    @Override
    public void resetAnimation() {
        if (currentChapter == null || currentChapter == null) {
            return;
        }
        int prePageCount = currentChapter.getSectionCount();
        currentChapter = PageLayouter.getInstance(getContext()).paginate(currentChapter);
        currentPage = remapPage(currentPage, prePageCount, currentChapter.getSectionCount());
        this.performAction(currentPage, currentChapter.getSectionCount() > prePageCount ? PageAction.NEXT_PAGE : PageAction.PRE_PAGE);
        this.cancelTurn();
    }

    @Override
    public void setPageController(PageTurnListener listener) {
        this.pageController = listener;
    }

    @Override
    protected void onSizeChanged(int tW, int tH, int oW, int oH) {
        LogUtil.debug(TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", tW, tH, oW, oH));
        Point size = ScreenUtils.getReadViewSize(getContext());
        int width = size.x;
        int height = size.y;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(width, height);
        }
        params.height = height;
        params.width = width;
        this.setLayoutParams(params);
        cancelTurn();
    }


    @Override
    public void relayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        if (params != null) {
            Point size = ScreenUtils.getReadViewSize(getContext());
            int width = size.x;
            int height = size.y;
            params.height = height;
            params.width = width;
            this.setLayoutParams(params);
            if (currentChapter != null) {
                int prePageCount = currentChapter.getSectionCount();
                currentChapter = PageLayouter.getInstance(getContext()).paginateWithSize(currentChapter, width, height);
                currentPage = remapPage(currentPage, prePageCount, currentChapter.getSectionCount());
                this.performAction(currentPage, currentChapter.getSectionCount() > prePageCount ? PageAction.NEXT_PAGE : PageAction.PRE_PAGE);
                this.cancelTurn();
            }
        }
    }

    /**
     * The night theme overrides the selected read mode.
     */
    private ReadSettings.ReadMode getCurColorMode() {
        if (ReadSettings.getInstance().isNightTheme()) {
            return ReadSettings.ReadMode.NIGHT;
        }
        return ReadSettings.getInstance().getReadMode();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (menuListener != null) {
            menuListener.onClick(MenuRequestListener.MenuAction.Menu);
        }
    }

    @Override
    public void onClick(View v) {
        if (menuListener == null) return;
        if (v.getId() == R.id.source_change) {
            menuListener.onClick(MenuRequestListener.MenuAction.CHANGE_SOURCE);
        } else {
            menuListener.onClick(MenuRequestListener.MenuAction.Menu);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return;
        if (view.getFirstVisiblePosition() == 0) {
            setCurPage(0);
        } else {
            PageLayouter.Line line = pageAdapter.getLine(view.getLastVisiblePosition());
            setCurPage(line.section.index);
        }

    }

    /**
     * Clamps into the section range: with 7 sections, 9 becomes 6 and -2 becomes 0. The listener
     * fires only on a real change, and the label is always rewritten 1-based, for example "7/7".
     * With zero sections the clamp gives -1, so currentPage is left unchanged.
     */
    private void setCurPage(int page) {
        if (currentChapter != null) {
            if (page < 0) {
                page = 0;
            } else if (page >= currentChapter.getSectionCount()) {
                page = currentChapter.getSectionCount() - 1;
            }
            if (page >= 0 && page != currentPage) {
                LogUtil.debug(TAG, "go to page:" + currentPage);
                currentPage = page;
                if (pageChangeListener != null) {
                    pageChangeListener.onPageProgress(currentChapter.pageIndex, currentPage);
                }
            }
            pageNumView.setText(TaskUtils.format("%d/%d", currentPage + 1, currentChapter.getSectionCount()));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    /**
     * Keeps the position as a proportion: shrinking the count rounds down and growing it rounds
     * up. For example, 10 to 5 pages at page 3 gives 1.5, which becomes 1; 4 to 7 pages at page 2
     * gives 3.5, which becomes 4.
     */
    private int remapPage(int oldPage, int oldTotal, int newTotal) {
        if (oldTotal == newTotal) {
            return oldPage;
        }
        float f = newTotal * (float) oldPage / oldTotal;
        if (oldTotal > newTotal) {
            return (int) f;
        } else {
            return (int) Math.ceil(f);
        }
    }


    /**
     * Reads currentChapter on every call instead of keeping its own copy, so reassigning that
     * field changes the data; notifyDataSetChanged (called from cancelTurn) must follow.
     */
    public class TextLineAdapter extends BaseAdapter {


        @Override
        public Object getItem(int position) {
            return getLine(position);
        }

        @Override
        public int getCount() {
            return currentChapter == null ? 0 : currentChapter.lines.length;
        }

        public PageLayouter.Line getLine(int position) {
            // Positions at or beyond the count map to the last line, so an index from a trailing
            // row still resolves to a real line.
            return currentChapter.lines[position >= getCount() ? getCount() - 1 : position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An out-of-range position gets no row view.
            if (position >= getCount() || position < 0) {
                return null;
            }
            PageLayouter.Line line = getLine(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_vertical_reader_view, parent, false);
            }
            TextView textLineView = (TextView) convertView.findViewById(R.id.text_view_line);
            ImageView sourceChange = (ImageView) convertView.findViewById(R.id.source_change);
            // Recycled rows keep their previous params, so height and margins are reset here
            // before the line type sets its own values.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textLineView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            }
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.topMargin = 0;
            params.bottomMargin = 0;
            textLineView.setTextColor(getCurColorMode().TextColor);
            convertView.setBackgroundColor(getCurColorMode().BgColor);
            textLineView.setBackgroundColor(getCurColorMode().BgColor);
            textLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ReadSettings.getInstance().getFontSizePx());
            textLineView.setLineSpacing(ReadSettings.getInstance().getSpacingAdd(), ReadSettings.getInstance().getSpacingMulti());
            // Defaults for every line type. The switch below may override the top margin and
            // text, and may show the source-change icon.
            params.topMargin = ReadSettings.getInstance().getParagraphSpacing();
            textLineView.setText(currentChapter.content.subSequence(line.startOffset, line.endOffset));
            sourceChange.setVisibility(GONE);
            sourceChange.setOnClickListener(null);
            switch (line.lineType) {
                // Only the first row gets the chapter-title top margin, and it gets the
                // source-change icon only when GlobalConfig.statEnabled is set.
                case TITLE_LINE: {
                    textLineView.setText(currentChapter.content.subSequence(line.startOffset, line.endOffset));
                    if (position == 0) {
                        params.topMargin = PageLayouter.CHAPTER_TITLE_TOP;
                        if (!GlobalConfig.statEnabled) {
                            sourceChange.setVisibility(GONE);
                            sourceChange.setOnClickListener(null);
                        } else {
                            sourceChange.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.content_source_change_white : R.drawable.content_source_change);
                            sourceChange.setVisibility(VISIBLE);
                            sourceChange.setOnClickListener(VerticalReaderView.this);
                        }
                    }
                    break;
                }
                // Drawn as a 4 px bar in the text colour, with line.descent - 2 above and below
                // it; a descent of 10 gives 8 px on each side, a 20 px block in all.
                case TITLE_UNDER_LINE: {
                    textLineView.setText("");
                    textLineView.setBackgroundColor(getCurColorMode().TextColor);
                    params.height = 4;
                    params.topMargin = line.descent - 2;
                    params.bottomMargin = line.descent - 2;
                    sourceChange.setVisibility(GONE);
                    sourceChange.setOnClickListener(null);
                    break;
                }
                // A paragraph end keeps the default top margin and adds the paragraph-indent value
                // as its bottom margin.
                case PARAGRAPH_END: {
                    params.bottomMargin = ReadSettings.getInstance().getParagraphIndent();
                    break;
                }

            }
            textLineView.setLayoutParams(params);
            return convertView;
        }
    }

}
