/*
 * Shows another user's bookshelf, opened with the user's id, name, experience and head image as
 * intent extras. onCreate looks up the views and then, in initData, fills the header panel from
 * the extras, attaches an adapter over an empty result list and starts one cached asynchronous
 * fetch of that user's books. When the fetch succeeds, the response is parsed into the same list
 * the adapter reads, and the adapter is told to redraw. Tapping a row opens the book's intro page.
 * Leaving the screen cancels a fetch that is still running.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.control.CachedFetcher;
import com.zalratec.view.PersonalPanel;
import com.zalratec.widget.ScrollAwareAdapter;
import com.zalratec.widget.SimpleActionBar;
import com.suku.book.R;
import com.utils.ImageLoader2;
import com.utils.TaskUtils;

import unnamed.AppConfig;
import unnamed.BookModels;
import unnamed.ImageOptions;
import unnamed.ResponseParsers;
import unnamed.UserProfile;

//看附近的人的书架
public class NearbyBookshelfActivity extends BaseActivity {
    private BookshelfAdapter bookshelfAdapter = null;
    /**
     * Handle of the bookshelf fetch, kept only so onDestroy can cancel it while it is still
     * running.
     */
    private AsyncTask loadTask = null;
    private ListView bookListView = null;
    /**
     * Backing list for the adapter. initData creates it empty before the adapter is attached, so
     * getCount always has a list to size, and the fetch callback's parse fills it in place.
     */
    private ResponseParsers.SearchResultList bookshelfData = null;

    private PersonalPanel personalPanel = null;

    private String userId = null;

    /**
     * Row views are built straight from bookshelfData. The adapter keeps no copy, so it must be
     * notified after each parse.
     */
    class BookshelfAdapter extends ScrollAwareAdapter {

        @Override
        public int getCount() {
            return bookshelfData.size();
        }

        @Override
        public Object getItem(int position) {
            return bookshelfData.getBook(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookModels.BookInfo bi = (BookModels.BookInfo) getItem(position);
            // A position with no book yields a null row view.
            if (bi == null) { return null; }

            // 复用列表项的控件
            ViewHolder holder;
            // Child views are found once per inflated row and kept in the tag, so a recycled row
            // skips findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_item_book_list, parent, false);
                holder = new ViewHolder();
                holder.coverView = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
                holder.nameView = (TextView) convertView.findViewById(R.id.text_view_book_name);
                holder.authorView = (TextView) convertView.findViewById(R.id.text_view_book_author);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.text_view_book_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = bi.name;
            holder.nameView.setText(name);

            String status = null;
            // Status 0 picks the not-finished label. Any other value, such as 1 or 2, is shown as
            // finished.
            if (bi.status == 0) {
                status = getString(R.string.book_status_not_finished);
            } else {
                status = getString(R.string.book_status_finished);
            }
            // For example, author "A" with status 0 is shown as "A/" followed by the not-finished
            // text.
            holder.authorView.setText(String.format("%s/%s", bi.author, status));

            String des = bi.description.trim();
            holder.descriptionView.setText(des);

            String coverUrl = bi.cover;
            // The cover is loaded by the shared image loader with the default options, so the row
            // shows before the image arrives.
            ImageLoader2.getInstance().displayImage(coverUrl, holder.coverView, ImageOptions.defaultOptions);

            return convertView;
        }

        private class ViewHolder {
            TextView authorView;
            ImageView coverView;
            TextView nameView;
            TextView descriptionView;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_bookshelf);

        initStatusBar();

        // initStatusBar must run first, because initData uses the panel and the list view it looks
        // up.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A fetch that is still running is cancelled before the activity goes away, so its
        // callback does not reach a finished screen.
        if (!TaskUtils.isFinished(loadTask)) {
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    private void initStatusBar() {
        personalPanel = (PersonalPanel) findViewById(R.id.layout_personal_info);
        bookListView = (ListView) findViewById(R.id.list_view_bookshelf);
    }

    private void initData() {
        Intent data = getIntent();
        userId = data.getStringExtra("uid");
        String name = data.getStringExtra("name");
        // A missing name falls back to the default user name. A missing experience extra reads as
        // 0.
        if (name == null) {
            name = getString(R.string.default_user_name);
        }
        int exp = data.getIntExtra("exp", 0);
        String logoUrl = data.getStringExtra("head");

        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
        actionBar.setText(name + "的书架");

        // The header panel needs a UserProfile, so one is built by hand from the extras rather
        // than fetched.
        UserProfile item = new ResponseParsers.NearbyUserList.NearbyUser();
        item.setUserName(name);
        item.setExp(exp);
        item.setHeadImg(logoUrl);
        personalPanel.bindUser(item);
        bookshelfData = new ResponseParsers.SearchResultList();
        bookshelfAdapter = new BookshelfAdapter();
        bookListView.setAdapter(bookshelfAdapter);

        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookModels.BookInfo bi = (BookModels.BookInfo) bookshelfAdapter.getItem(position);
                // Rows with no book, or with a book that has no id, ignore the tap.
                if (bi != null && bi.id != null) {
                    BookIntroPage.start(NearbyBookshelfActivity.this, bi.id, "nearby");
                }
            }
        });

        CachedFetcher.StringCallback cb = new CachedFetcher.StringCallback() {
            @Override
            public void onSuccess(String data) {
                // parse refills bookshelfData and reports failure. A failed parse shows a
                // load-error toast, which differs from the network-error toast shown by onError.
                if (bookshelfData.parse(data)) {
                    bookshelfAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(NearbyBookshelfActivity.this, getString(R.string.err_load), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String err) {
                Toast.makeText(NearbyBookshelfActivity.this, getString(R.string.err_net), Toast.LENGTH_LONG).show();
            }
        };
        // The configured url template is filled with the user id, then passed through
        // TaskUtils.buildUrl with the request name and the id again.
        String url = AppConfig.getInstance().formatUrl("NEARBYBOOKSHELFURL", userId);
        url = TaskUtils.buildUrl(url, "get_books", userId);
        // 1800 is handed to the fetcher along with the url and the callback. The returned task is
        // kept for onDestroy.
        loadTask = CachedFetcher.getInstance().fetchAsync(url, cb, 1800);
    }
}
