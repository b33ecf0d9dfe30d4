package com.zalratec.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.zalratec.control.BookListRepository;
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
import unnamed.ConfigProto;
import unnamed.LogUtil;
import unnamed.StringUtils;

/**
 * 分类标签下的书籍列表，由 BookCategoryFragment 打开，extras 为 query、name 和 item。
 */
public class BookTagsListActivity extends BaseActivity implements AdapterView.OnItemClickListener, UpdateListView.OnRefreshListener {

	private static final String TAG = "com.zalratec.activity.BookTagsListActivity";

	private String title;
	private String tag;
	private List<BookDetail> books;
	private int totalCount = 0;

	private ErrorView errorView;
	private WaitingDialog loadingDialog;

	private UpdateListView listView;

	private AsyncTask loadTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_list);

		Intent intent = getIntent();
		tag = intent.getStringExtra("query");
		title = intent.getStringExtra("name");
		// The category item carries the same name; it stands in when the plain extras are missing.
		ConfigProto.BookListItemInfo item = (ConfigProto.BookListItemInfo) intent.getSerializableExtra("item");
		if (StringUtils.isBlank(tag) && item != null) {
			tag = item.getItemname();
		}
		if (StringUtils.isBlank(title)) {
			title = tag;
		}

		LogUtil.info(TAG, "onCreate with tag:" + tag + ", name:" + title);

		loadingDialog = new WaitingDialog(this);

		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TaskUtils.cancelTask(loadTask);
		loadingDialog.dismiss();
	}

	private void initViews() {
		SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar_book_list);
		actionBar.setText(title);

		listView = (UpdateListView) findViewById(R.id.book_list_list_view);
		books = new ArrayList<BookDetail>();

		BookListAdapter adapter = new BookListAdapter(this, books);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, listView, false));

		errorView = new ErrorView(this);
		errorView.setRefreshButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadBooks();
			}
		});

		loadBooks();
	}

	private void loadBooks() {
		// One request at a time; the next page starts at the number of books already shown.
		if (TaskUtils.isTaskIdle(loadTask)) {
			if (books.isEmpty()) {
				loadingDialog.show();
			}
			// Lists by category name come from the same list service as the top lists (the query
			// is the tag), as in BookCategoryActivity.
			loadTask = BookListRepository.getInstance().fetchTopList(Uri.encode(tag),
					books.size(), 10, new BookListRepository.BookListCallback() {

						@Override
						public void onSuccess(List<BookDetail> infoList, int totalCount) {
							LogUtil.info(TAG, "infoList:" + infoList.size() + ",totalCount:" + totalCount);
							loadingDialog.hide();
							BookTagsListActivity.this.totalCount = totalCount;
							books.addAll(infoList);
							((BaseAdapter) listView.getWrappedAdapter()).notifyDataSetChanged();
							if (errorView.isShown()) {
								errorView.hideError();
							}
							listView.hideMoreView();
						}

						@Override
						public void onError(String message) {
							LogUtil.error(TAG, message);
							loadingDialog.hide();
							listView.hideMoreView();
							if (books.isEmpty()) {
								errorView.showError();
							} else {
								Toast.makeText(BookTagsListActivity.this, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
							}
						}
					}, 0);
		}
	}

	@Override
	public void onRefresh() {
		if (books.size() < totalCount) {
			loadBooks();
		} else {
			listView.hideMoreView();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// Footer rows report a negative id; the statement footer opens the statement page.
		if (id >= 0) {
			BookDetail bookDetail = (BookDetail) adapter.getItemAtPosition(position);
			BookIntroPage.start(this, bookDetail.id, "booktags");
		} else if (v.getTag() == null || !"MoreView".equals(v.getTag())) {
			startActivity(new Intent(this, ReaderWebActivity.class).putExtra("title", getString(R.string.statement)).putExtra("url", AppConfig.getInstance().getStatementUrl()));
		}
	}
}
