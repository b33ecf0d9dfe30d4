/*
 * Shows a paged list of bookshelf entries that match the keyword passed in the "query" intent
 * extra. The first page is fetched in onResume while nothing has been loaded yet. Each onRefresh
 * call from UpdateListView appends the next page, with keyword, offset, pageSize and endReached as
 * the paging state that loadSearchResults advances. SearchResultAdapter renders the accumulated
 * results; tapping a row opens the book's intro page, and the row's button opens the book itself.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.widget.UpdateListView;
import com.suku.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageOptions;

public class BookshelfSearchResultActivity extends BaseActivity implements UpdateListView.OnRefreshListener {

    private UpdateListView listView;
    private BaseAdapter adapter;

    /**
     * Read once in onCreate; when it is empty no search is ever run and the list stays empty.
     */
    private String keyword;
    /**
     * Grows by one page per successful load and is never cleared, so pages accumulate in the order
     * they were fetched.
     */
    private List<BookshelfController.BookshelfItem> results = new ArrayList<BookshelfController.BookshelfItem>();
    private int pageSize = 10;
    /**
     * Set once a page comes back null or shorter than pageSize; after that onResume no longer
     * triggers a load.
     */
    private boolean endReached = false;
    /**
     * Start index of the next page to request; e.g. after two full pages of 10 it is 20.
     */
    private int offset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookshelf_search);
        listView = (UpdateListView) findViewById(R.id.listview);
        adapter = new SearchResultAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);

        keyword = getIntent().getStringExtra("query");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookshelfController.BookshelfItem book = (BookshelfController.BookshelfItem) parent.getItemAtPosition(position);
                // The instanceof test also rejects null, which getEntry returns for positions
                // outside the results range. Rows whose record has no id are ignored.
                if (book instanceof BookshelfController.BookshelfItem
                        && book.record.getId() != null) {
                    BookIntroPage.start(BookshelfSearchResultActivity.this, book.record.getId(), "bookshelfsearch");
                }
            }
        });

        if (TextUtils.isEmpty(keyword)) {
            showToast(R.string.empty_book_list);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A load happens here only while nothing has been appended and the end is not yet reached,
        // so returning to the screen keeps the pages already loaded.
        if (!endReached && (results == null || results.size() == 0)) {
            loadSearchResults();
        }
    }

    private void loadSearchResults() {
        if (!TextUtils.isEmpty(keyword)) {
            // The fetch runs synchronously on the calling thread, and the secret-hide setting is
            // passed through to the search.
            List<BookshelfController.BookshelfItem> result = BookshelfController.getInstance().searchBooks(keyword, offset, pageSize, ConfigManager.isSecretHide());
            // Trace with pageSize 10: a call at offset 0 that returns 10 items leaves endReached
            // false and moves offset to 10; a following call that returns 4 items sets endReached,
            // appends them and moves offset to 20.
            if (result == null || result.size() < pageSize) {
                endReached = true;
            }
            // A null page marks the end but leaves results, offset and the adapter untouched.
            if (result != null) {
                results.addAll(result);
                offset += pageSize;

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Appends the next page, then hides the list's loading footer.
        loadSearchResults();
        listView.hideMoreView();
    }

    class SearchResultAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public int getCount() {
            return results == null ? 0 : results.size();
        }

        /**
         * Returns null for any position outside 0..count-1 instead of throwing.
         */
        public BookshelfController.BookshelfItem getEntry(final int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return results.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BookshelfController.BookshelfItem entry = getEntry(position);
            if (entry == null) {
                return null;
            }

            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.listview_item_bookshelf_search_view, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.textView_bookname);
                holder.infoText = (TextView) convertView
                        .findViewById(R.id.textView_info);
                holder.chapterText = (TextView) convertView
                        .findViewById(R.id.textView_chapter);
                holder.coverImage = (ImageView) convertView
                        .findViewById(R.id.imageView_book_cover);
                holder.layoutButton = (View) convertView.findViewById(R.id.layout_btn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is reattached on every bind because a recycled row would otherwise keep
            // a previously captured entry.
            holder.layoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (entry != null && entry.record != null) {
                        MainActivity.openBook(BookshelfSearchResultActivity.this, entry.record.getId());
                    }
                }
            });

            // When meta is null, a recycled row keeps the text and cover it showed before.
            if (entry.meta != null) {
                holder.nameText.setText(entry.meta.getName());
                // Shows the 1-based reading position over the chapter count; e.g. cidx 4 with chn
                // 120 gives "5/120".
                holder.infoText.setText((entry.record.getCidx() + 1) + "/" + entry.meta.getChn());
                // Status 0 selects the not-finished label and the "new" chapter format; any other
                // status selects the finished label and the count format, and both formats are
                // filled with getProgressIndex().
                String lastChapterLabel = (entry.meta.getStatus() == 0) ? getString(R.string.book_status_not_finished) : getString(R.string.book_status_finished);
                lastChapterLabel += " " + getString(entry.meta.getStatus() == 0 ? R.string.chapter_list_new_label : R.string.chapter_list_count_label, entry.getProgressIndex());
                holder.chapterText.setText(lastChapterLabel);
                ImageLoader.getInstance().displayImage(entry.meta.getCover(), holder.coverImage, ImageOptions.defaultOptions);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView nameText;
            TextView infoText;
            TextView chapterText;
            ImageView coverImage;
            View layoutButton;
        }
    }
}
