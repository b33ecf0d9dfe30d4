/*
 * Paged book list for a query taken from the intent's nested "bundle" extra. Pages of 10 are
 * fetched from BookListRepository and appended to the books list the adapter wraps. More pages
 * load on onRefresh until totalCount is reached. At most one load runs at a time, tracked by
 * loadTask and cancelled in onDestroy. Author lists use AuthorListAdapter and open the author
 * page; other lists open BookIntroPage. A failed first page shows an error view with retry, and
 * later failures show a toast.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.zalratec.control.BookListRepository;
import com.zalratec.view.AuthorListAdapter;
import com.zalratec.view.BookListAdapter;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.UpdateListView;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.BookDetail;
import unnamed.LogUtil;

/**
 * 书籍列表
 */
public class BookListActivity extends BaseActivity implements AdapterView.OnItemClickListener, UpdateListView.OnRefreshListener {

	private static final String TAG = "com.zalratec.activity.BookListActivity";

	private String title;
	private String query;
	private boolean mIsPublishList;
	private boolean mIsAuthorList;
	private List<BookDetail> books;
	/**
	 * Set from each successful response; it stays 0 until then, so an early onRefresh just hides
	 * the more view.
	 */
	private int totalCount = 0;

	private ErrorView errorView;
	/**
	 * This activity's own dialog, shown only while the list is still empty.
	 */
	private WaitingDialog loadingDialog4;

	private UpdateListView listView;

	private AsyncTask loadTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_list);

		// Requires the "bundle" extra with non-null query and name; either null would throw at
		// equals.
		Bundle param = getIntent().getExtras().getBundle("bundle");
		query = param.getString("query");
		title = param.getString("name");
		mIsPublishList = param.getBoolean("isPublishList");
		mIsAuthorList = param.getBoolean("isAuthorList");
		// Author mode is also forced when the query is "author" or the title matches
		// top_list_name4, whatever the flag said.
		if (query.equals("author") || title.equals(getString(R.string.top_list_name4))) {
			mIsAuthorList = true;
		}

		LogUtil.info(TAG, "onCreate with query:" + query + ", name:" + title + ",mIsPublishList:" + mIsPublishList + ",mIsAuthorList:" + mIsAuthorList);

		loadingDialog4 = new WaitingDialog(this);

		initViews();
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
	public void onDestroy() {
		super.onDestroy();
		TaskUtils.cancelTask(loadTask);
	}

	private void initViews() {

		SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar_book_list);
		actionBar.setText(title);


		listView = (UpdateListView) findViewById(R.id.book_list_list_view);
		books = new ArrayList<BookDetail>();
		// The fetch starts before the adapter is attached; the adapter receives this same list
		// instance, so appended results appear after notifyDataSetChanged.
		loadBooks();

		if (mIsAuthorList) {
			listView.setAdapter(new AuthorListAdapter(this, books));
		}else {
			BookListAdapter adapter = new BookListAdapter(this, books);
			adapter.setShowAuthor(mIsPublishList);
			listView.setAdapter(adapter);
		}

		listView.setOnRefreshListener(this);

		listView.setOnItemClickListener(this);

		// Because a footer is added, the ListView wraps the adapter, and clicks on the footer
		// arrive with a negative id.
		listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, listView, false));

		errorView = new ErrorView(this);

		errorView.setRefreshButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadBooks();
			}
		});

		((SimpleActionBar) findViewById(R.id.action_bar_book_list)).refresh();
	}

	private void loadBooks() {

		// A refresh or retry while a load is in flight is ignored.
		if (TaskUtils.isTaskIdle(loadTask)) {

			if (books.isEmpty()) {
				loadingDialog4.show();
			}
			// The offset is the number of books already loaded. For example, with 20 loaded the
			// request asks for 10 starting at 20.
			loadTask = BookListRepository.getInstance().fetchTopList(query,
					books.size(), 10, new BookListRepository.BookListCallback() {

						@Override
						public void onSuccess(List<BookDetail> infoList,
								int totalCount) {
							// Results are appended, never replaced, so a retried page after a
							// partial load continues from the current size.
							LogUtil.info(TAG, "infoList:" + infoList.size() + ",totalCount:" + totalCount);

							loadingDialog4.hide();
							BookListActivity.this.totalCount = totalCount;
							books.addAll(infoList);
							((BaseAdapter) listView.getWrappedAdapter()).notifyDataSetChanged();

							if (errorView.isShown()) {
								errorView.hideError();
							}

							listView.getMoreView().setVisibility(View.GONE);
						}

						@Override
						public void onError(String message) {
							LogUtil.error(TAG, message);

							loadingDialog4.hide();

							listView.getMoreView().setVisibility(View.GONE);

							// Only a failed first page shows the error view, whose refresh button
							// calls loadBooks again; later failures keep the list and show a
							// toast.
							if (BookListActivity.this.books.size() == 0) {
								errorView.showError();
							} else {
								Toast.makeText(BookListActivity.this, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
							}
						}
					}, 0);
		}
	}

	@Override
	public void onRefresh() {
		// For example, 30 loaded of 35 loads more, while 40 of 40 hides the more view.
		if (books.size() < totalCount) {
			loadBooks();
		} else {
			listView.hideMoreView();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		LogUtil.info(TAG, "onItemSelected, position=" + position + " id:" + id);
		// Real rows have ids >= 0; footers report a negative id. A footer not tagged "MoreView"
		// opens the statement page.
		if (id >= 0) {
			BookDetail bookDetail = (BookDetail)adapter.getItemAtPosition(position);
			if (mIsAuthorList) {
				AuthorDetailActivity.start(this, bookDetail.cover, bookDetail.name, bookDetail.author, bookDetail.classify, bookDetail.description);
			} else {
				BookIntroPage.start(this, bookDetail.id, "booklist");
			}
		} else if (v.getTag() == null || !"MoreView".equals(v.getTag())) {
			// footer statement view opens the statement page
			startActivity(new Intent(this, ReaderWebActivity.class).putExtra("title", getString(R.string.statement)).putExtra("url", AppConfig.getInstance().getStatementUrl()));
		}
	}
}
