/*
 * Shows a bottom sheet with up to two swipeable tabs, one listing other source sites for a book
 * and one listing the same chapter on other sites, and reports the user's pick through
 * SelectListener. A caller builds it with Options, sets a listener, then calls loadSources.
 * loadSources either reuses the lists already held for the same book and chapter, or fetches them
 * through CachedFetcher, parses the JSON into SourceSite and SourceChapter objects and shows the
 * dialog on the requested tab. Both list adapters read the shared mSources and mChapters fields,
 * so each load calls notifyDataSetChanged on the pages it changed. dismiss passes the pending
 * request to TaskUtils.cancel.
 */
package com.zalratec.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.ReaderApplication;
import com.zalratec.activity.WaitingDialog;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.ThemeManager;
import com.zalratec.widget.TabIndicator;
import com.suku.book.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Analytics;
import unnamed.BaseDialog;
import unnamed.BookModels;
import unnamed.DialogUtils;
import unnamed.LogUtil;
import unnamed.ReadMarkManager;
import unnamed.StringUtils;
import unnamed.SystemUiUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

public class ChangeSourceDialog extends BaseDialog {
    private Context mContext;

    /**
     * Each page holds one list. mSourcePage or mChapterPage stays null when its tab is turned off
     * in Options, and the load code touches a page only for request codes that can be chosen while
     * that tab is on.
     */
    private ResultPage mChapterPage, mSourcePage;
    /**
     * Pages are added with the source page first when it is shown, so showPage(0) opens it. The
     * chapter page is index 0 only when the source tab is off.
     */
    private ArrayList<ResultPage> mPages;
    private WaitingDialog mLoadingDialog = null;

    private LayoutInflater mInflater = null;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private TabIndicator mTabIndicator;

    /**
     * URL-encoded chapter title from the last non-null meta, sent with each fetch.
     */
    private String mEncodedTitle = null;
    private String mBookName = null;
    private String mExtra = null;
    /**
     * Chapter index (meta.cidx) from the last non-null meta. It decides whether chapter results
     * can be reused and is passed back in onChapterSelected.
     */
    private String mChapterIndex = null;
    private String mBookId = null;
    /**
     * Sid of the current source. loadSources sets it, and it changes again when the user confirms
     * another source.
     */
    private String mSourceId = null;

    private ArrayList<SourceChapter> mChapters = null;
    private ArrayList<SourceSite> mSources = null;

    /**
     * Task returned by the last fetch, kept so dismiss can cancel it.
     */
    private AsyncTask mRequest = null;
    private SelectListener mListener = null;
    /**
     * Chapter highlighted in the chapter list. Each successful chapter load resets it to the first
     * entry, and a row tap replaces it.
     */
    private SourceChapter mSelectedChapter = null;

    private boolean mShowChapterTab = false;
    private boolean mShowSourceTab = false;

    private boolean mShowSiteIcon = false;

    private BaseAdapter mChapterAdapter = null;
    private BaseAdapter mSourceAdapter = null;

    /**
     * Defaults show both tabs and no site icon. The constructor copies the flags, so changing an
     * Options object afterwards has no effect on the dialog.
     */
    public static class Options {
        public boolean showChapterTab = true;
        public boolean showSourceTab = true;
        public boolean showSiteIcon = false;
    }

    /**
     * Uses default Options, so both tabs appear.
     */
    public ChangeSourceDialog(Context context) {
        this(context, new Options());
    }

