/*
 * Shows book search results in a list: an optional header row for a bookshelf match, followed by
 * the pages of search hits. A parent search screen drives it through setQuery, which clears all
 * state, then appendResults, advanceOffset, getOffset and hasMore to page through results, and
 * notifyDataChanged to redraw. All of these share one SearchState, which is created lazily so the
 * setters work before the view exists. ResultAdapter reads that state on every bind. A tap on a
 * row opens the book intro page for either the header's BookMeta or a result's BookInfo.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.control.BookshelfController;
import com.zalratec.widget.UpdateListView;
import com.suku.book.R;
import com.utils.ImageLoader2;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.BookMeta;
import unnamed.BookModels;
import unnamed.ImageOptions;

public class SearchResultListViewFragment extends Fragment {

    private LayoutInflater inflater;
    private UpdateListView listView;
    private Activity activity;
    /**
     * Holds the query, paging counters and results. It is replaced only when null, so it outlives
     * a rebuilt view.
     */
    private SearchState state;
    private SearchResultFragment searchFragment;

    /**
     * Kept until bindListeners runs, so a listener set before onCreateView is still attached to
     * the list.
     */
    private UpdateListView.OnRefreshListener refreshListener;


    public SearchResultListViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView;

        activity = getActivity();
        // Assumes the parent fragment is a SearchResultFragment; the cast fails for any other
        // parent.
        searchFragment = (SearchResultFragment) getParentFragment();

        if (state == null) {
            state = new SearchState();
        }

        rootView = inflater.inflate(R.layout.fragment_search_result_listview, container, false);
        listView = (UpdateListView) rootView.findViewById(R.id.listView_book);

        // The adapter reads state on every call, which is why state must already exist at this
        // point.
        listView.setAdapter(new ResultAdapter());

        bindListeners();

        return rootView;
    }

    private void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj;
                BookModels.BookInfo bookInfo;
                BookMeta bookMeta;

                // The row object is a BookMeta for the header row and a BookInfo for ordinary rows
                // (see ResultAdapter.getItem). Rows without an id do nothing.
                obj = parent.getItemAtPosition(position);

                if (obj instanceof BookMeta) {
                    bookMeta =  (BookMeta) obj;
                    if (bookMeta.getId() != null) {
                        BookIntroPage.start(activity, bookMeta.getId(), "search");
                    }
                } else if (obj instanceof BookModels.BookInfo) {
                    bookInfo = (BookModels.BookInfo) obj;
                    if (bookInfo.id != null) {
                        BookIntroPage.start(activity, bookInfo.id, "search");
                    }
                }
            }
        });

        // Only a listener stored before the view is built gets attached here; a later
        // setRefreshListener call alone does not reach an existing list.
        if (refreshListener != null) {
            listView.setOnRefreshListener(refreshListener);
        }

        if (searchFragment instanceof View.OnTouchListener) {
            listView.setOnTouchListener((View.OnTouchListener) activity);
        }
    }

    /**
     * Unwraps the adapter the list view reports to reach the ResultAdapter set in onCreateView,
     * then makes it rebind from the current state. Does nothing before the view exists.
     */
    public void notifyDataChanged() {
        if (listView != null) {
            ((ResultAdapter) listView.getWrappedAdapter()).notifyDataSetChanged();
        }
    }

    public void setRefreshListener(UpdateListView.OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Requires onCreateView to have run, since listView is null until then.
     */
    public void refresh() {
        listView.hideMoreView();
    }

    /**
     * Sets the optional header row, which the adapter shows first whenever headResult is non-null.
     * showMore controls the header's link to the full bookshelf results. Takes effect on the next
     * notifyDataChanged.
     */
    public void setHeadResult(BookshelfController.BookshelfItem headResult, boolean showMore) {

        if (state == null) {
            state = new SearchState();
        }

        state.headResult = headResult;
        state.showMore = showMore;
    }

    /**
     * Adds one page of results. A null list or a total of zero leaves the state unchanged.
     */
    public void appendResults(List<BookModels.BookInfo> items, int total) {

        if (state == null) {
            state = new SearchState();
        }

        state.append2(items, total);
    }

    public boolean hasMore() {
        if (state == null) {
            state = new SearchState();
        }
        return state.canLoadMore();
    }

    public int getOffset() {
        if (state == null) {
            state = new SearchState();
        }
        return state.offset;
    }

    /**
     * Moves the request offset forward by one page of 10, the same page size append2 counts for
     * each appended page.
     */
    public void advanceOffset() {
        if (state == null) {
            state = new SearchState();
        }
        state.offset += 10;
    }

    /**
     * Starts a new search: reset clears results, counters and header, so the next appendResults
     * begins a fresh list.
     */
    public void setQuery(String query) {

        if (state == null) {
            state = new SearchState();
        }

        state.reset(query);
    }

    public String getQuery() {

        if (state == null) {
            state = new SearchState();
        }

        return state.query;
    }

    /**
     * Paging and result state for one query. offset is the position to request next, loadedCount
     * counts appended pages times 10, and total is the server count from the last non-empty page.
     */
    private class SearchState {

        public List<BookModels.BookInfo> items = null;
        public int total = 0;
        public int offset = 0;
        public int loadedCount = 0;
        public String query = null;
        public BookshelfController.BookshelfItem headResult;
        public boolean showMore;

        void reset(String query) {
            items = null;
            total = 0;
            offset = 0;
            loadedCount = 0;
            this.query = query;
            headResult = null;
            showMore = false;
        }

        /**
         * Pages with a zero total are dropped before total is overwritten, so an empty page keeps
         * the earlier count. The list is created on the first page with room for 100, the cap that
         * canLoadMore enforces.
         */
        void append2(List<BookModels.BookInfo> result, int total) {

            if (result == null || total == 0) {
                return;
            }

            this.total = total;

            if (items == null) {
                items = new ArrayList<BookModels.BookInfo>(100);
            }

            items.addAll(result);

            loadedCount += 10;
        }

        /**
         * Reports whether another page may be fetched. With loadedCount 0 only the cap of 100
         * applies, so a fresh state returns true. Example: total 25 gives loadedCount 10, 20 and
         * 30 after three pages, and 30 >= 25 stops paging. With total 500, paging stops at
         * loadedCount 100, after ten pages.
         */
        boolean canLoadMore() {
            if (loadedCount != 0 && loadedCount >= total) {
                return false;
            }

            if (loadedCount >= 100) {
                return false;
            }

            return true;
        }
    }

    /**
     * Puts the header, when present, at position 0 and state.items after it, so item indexes shift
     * by one while a header exists.
     */
    public class ResultAdapter extends BaseAdapter {

        public boolean hasHeader() {
            return state != null && state.headResult != null;
        }

        @Override
        public int getCount() {
            // Example: a header plus 12 items gives 13; no header and no items gives 0.
            int count = hasHeader() ? 1 : 0;
            return state.items != null ? count + state.items.size() : count;
        }

        @Override
        public Object getItem(int i) {

            // Out-of-range positions yield null instead of throwing.
            if (i < 0 || i >= getCount()) {
                return null;
            }

            if (!hasHeader()) {
                return state.items.get(i);
            } else {
                if (i == 0) {
                    // Returns a BookMeta rather than a BookInfo, so callers must check the type,
                    // as the item click listener does.
                    return state.headResult.meta;
                }
                return state.items.get(i - 1);
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Two view types keep header rows and book rows in separate recycling pools, so getView is
         * never handed a header view to reuse as a book row, or the reverse. Type 1 is the header.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (hasHeader() && position == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            BookViewHolder holder;
            BookModels.BookInfo item;

            // The header has its own layout and binding, built in buildHeadView.
            if (hasHeader() && i == 0) {
                return buildHeadView(view, viewGroup);
            }

            item = (BookModels.BookInfo) getItem(i);

            // On first use, inflates a row and caches its child views in a holder; recycled views
            // reuse the holder stored in their tag.
            if (view == null) {
                view = inflater.inflate(R.layout.listview_item_book, viewGroup, false);
                holder = new BookViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.textView_bookname);
                holder.infoView = (TextView) view.findViewById(R.id.textView_info);
                holder.chapterView = (TextView) view.findViewById(R.id.textView_chapter);
                holder.coverView = (ImageView) view.findViewById(R.id.imageView_book_cover);
                view.setTag(holder);
            } else {
                holder = (BookViewHolder) view.getTag();
            }

            if (item != null) {
                holder.nameView.setText(item.name);
                holder.infoView.setText(item.author + "/" + item.classify);
                // Unfinished books (status 0) show the unfinished label with the newest-chapter
                // label. Others show the finished label with the chapter-count label. Both labels
                // are formatted with chn.
                holder.chapterView.setText(getString(item.status == 0 ? R.string.book_status_not_finished : R.string.book_status_finished)
                        + " " + getString(item.status == 0 ? R.string.chapter_list_new_label : R.string.chapter_list_count_label, item.chn));
                ImageLoader2.getInstance().display(item.cover, holder.coverView, ImageOptions.defaultOptions);
            }

            return view;
        }

        private View buildHeadView(View view, ViewGroup group) {
            HeadViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.listview_item_search_head_view, group, false);
                holder = new HeadViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.textView_bookname);
                holder.infoView = (TextView) view.findViewById(R.id.textView_info);
                holder.chapterView = (TextView) view.findViewById(R.id.textView_chapter);
                holder.coverView = (ImageView) view.findViewById(R.id.imageView_book_cover);
                holder.actionLayout = view.findViewById(R.id.layout_btn);
                holder.moreView = view.findViewById(R.id.tv_more);
                holder.dividerView = view.findViewById(R.id.view_more_divider);
                view.setTag(holder);
            } else {
                holder = (HeadViewHolder) view.getTag();
            }

            // The listener is set again on every bind, and the click re-reads state, so it always
            // opens the current header's record.
            holder.actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (state != null && state.headResult != null && state.headResult.record != null) {
                        MainActivity.openBook(getActivity(), state.headResult.record.getId());
                    }
                }
            });
            // When showMore is false, both the link and its divider are set to GONE, which removes
            // them from the layout.
            if (state.showMore) {
                holder.moreView.setVisibility(View.VISIBLE);
                holder.dividerView.setVisibility(View.VISIBLE);
                holder.moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the full bookshelf results only when there is a bookshelf record
                        // and a non-empty query.
                        if (state != null && state.headResult != null && state.headResult.record != null && !TextUtils.isEmpty(state.query)) {
                            Intent intent = new Intent(getActivity(), BookshelfSearchResultActivity.class);
                            intent.putExtra("query", state.query);
                            TaskUtils.openActivity(getActivity(), intent);
                        }
                    }
                });
            } else {
                holder.moreView.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.GONE);
            }
            // Text and cover are filled only when the header has metadata.
            if (state.headResult.meta != null) {
                BookMeta bookMeta = state.headResult.meta;
                holder.nameView.setText(bookMeta.getName());
                holder.infoView.setText(bookMeta.getAuthor() + "/" + bookMeta.getClassify());
                holder.chapterView.setText(getString(bookMeta.getStatus() == 0 ? R.string.book_status_not_finished : R.string.book_status_finished)
                        + " " + getString(bookMeta.getStatus() == 0 ? R.string.chapter_list_new_label : R.string.chapter_list_count_label, bookMeta.getChn()));
                ImageLoader2.getInstance().display(bookMeta.getCover(), holder.coverView, ImageOptions.defaultOptions);
            }

            return view;
        }


        private class BookViewHolder {
            ImageView coverView;
            TextView nameView;
            TextView infoView;
            TextView chapterView;
        }

        private class HeadViewHolder {
            TextView nameView;
            TextView infoView;
            TextView chapterView;
            ImageView coverView;
            View actionLayout;
            View moreView;
            View dividerView;
        }
    }
}
