/*
 * Lists the imported local books and lets the user open, mark as secret, or delete each one. Books
 * are read from the BookStore on a worker thread at every resume and handed to the main thread
 * through a Handler, which replaces bookList. A long press tags the shared options dialog with the
 * row index, and the dialog callback uses that tag to act on the same entry in BookStore and in
 * bookList. When deleting or a missing file empties the list, a delayed handler message closes the
 * activity.
 */
package com.zalratec.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.control.ConfigManager;
import com.zalratec.localreader.BookStore;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.widget.SelectDialog;
import com.suku.book.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.LocalBook;
import unnamed.StatusBarUtil;
import unnamed.LogUtil;

import com.utils.TimeUtils;

public class BookShelfLocalBookActivity extends BaseActivity {
	/**
	 * Entry 0 of the options dialog is switched between these two labels according to the book's
	 * current secret state.
	 */
	private static final String[] secretMenuItems = {"设为私密藏书","取消私密藏书"};
	private static final String[] deleteMenuItems = { secretMenuItems[0], "删除" };
	private List<LocalBook> bookList = null;
	private LocalBookAdapter adapter;
	private ListView listView;
	private ImageButton backButton;
	/**
	 * Message 0 carries the freshly loaded list and replaces bookList wholesale; message 1 closes
	 * the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				bookList = (List<LocalBook>) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			case 1:
				finish();
			default:
				break;
			}
		}
	};
	private SelectDialog optionsDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelf_favorites_area);
		bookList = new ArrayList<LocalBook>();

		listView = (ListView) findViewById(R.id.listview_bookshelf_favorites_area);
		backButton = (ImageButton) findViewById(R.id.btn_on_actionbar_favorites_back);
		TextView title = (TextView) findViewById(R.id.text_on_actionbar_title);
		title.setText(R.string.bookshelf_detail_local_area_title);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		optionsDialog = new SelectDialog(this, null, deleteMenuItems);
		optionsDialog.setOnItemClickListener(new SelectDialog.OnItemClickListener() {
			@Override
			public void onClick(int which) {
				// The tag is the list index set by the long-press listener just before the dialog
				// was shown.
				int index = (int) optionsDialog.getTag();
				final LocalBook book = bookList.get(index);

				switch (which) {
				case 0:
					BookStore.getInstance().setSecret(book, !book.isSecret());
					// Toggles the secret flag. If the book just became secret while secret books
					// are hidden, it is dropped from the visible list.
					if (book.isSecret() && ConfigManager.isSecretHide()) {
						bookList.remove(index);
						Toast.makeText(BookShelfLocalBookActivity.this,
								getString(R.string.bookshelf_operator_btn_set_secret_hint),
								Toast.LENGTH_SHORT).show();
					}

					adapter.notifyDataSetChanged();
					break;
				case 1:
					BookStore.getInstance().removeBook(book);
					bookList.remove(index);
					adapter.notifyDataSetChanged();
					Toast.makeText(BookShelfLocalBookActivity.this,
							"<" + book.getBname() + ">" + getString(R.string.bookshelf_delete_msg_end),
							Toast.LENGTH_SHORT).show();

					if (bookList.size() == 0) {
						// Closes the activity 200 ms after the last book is removed; onDestroy
						// cancels this message if the activity goes away first.
						handler.sendEmptyMessageDelayed(1, 200);
					}
					break;
				default:
					LogUtil.error("error", "error select dialog item");
					break;
				}
			}
		});
		listView.setOnItemLongClickListener(new ItemLongClickListener());
		listView.setOnItemClickListener(new ItemClickListener());
		adapter = new LocalBookAdapter(this);
		listView.setAdapter(adapter);

		StatusBarUtil.setStatusBarColor(this, R.color.orange);
	}

	/**
	 * Loads the books on a worker thread; the handler replaces bookList and notifies the adapter
	 * on the main thread. Runs on every resume.
	 */
	private void loadBooksAsync() {
		new Thread() {
			@Override
			public void run() {
				List<LocalBook> books = BookStore.getInstance().getBooks(
						ConfigManager.isSecretHide());
				handler.obtainMessage(0, books).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadBooksAsync();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Drops any pending close message so it is not delivered after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(1);
	}

	private class ItemLongClickListener implements
			AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> view, View clickedView,
				int index, long id) {
			LocalBook book = bookList.get(index);
			optionsDialog.setTitle(book.getBname());
			optionsDialog.setTag(index);
			// The first option reads "cancel secret" for a secret book and "set secret" otherwise;
			// its action always inverts the current flag.
			optionsDialog.setItemText(0, book.isSecret() ? 
					secretMenuItems[1] : secretMenuItems[0]);
			optionsDialog.show();
			return true;
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> view, View clickedView,
				int index, long id) {
			LocalBook book = (LocalBook) view.getItemAtPosition(index);
			// A book whose file is gone is removed from the store and the list instead of being
			// opened, and the activity closes if nothing is left.
			if (!new File(book.getBookPath()).exists()) {
				BookStore.getInstance().removeBook(book);
				bookList.remove(index);
				adapter.notifyDataSetChanged();
				Toast.makeText(BookShelfLocalBookActivity.this,
						"<" + book.getBname() + ">"
								+ getString(R.string.message_file_not_exists),
						Toast.LENGTH_SHORT).show();

				if (bookList.size() == 0) {
					handler.sendEmptyMessageDelayed(1, 200);
				}
			} else if (book != null) {
				LocalBookReaderActivity.launch(
						BookShelfLocalBookActivity.this, book.getBid());
			}
		}
	}