    public ChangeSourceDialog(Context context, Options options) {
        super(context, ThemeManager.getInstance().getThemeResId());

        mContext = context;

        mInflater = LayoutInflater.from(mContext);

        mShowChapterTab = options.showChapterTab;
        mShowSourceTab = options.showSourceTab;
        mShowSiteIcon = options.showSiteIcon;

        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyNavigationBarTheme(mContext);
        SystemUiUtils.applyTheme(this);
        setContentView(R.layout.dialog_change_source);

        mLoadingDialog = new WaitingDialog(context);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mTabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
        // setupPages needs both the pager and the indicator, so it runs only after they are looked
        // up.
        setupPages();

        Window wd = getWindow();
        WindowManager.LayoutParams params = wd.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The height leaves 25dp plus 150px free above the sheet and has a floor of 300px. For
        // example, a 1920px screen at density 3 gives 1920 - 75 - 150 = 1695, while a 480px screen
        // at density 1.5 gives 480 - 37 - 150 = 293, which is raised to 300.
        int height = context.getResources().getDisplayMetrics().heightPixels
                - (int) (25 * context.getResources().getDisplayMetrics().density) - 150;
        height = height >= 300 ? height : 300;
        params.height = height;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Hands the edited params back to the dialog so the full width, height and bottom gravity
        // are applied.
        onWindowAttributesChanged(params);

        wd.setBackgroundDrawable(null);
        wd.setWindowAnimations(R.style.BottomPopupAnimation);
        setCanceledOnTouchOutside(true);
        setSkipWindowType(true);
    }

    /**
     * Builds pages and tab titles in the same order, so tab i always matches page i. The source
     * tab gets a different label depending on whether a chapter tab follows it.
     */
    private void setupPages() {
        mPages = new ArrayList<ResultPage>();

        ArrayList<TabIndicator.TabItem> titles = new ArrayList<TabIndicator.TabItem>();

        // 换源
        if (mShowSourceTab) {
            mSourcePage = new ResultPage(mContext);
            mPages.add(mSourcePage);
            String tabTitle = null;
            if (mShowChapterTab) {
                tabTitle = mContext.getString(R.string.change_list_title);
            } else {
                tabTitle = mContext.getString(R.string.change_source_title);
            }
            TabIndicator.TabItem item = new TabIndicator.TabItem(tabTitle, 0);
            titles.add(item);

            setupSourcePage();
        }

        // 换章节
        if (mShowChapterTab) {
            mChapterPage = new ResultPage(mContext);
            mPages.add(mChapterPage);
            String tabTitle = mContext.getString(R.string.change_chapter_title);
            TabIndicator.TabItem item = new TabIndicator.TabItem(tabTitle, 0);
            titles.add(item);

            setupChapterPage();
        }

        // Pages are created once and kept in mPages. The adapter only attaches and detaches these
        // same objects, so a page keeps its list and message state while it is off screen.
        mPagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return mPages.size();
            }

