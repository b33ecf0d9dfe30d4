/*
 * Shows one author. The header is filled entirely from the intent extras, and the author's books
 * are fetched through CachedFetcher, parsed into BookDetail objects and listed below it. loadTask
 * guards against overlapping loads and is cleared in both callbacks, so the error view's refresh
 * button can start a new one. The books list is shared by reference with the adapter, so results
 * are copied into it and the adapter is notified. Tapping a book opens its intro page with
 * "author" as the source.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.control.CachedFetcher;
import com.zalratec.view.BookListAdapter;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.SimpleActionBar;
import com.suku.book.R;
import com.utils.ImageLoader2;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.BookDetail;
import unnamed.ImageOptions;
import unnamed.LogUtil;
import unnamed.StringUtils;

/**
 * 作者详情：头像、名字、分类和简介，下面是该作者的作品列表（AUTHOR_BOOKS_URL）。
 */
public class AuthorDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "com.zalratec.activity.AuthorDetailActivity";

	private String cover;
	private String name;
	private String author;
	private String classify;
	private String desc;

	private List<BookDetail> books;
	private BookListAdapter adapter;
	private ListView listView;
	private View booksTitleView;
	private ErrorView errorView;
	private WaitingDialog loadingDialog;
	private AsyncTask loadTask = null;

	/**
	 * Called from author rows of the top lists; the values are those of the tapped row.
	 */
	public static void start(Context context, String cover, String name, String author, String classify, String desc) {
		Intent intent = new Intent(context, AuthorDetailActivity.class);
		intent.putExtra("cover", cover);
		intent.putExtra("name", name);
		intent.putExtra("author", author);
		intent.putExtra("classify", classify);
		intent.putExtra("desc", desc);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK; activities go through TaskUtils instead.
		if (context instanceof Activity) {
			TaskUtils.startActivity((Activity) context, intent);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_author_detail);

		Intent intent = getIntent();
		cover = intent.getStringExtra("cover");
		name = intent.getStringExtra("name");
		author = intent.getStringExtra("author");
		classify = intent.getStringExtra("classify");
		desc = intent.getStringExtra("desc");
		// An author row may carry the author only in one of the two name fields.
		if (StringUtils.isBlank(author)) {
			// After these two steps both fields hold the same value if either was set; if both are
			// blank, both stay blank and the request is made with a blank author.
			author = name;
		}
		if (StringUtils.isBlank(name)) {
			name = author;
		}

		LogUtil.info(TAG, "onCreate with author:" + author + ", name:" + name);

		loadingDialog = new WaitingDialog(this);
		initViews();
		loadBooks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops a pending fetch; the callbacks also check destroyed in case one still
		// arrives.
		TaskUtils.cancelTask(loadTask);
		loadingDialog.dismiss();
	}

	private void initViews() {
		SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
		actionBar.setText(name);

		listView = (ListView) findViewById(R.id.list_view);
		// Inflated with the list as parent but not attached, so addHeaderView can add it with list
		// layout params.
		View header = LayoutInflater.from(this).inflate(R.layout.layout_author_detail_header, listView, false);
		ImageLoader2.getInstance().displayImage(cover, (ImageView) header.findViewById(R.id.image_view_author_head),
				ImageOptions.defaultHeadOptions);
		((TextView) header.findViewById(R.id.text_view_author_name)).setText(name);
		TextView classifyView = (TextView) header.findViewById(R.id.text_view_author_classify);
		if (StringUtils.isBlank(classify)) {
			classifyView.setVisibility(View.GONE);
		} else {
			classifyView.setText(classify);
		}
		TextView descView = (TextView) header.findViewById(R.id.text_view_author_description);
		descView.setText(StringUtils.isBlank(desc) ? getString(R.string.intro_page_desc_none) : desc.trim());
		booksTitleView = header.findViewById(R.id.text_view_author_books);
		// Hidden until a non-empty book list arrives.
		booksTitleView.setVisibility(View.GONE);
		// Added as not selectable, so taps on the header are not taken as book choices.
		listView.addHeaderView(header, null, false);

		books = new ArrayList<BookDetail>();
		adapter = new BookListAdapter(this, books);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		errorView = new ErrorView(this);
		errorView.setRefreshButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadBooks();
			}
		});
	}

	private void loadBooks() {
		// While a load is still running, a second call, such as a refresh tap, does nothing.
		if (!TaskUtils.isTaskIdle(loadTask)) {
			return;
		}
		loadingDialog.show();
		// The author is URL-encoded before it is put into the AUTHOR_BOOKS_URL template.
		String url = AppConfig.getInstance().formatUrl("AUTHOR_BOOKS_URL", Uri.encode(author));
		loadTask = CachedFetcher.getInstance().fetchAsync(url, new CachedFetcher.Callback<List<BookDetail>>() {
			@Override
			public void onSuccess(List<BookDetail> result) {
				// Cleared before the activity check so the guard in loadBooks is released even
				// when the result is discarded.
				loadTask = null;
				if (isFinishing() || destroyed) {
					return;
				}
				loadingDialog.hide();
				// Replaces rather than appends, so a reload after an error does not duplicate
				// books.
				books.clear();
				books.addAll(result);
				adapter.notifyDataSetChanged();
				booksTitleView.setVisibility(books.isEmpty() ? View.GONE : View.VISIBLE);
				if (errorView.isShown()) {
					errorView.hideError();
				}
			}

			@Override
			public void onError(String errorType) {
				loadTask = null;
				if (isFinishing() || destroyed) {
					return;
				}
				LogUtil.error(TAG, "load author books failed: " + errorType);
				loadingDialog.hide();
				// With nothing listed, the full error view with its refresh button appears; with
				// books already listed, a toast keeps them visible.
				if (books.isEmpty()) {
					errorView.showError();
				} else {
					showToast(R.string.err_net);
				}
			}

			/**
			 * Same list format as the top lists: {"total":N,"data":[book,...]}. Books that fail to
			 * load are skipped.
			 */
			@Override
			public List<BookDetail> parseResponse(String data) {
				try {
					JSONArray array = new JSONObject(data).getJSONArray("data");
					List<BookDetail> list = new ArrayList<BookDetail>();
					for (int i = 0; i < array.length(); i++) {
						BookDetail book = new BookDetail();
						try {
							// A bad entry is skipped; a bad top-level object or a missing data
							// array makes the whole parse return null.
							book.loadJson(array.getJSONObject(i));
						} catch (JSONException e) {
							continue;
						}
						list.add(book);
					}
					return list;
				} catch (JSONException e) {
					LogUtil.error(TAG, "parse author books failed: " + e.getMessage());
					return null;
				}
			}
		}, 3600);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header row reports a negative id.
		if (id >= 0) {
			// The position counts the header row, and getItemAtPosition goes through the list's
			// header-aware adapter, so it maps to the right book.
			BookDetail book = (BookDetail) parent.getItemAtPosition(position);
			BookIntroPage.start(this, book.id, "author");
		}
	}
}