	public class LocalBookAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private class ViewHolder {
			TextView name;
			TextView progress;
			TextView status;
			ImageView cover;
			TextView readTime;
			TextView coverName;
			TextView secretFlag;
		}

		private DecimalFormat percentFormat = new DecimalFormat("#0.00");

		public LocalBookAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// bookList starts as an empty list and is replaced only by handler message 0; the null
			// check returns zero rows.
			if (bookList != null) {
				return bookList.size();
			} else {
				LogUtil.debug("err", "mDataList is null");
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if (bookList != null) {
				return bookList.get(position);
			} else {
				LogUtil.debug("err", "mDataList is null");
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// Row positions double as ids; the list has no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Row views are recycled: findViewById runs only for new rows, and the holder stored
			// in the tag serves reused ones.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.localbook_listview_bookshelf_item, parent,
						false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.text_list_item_book_name);
				holder.cover = (ImageView) convertView
						.findViewById(R.id.image_list_item_cover);
				holder.secretFlag = (TextView) convertView
						.findViewById(R.id.text_list_secret_flag);
				holder.status = (TextView) convertView
						.findViewById(R.id.text_list_item_book_status);
				holder.progress = (TextView) convertView
						.findViewById(R.id.text_list_item_book_progress);
				holder.readTime = (TextView) convertView
						.findViewById(R.id.text_list_item_book_readtime);
				holder.coverName = (TextView) convertView
						.findViewById(R.id.cover_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LocalBook book = bookList.get(position);
			holder.name.setText(book.getBname());
			holder.secretFlag.setVisibility(book.isSecret() ? View.VISIBLE : View.GONE);
			// A negative chapter index marks a book that was imported but never read; it gets the
			// import status and the not-read text in place of a percentage.
			holder.status.setText(book.getChapterIndex() < 0 ? 
					R.string.status_book_import : R.string.status_book_read);
			// The progress fraction is scaled to a percentage with two decimals, for example
			// 0.4567 gives "45.67%".
			holder.progress
					.setText(book.getChapterIndex() < 0 ? getString(R.string.status_book_no_read)
							: getString(
									R.string.bookmark_progress,
									percentFormat.format(book.getProgress() * 100.0)
											+ "%"));
			// The last-read Date is converted from milliseconds to whole seconds before
			// formatting.
			holder.readTime.setText(TimeUtils.formatTime((int) (book
					.getLastReadTime().getTime() / 1000),
					BookShelfLocalBookActivity.this));
			// Every local book uses the same text-file cover with its name drawn over it.
			holder.cover.setImageResource(R.drawable.localbook_cover_txt);
			holder.coverName.setText(book.getBname());
			return convertView;
		}
	}
}