            // The page view itself is returned as the item key, which is why isViewFromObject
            // compares by identity.
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(mPages.get(position), 0);
                return mPages.get(position);
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(mPages.get(position));
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };

        mViewPager.setAdapter(mPagerAdapter);

        mTabIndicator.setViewPager(mViewPager);
        mTabIndicator.setTitle(titles);

        // The view pager forwards its page change callbacks to the tab indicator
        mViewPager.setOnPageChangeListener(mTabIndicator);
        // Opens on the first tab; showPage can move to another one later.
        mViewPager.setCurrentItem(0);
    }

    /**
     * Binds the chapter list to mChapters. On a tap it stores the chosen chapter, reports it to
     * the listener and closes.
     */
    private void setupChapterPage() {
        mChapterAdapter = new BaseAdapter() {
            class ChapterHolder {
                TextView leftText;
                TextView rightText;
            }

            public SourceChapter getChapter(int position) {
                return (SourceChapter) mChapters.get(position);
            }

            @Override
            public Object getItem(int position) {
                return getChapter(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                // A null list reads as empty. onError and the short-result paths rely on this when
                // they reset mChapters to null.
                return mChapters == null ? 0 : mChapters.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SourceChapter chapter = getChapter(position);
                ChapterHolder holder = null;
                View view = convertView;
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_item_changesource_chapter, parent, false);
                    holder = new ChapterHolder();
                    holder.leftText = (TextView) view.findViewById(R.id.textview_left);
                    holder.rightText = (TextView) view.findViewById(R.id.textview_right);
                    view.setTag(holder);
                } else {
                    holder = (ChapterHolder) view.getTag();
                }

                holder.leftText.setText(chapter.site);
                holder.rightText.setText(chapter.title);

                // Highlights the row whose cid matches mSelectedChapter. Every load that leaves
                // mChapters as a list also sets mSelectedChapter, so it is set whenever rows
                // exist.
                if (mSelectedChapter.getCid().equals(chapter.getCid())) {
                    holder.leftText.setTextColor(mContext.getResources().getColor(R.color.orange));
                    holder.rightText.setTextColor(mContext.getResources().getColor(R.color.orange));
                } else {
                    holder.leftText.setTextColor(mContext.getResources().getColor(R.color.text_brown));
                    holder.rightText.setTextColor(mContext.getResources().getColor(R.color.text_brown));
                }

                // The icon appears only when mShowSiteIcon is on and ReadMarkManager lists the
                // chapter url's host. Below API 17 the relative drawable call is skipped, so no
                // icon is drawn.
                if (mShowSiteIcon && ReadMarkManager.getInstance().isHostInList(chapter.url)) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        holder.rightText
                                .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_shuidi_blue, 0);
                    }
                } else {
                    // Clearing is needed because rows are recycled, and a reused view may still
                    // carry the icon from another chapter.
                    holder.rightText.setCompoundDrawables(null, null, null, null);
                }

                // getItemId also returns the position, so the id seen by the click handler equals
                // the row position.
                view.setId(position);
                return view;
            }

        };
        mChapterPage.setAdapter(mChapterAdapter);

        mChapterPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores ids outside the current list.
                if (id < mChapters.size() && id >= 0) {
                    mSelectedChapter = (SourceChapter) mChapters.get((int) id);
                    if (mListener != null) {
                        Analytics.trackEvent(getContext(), "huanyuan001");
                        // The listener receives mChapterIndex, the index from the last loadSources
                        // meta, together with the tapped chapter object.
                        mListener.onChapterSelected(mChapterIndex, mSelectedChapter);
                    }
                    // The dialog closes after a valid tap even when no listener is set.
                    dismiss();
                }
            }
        });
    }

    /**
     * Binds the source list to mSources. Picking a site other than the current one asks for
     * confirmation before it is reported.
     */
    private void setupSourcePage() {
        mSourceAdapter = new BaseAdapter() {
            class SourceHolder {
                TextView titleView;
                TextView siteView;
                TextView infoView;
            }

            public SourceSite getSource(int position) {
                return (SourceSite) mSources.get(position);
            }

            @Override
            public Object getItem(int position) {
                return getSource(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return mSources == null ? 0 : mSources.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SourceSite source = getSource(position);
                SourceHolder holder = null;
                View view = convertView;
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_item_changesource_list, parent, false);
                    holder = new SourceHolder();
                    holder.titleView = (TextView) view.findViewById(R.id.textview_title);
                    holder.siteView = (TextView) view.findViewById(R.id.textview_site);
                    holder.infoView = (TextView) view.findViewById(R.id.textview_info);
                    view.setTag(holder);
                } else {
                    holder = (SourceHolder) view.getTag();
                }

                holder.siteView.setText(source.getSiteName());
                // book_source_title is a format string that takes the last chapter title.
                // book_source_info takes the chapter count and the formatted update time.
                holder.titleView.setText(mContext.getString(R.string.book_source_title, source.getLastChapterTitle()));
                holder.infoView.setText(mContext.getString(R.string.book_source_info, source.getChapterCount(),
                        source.formatUpdateTime(mContext)));

                // The current source is highlighted; mSourceId is the site name passed to
                // loadSources and may be null, in which case no row is highlighted.
                if (mSourceId != null && mSourceId.equals(source.getSid())) {
                    holder.titleView.setTextColor(mContext.getResources().getColor(R.color.orange));
                    holder.siteView.setTextColor(mContext.getResources().getColor(R.color.orange));
                    holder.infoView.setTextColor(mContext.getResources().getColor(R.color.orange));
                } else {
                    holder.titleView.setTextColor(mContext.getResources().getColor(R.color.text_brown));
                    holder.siteView.setTextColor(mContext.getResources().getColor(R.color.gray));
                    holder.infoView.setTextColor(mContext.getResources().getColor(R.color.gray));
                }

                // Same icon rule as the chapter list, but keyed on the source's site through
                // isDomainInList instead of a chapter url's host.
                if (mShowSiteIcon && ReadMarkManager.getInstance().isDomainInList(source.site)) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        holder.siteView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_shuidi_blue,
                                0);
                    }
                } else {
                    holder.siteView.setCompoundDrawables(null, null, null, null);
                }

                view.setId(position);
                return view;
            }

        };
        mSourcePage.setAdapter(mSourceAdapter);

        mSourcePage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                if (id < mSources.size() && id >= 0) {
                    // Tapping the current source does nothing. Any other source, or any source
                    // when none is current, opens the confirmation first.
                    if (mSourceId == null || !mSourceId.equals(mSources.get((int) id).getSid())) {
                        // The choice takes effect inside this click listener: mSourceId, the
                        // listener call and the close happen there.
                        showNotice(R.string.change_source_notice, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mSourceId = mSources.get((int) id).getSid();
                                if (mListener != null) {
                                    Analytics.trackEvent(getContext(), "huanyuan002");
                                    mListener.onSourceSelected(mSources.get((int) id));
                                }
                                dismiss();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Same effect as setOnSelectListener; whichever is called last sets the listener.
     */
    public void setSelectListener(SelectListener listener) {
        mListener = listener;
    }

    /**
     * Loads with an addition value of 0.
     */
    public void loadSources(String bookName, String siteName, BookModels.ChapterMeta meta, final int page) {
        loadSources(bookName, siteName, meta, page, 0);
    }

    /**
     * Returns without showing anything when bookName is null. page picks the tab to show after
     * loading; a negative value keeps the current tab.
     */
    public void loadSources(String bookName, String siteName, BookModels.ChapterMeta meta, final int page,
            int addition) {
        SystemUiUtils.applyTheme(this);
        if (bookName == null) {
            return;
        }

        // 9 loads chapters and sources, 7 only chapters, 8 only sources, 0 reuses the loaded lists
        final int request;
        // Chapter results are reusable only for the same non-blank book, a non-null meta whose
        // cidx matches the stored index, and an already loaded chapter list. Source results only
        // need the same book and a loaded source list.
        boolean cidEnabled = !StringUtils.isBlank(mBookName) && mBookName.equals(bookName) && meta != null
                && !StringUtils.isBlank(mChapterIndex) && mChapterIndex.equals(meta.cidx) && mChapters != null;
        boolean sidEnabled = !StringUtils.isBlank(mBookName) && mBookName.equals(bookName) && mSources != null;

        // Example: the first call with both tabs gives 9. A later call for the same book with a
        // new cidx keeps sidEnabled true, so it gives 7. The same book and chapter with both lists
        // loaded gives 0.
        if (!cidEnabled && !sidEnabled && mShowChapterTab && mShowSourceTab) {
            request = 9;
        } else if (!cidEnabled && mShowChapterTab) {
            request = 7;
        } else if (!sidEnabled && mShowSourceTab) {
            request = 8;
        } else {
            request = 0;
        }
        // The stored book, site and chapter index are updated only after the flags are computed,
        // because the flags compare against the previous call's values.
        mBookName = bookName;
        mSourceId = siteName;

        // When meta is null, the chapter index, book id and encoded title from the previous call
        // stay in place and go into the url.
        if (meta != null) {
            mChapterIndex = meta.cidx;
            mBookId = meta.id;
            mExtra = "";
            // The title is reset before encoding, so a failed encode leaves the empty value set
            // here rather than the previous book's title.
            mEncodedTitle = "";
            try {
                mEncodedTitle = URLEncoder.encode(meta.title, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.logException("SourceListDialog", e);
            }
        }

        // With nothing to fetch, the dialog reappears with its existing lists on the tab it was
        // last on. page is not applied on this path.
        if (request == 0) {
            show();
            return;
        }

        // The request code, book name, encoded title, chapter index, book id, extra and addition
        // go to AppConfig.formatUrl under the CHANGE_SOURCE_URL key to build the request url.
        final String url = AppConfig.getInstance().formatUrl("CHANGE_SOURCE_URL", request, mBookName, mEncodedTitle,
                mChapterIndex, mBookId, mExtra, addition);

        // parseResponse turns the body into a two-slot array, with chapters in slot 0 and sources
        // in slot 1. onSuccess and onError then update only the pages that belong to this request
        // code.
        CachedFetcher.Callback<ArrayList[]> callback = new CachedFetcher.Callback<ArrayList[]>() {

            @Override
            public ArrayList[] parseResponse(String response) {
                return parseLists(response);
            }

            @Override
            public void onError(String error) {
                mLoadingDialog.hide();

                // On failure, each list this request was meant to fill is cleared and replaced by
                // a message. The network text is shown when the error is exactly neterr; otherwise
                // the no-more-results text appears, which is also what the null error passed from
                // onSuccess produces.
                if (request == 7 || request == 9) {
                    mChapters = null;
                    mChapterAdapter.notifyDataSetChanged();
                    if (!StringUtils.isBlank(error) && error.equals("neterr")) {
                        mChapterPage.showMessage(getContext().getResources().getString(
                                R.string.network_error_and_refresh));
                    } else {
                        mChapterPage
                                .showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                    }
                }
                if (request == 8 || request == 9) {
                    mSources = null;
                    mSourceAdapter.notifyDataSetChanged();

                    if (!StringUtils.isBlank(error) && error.equals("neterr")) {
                        mSourcePage.showMessage(getContext().getResources().getString(
                                R.string.network_error_and_refresh));
                    } else {
                        mSourcePage.showMessage(getContext().getResources().getString(R.string.change_source_no_more));
                    }
                }

                // The failed url is passed to CachedFetcher.removeCached, and the dialog is still
                // shown on the requested tab so the message is visible.
                CachedFetcher.getInstance().removeCached(url);
                showPage(page);
            }

            @Override
            public void onSuccess(ArrayList[] lists) {
                // A null result from parseLists comes from an error code, a parse failure or too
                // few entries, and is routed to onError(null).
                if (lists != null && lists.length >= 2) {
                    if (request == 7) {
                        mChapters = lists[0];
                        // Taking entry 0 works here because parseLists returns null for request 7
                        // unless the chapter list holds more than one valid entry.
                        mSelectedChapter = mChapters.get(0);
                        mChapterAdapter.notifyDataSetChanged();
                        mChapterPage.showList();
                    } else if (request == 8) {
                        mSources = lists[1];

                        mSourceAdapter.notifyDataSetChanged();
                        mSourcePage.showList();
                    } else if (request == 9) {
                        mChapters = lists[0];
                        // For request 9, parseLists does not enforce a minimum, so each list is
                        // checked here. A list with only one entry is treated the same as no
                        // results.
                        if (mChapters != null && mChapters.size() > 1) {
                            mSelectedChapter = mChapters.get(0);
                            mChapterAdapter.notifyDataSetChanged();
                            mChapterPage.showList();
                        } else {
                            mChapters = null;
                            mChapterAdapter.notifyDataSetChanged();
                            mChapterPage.showMessage(getContext().getResources().getString(
                                    R.string.change_source_no_more));
                        }

                        mSources = lists[1];

                        if (mSources != null && mSources.size() > 1) {
                            mSourceAdapter.notifyDataSetChanged();
                            mSourcePage.showList();
                        } else {
                            mSources = null;
                            mSourceAdapter.notifyDataSetChanged();
                            mSourcePage.showMessage(getContext().getResources().getString(
                                    R.string.change_source_no_more));
                        }
                    }
                } else {
                    onError(null);
                    return;
                }
                // Success hides the loading dialog here. The error path hides it inside onError,
                // and the early return above skips this line.
                mLoadingDialog.hide();
                showPage(page);
            }

            // Returns null for any error code, for a body that fails to parse, or when request 7
            // or 8 finds too few entries. Otherwise it returns both slots, and a slot stays null
            // when its kind was not requested or not found.
            public ArrayList[] parseLists(String response) {
                ArrayList[] lists = new ArrayList[2];
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A missing errno defaults to 1, so only an explicit 0 is accepted.
                    int errno = jsonObj.optInt("errno", 1);
                    if (errno == 0) {
                        if (request == 7 || request == 9) {
                            JSONArray sites = jsonObj.optJSONArray("sites");
                            // A sites array with one element or none leaves slot 0 null. Entries
                            // that fail isValid are dropped, so the kept list can end up shorter
                            // than the array.
                            if (sites != null && sites.length() > 1) {
                                int length = sites.length();
                                ArrayList<SourceChapter> chapters = new ArrayList<SourceChapter>(sites.length());
                                for (int i = 0; i < length; i++) {
                                    JSONObject site = sites.optJSONObject(i);
                                    if (site != null) {
                                        // Unlike the opt calls, getInt throws when sid is missing
                                        // or not numeric, and the catch below then discards the
                                        // whole response.
                                        SourceChapter chapter = new SourceChapter(site.optString("cid"),
                                                site.optString("cidx"), site.optString("site"), site.getInt("sid"),
                                                site.optString("title"), site.optString("url"));
                                        if (chapter.isValid()) {
                                            chapters.add(chapter);
                                        }
                                    }
                                }

                                lists[0] = chapters;
                            }
                        }

                        if (request == 8 || request == 9) {
                            JSONArray sources = jsonObj.optJSONArray("sources");
                            // Same rule for sources: more than one array element is required, and
                            // only entries with a positive chapter count are kept.
                            if (sources != null && sources.length() > 1) {

                                int length = sources.length();
                                ArrayList<SourceSite> pairs = new ArrayList<SourceSite>(sources.length());
                                for (int i = 0; i < length; i++) {
                                    JSONObject sourceSite = sources.optJSONObject(i);
                                    if (sourceSite != null) {
                                        SourceSite pair = new SourceSite(sourceSite.optString("site_name"),
                                                sourceSite.optString("sid"), sourceSite.optString("site"),
                                                sourceSite.optString("last_chapter_title"),
                                                sourceSite.optInt("chapter_count"), sourceSite.optInt("update_time"));
                                        if (pair.isValid()) {
                                            pairs.add(pair);
                                        }
                                    }
                                }

                                lists[1] = pairs;
                            }
                        }

                        // Requests 7 and 8 need more than one valid entry in their own slot.
                        // Request 9 returns the array as it is and leaves the checks to onSuccess.
                        if (request == 7) {
                            if (lists[0] == null || lists[0].size() <= 1) {
                                return null;
                            }
                        } else if (request == 8) {
                            if (lists[1] == null || lists[1].size() <= 1) {
                                return null;
                            }
                        }

                        return lists;
                    }
                } catch (Exception e) {
                    LogUtil.logException("SourceListDialog", e);
                }

                return null;
            }
        };

        // The loading dialog appears before the fetch starts; onSuccess and onError both hide it.
        mLoadingDialog.show();
        mRequest = CachedFetcher.getInstance().fetchAsync(url, callback, 300);
    }

    /**
     * Shows the dialog only while the context is not a finishing Activity. A negative page or a
     * missing pager keeps the current tab.
     */
    public void showPage(int page) {
        if (mContext != null
                && !(mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
            if (page >= 0 && mViewPager != null) {
                mViewPager.setCurrentItem(page);
            }

            super.show();
        }
    }

    /**
     * Row taps and the source confirmation both close through here, so each of those closes also
     * hands the last fetch task to TaskUtils.cancel.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        TaskUtils.cancel(mRequest);
    }

    /**
     * One alternative site for the book, built from an entry of the sources array.
     */
    public static class SourceSite {
        private int chapterCount;
        private String lastChapterTitle;
        private String siteName;
        private String sid;
        private String site;
        private int updateTime;

        public SourceSite() {
        }

        public SourceSite(String siteName, String sid, String site, String lastChapterTitle, int chapterCount,
                int updateTime) {
            this.chapterCount = chapterCount;
            this.lastChapterTitle = lastChapterTitle;
            this.siteName = siteName;
            this.sid = sid;
            this.site = site;
            this.updateTime = updateTime;
        }

        /**
         * Reads the same keys as the constructor arguments used in parseLists. When
         * last_chapter_title is empty, it takes the title from latest instead.
         */
        public void fromJson(JSONObject sourceSite) {
            siteName = sourceSite.optString("site_name");
            sid = sourceSite.optString("sid");
            site = sourceSite.optString("site");
            lastChapterTitle = sourceSite.optString("last_chapter_title");
            if (TextUtils.isEmpty(lastChapterTitle)) {
                lastChapterTitle = sourceSite.optString("latest");
            }
            chapterCount = sourceSite.optInt("chapter_count");
            updateTime = sourceSite.optInt("update_time");
        }

        /**
         * A site with no chapters is rejected, including one whose chapter_count key is missing
         * and so reads as 0.
         */
        public boolean isValid() {
            return chapterCount > 0;
        }

        public int getChapterCount() {
            return chapterCount;
        }

        public String formatUpdateTime(Context context) {
            return TimeUtils.formatTime(updateTime, context);
        }

        /**
         * A blank site name is shown as the best_source string, read through the application
         * context.
         */
        public String getSiteName() {
            if (StringUtils.isBlank(siteName)) {
                return ReaderApplication.getAppContext().getResources().getString(R.string.best_source);
            } else
                return siteName;
        }

        public String getLastChapterTitle() {
            return lastChapterTitle;
        }

        public String getSite() {
            return site;
        }

        public String getSid() {
            return sid;
        }
    }

    /**
     * The same chapter as found on one site, built from an entry of the sites array.
     */
    public static class SourceChapter {
        private String cid;
        private String cidx;
        private String site;
        private String title;
        private String url;
        private int sid;

        public SourceChapter(String cid, String cidx, String site, int sid, String title, String url) {
            this.cid = cid;
            this.cidx = cidx;
            this.url = url;
            this.site = site;
            this.sid = sid;
            this.title = title;
        }

        private boolean isNotEmpty(String objStr) {
            return (objStr != null && objStr.length() != 0);
        }

        /**
         * Every text field must be non-empty and sid must be positive. optString yields an empty
         * string for a missing key, so any missing text key rejects the entry.
         */
        public boolean isValid() {
            return isNotEmpty(cid) && isNotEmpty(cidx) && isNotEmpty(url) && isNotEmpty(site) && sid > 0
                    && isNotEmpty(title);
        }

        public String getCid() {
            return cid;
        }

        public String getUrl() {
            return url;
        }

        public int getSid() {
            return sid;
        }

        /**
         * Debug text; sid is left out.
         */
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("mCid:" + cid);
            buffer.append(",mCidx:" + cidx);
            buffer.append(",mUrl:" + url);
            buffer.append(",mSite:" + site);
            buffer.append(",mTitle:" + title);
            return buffer.toString();
        }
    }

    /**
     * Called after a pick, just before the dialog closes.
     */
    public interface SelectListener {
        public void onChapterSelected(String cidx, SourceChapter source);

        public void onSourceSelected(SourceSite source);
    }

    /**
     * Stacks a list and a centered message in one frame. After showList or showMessage, exactly
     * one of them is visible; at creation the list shows and the message is hidden.
     */
    class ResultPage extends FrameLayout {
        TextView emptyText;
        ListView listView;

        public ResultPage(Context context) {
            super(context);
            listView = new ListView(context);
            listView.setDivider(null);
            emptyText = new TextView(context);
            emptyText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setVisibility(View.GONE);
            emptyText.setTextColor(getResources().getColor(R.color.text_brown));
            addView(listView);
            addView(emptyText);
        }

        public void showMessage(String message) {
            emptyText.setText(message);
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }

        public void showList() {
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        public void setAdapter(ListAdapter adapter) {
            listView.setAdapter(adapter);
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            listView.setOnItemClickListener(listener);
        }
    }

    /**
     * Same effect as setSelectListener.
     */
    public void setOnSelectListener(SelectListener listener) {
        mListener = listener;
    }

    /**
     * Opens a DialogUtils confirmation with the given message. The source list passes the code
     * that applies the new source as onClickListener.
     */
    void showNotice(int noticeId, View.OnClickListener onClickListener) {
        DialogUtils.showConfirm(getContext(), noticeId, onClickListener, true);
    }
}
