/*
 * Scans a directory tree, named by the "scanPath" intent extra, for text books and lets the user
 * import them. A background ScanThread walks the tree breadth-first and posts each match to the UI
 * handler. The handler appends it to the list, keeps the progress dialog's message updated and,
 * when the walk ends or is stopped, closes the dialog and offers a refresh control. Files not yet
 * in BookStore can be checked, keyed by list position, and passed to BookImporter; a file already
 * stored instead offers to open it.
 */
package com.zalratec.localreader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.activity.BaseActivity;
import com.zalratec.widget.BottomSelectDialog;
import com.suku.book.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import unnamed.Analytics;
import unnamed.LocalBook;
import unnamed.MessageDialog;

public class LocalBookScanActivity extends BaseActivity implements View.OnClickListener {
	private TextView scanInfoView;
	private ListView dirListView;
	private View refreshView;
	private LocalFileAdapter adapter;
	private List<LocalBook> existingBooks;
	private ScanThread scanThread;
	/**
	 * Checked files keyed by their row position in the adapter, so selection is tied to the
	 * current order of the file list.
	 */
	private HashMap<Integer, File> checkedFiles;
	private View bottomToolView;
	private TextView importView, selectAllView;
	/**
	 * Number of listed files not yet in the store, as reported by the adapter; when it equals the
	 * checked count, the select-all control acts as cancel.
	 */
	private int totalCount;
	private File scanRoot;
	/**
	 * Set true by the scan thread and false by the stop button; add messages that arrive while it
	 * is false are dropped.
	 */
	private boolean scanning = false;
	private MessageDialog scanDialog;
	private ArrayList<File> foundFiles;
	private BottomSelectDialog optionDialog;
	private static final int UPDATE_FILE_LIST = 1001,
			ADD_FILE_TO_LIST = 1002,
			UPDATE_SCAN_DIALOG_TIPS = 1003,
			MSG_UPDATE_SCAN_RESULT = 1004,
			MSG_START_SCAN = 1005;

	/**
	 * UI-thread half of the scan: the scan thread only posts messages here, and every list, dialog
	 * and label update happens in these cases.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Starts a fresh scan: clears earlier results, hides refresh, launches the thread
				// and schedules the first dialog text refresh one second later.
				case UPDATE_FILE_LIST: {
					foundFiles.clear();
					refreshView.setVisibility(View.GONE);
					scanInfoView.setText(getString(R.string.scan_result, Integer.valueOf(foundFiles.size())));
					startScan();
					this.sendEmptyMessageDelayed(UPDATE_SCAN_DIALOG_TIPS, 1000);
					break;
				}
				case ADD_FILE_TO_LIST:
					// Each accepted file is appended, the list scrolls to it and the count labels
					// update.
					if (scanning) {
						File file = (File) msg.obj;
						foundFiles.add(file);
						adapter.setFileList(foundFiles);
						adapter.notifyDataSetChanged();
						dirListView.setSelection(adapter.getCount() - 1);
						scanInfoView.setText(getString(R.string.scan_result, Integer.valueOf(foundFiles.size())));
						if (scanDialog != null && scanDialog.isShowing())
							scanDialog.setMessage(getScanMessage());
					}
					break;
				case UPDATE_SCAN_DIALOG_TIPS:
					// Reschedules itself every 1.5 s only while scanning and while the dialog is
					// showing; each tick advances the dot animation in getScanMessage.
					if (scanning && scanDialog != null && scanDialog.isShowing()) {
						scanDialog.setMessage(getScanMessage());
						this.sendEmptyMessageDelayed(UPDATE_SCAN_DIALOG_TIPS, 1500);
						scanTick++;
					}
					break;
				case MSG_UPDATE_SCAN_RESULT:
					// Removing the pending start message means a scan that finishes within its 200
					// ms delay never shows the dialog; removing the tips message ends the refresh
					// loop.
					this.removeMessages(MSG_START_SCAN);
					this.removeMessages(UPDATE_SCAN_DIALOG_TIPS);
					if (scanDialog != null && scanDialog.isShowing())
						scanDialog.dismiss();
					// An empty result shows a toast; otherwise refresh is offered so the user can
					// scan again.
					if (foundFiles.size() == 0)
						Toast.makeText(LocalBookScanActivity.this, R.string.scan_none_message, Toast.LENGTH_SHORT).show();
					else
						refreshView.setVisibility(View.VISIBLE);
					foundFiles.clear();
					scanTick = 0;
					break;
				case MSG_START_SCAN:
					showScanDialog();
					break;
			}
		}
	};

	/**
	 * After a successful import the checked set is cleared and the store reloaded, so the adapter
	 * shows the imported files as existing and the new-file count drops.
	 */
	private BookImporter.ImportListener importCallback = new BookImporter.ImportListener() {
		@Override
		public void onSuccess() {
			clearSelection();
			existingBooks = BookStore.getInstance().getBooks(false);
			adapter.setBookList(existingBooks);
			totalCount = adapter.getNewFileCount();
			Toast.makeText(LocalBookScanActivity.this, R.string.message_imported_success, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(String msg) {
		}
	};

	private FilenameFilter fileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			// Lets listFiles return entries whose name ends exactly in ".txt" plus all
			// directories; size, hidden and name checks happen later in classifyFile.
			File sub = new File(dir.getAbsolutePath() + "/" + filename);
			return filename.endsWith(".txt") || sub.isDirectory();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_book_scan);
		String scanPath = getIntent().getStringExtra("scanPath");
		// Without a scan path there is nothing to scan, so the activity closes at once.
		if (TextUtils.isEmpty(scanPath)) {
			finish();
			return;
		}
		scanRoot = new File(scanPath);
		existingBooks = BookStore.getInstance().getBooks(false);
		checkedFiles = new HashMap<Integer, File>();
		foundFiles = new ArrayList<File>();
		initStatusBar();
		// The first scan starts through the handler after 100 ms rather than directly.
		handler.sendEmptyMessageDelayed(UPDATE_FILE_LIST, 100);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initStatusBar() {
		scanInfoView = (TextView) findViewById(R.id.current_scan_info);
		refreshView = findViewById(R.id.scan_refesh);
		refreshView.setOnClickListener(this);
		findViewById(R.id.btn_on_actionbar_back).setOnClickListener(this);
		bottomToolView = findViewById(R.id.bottom_tool_view);
		importView = (TextView) findViewById(R.id.import_view);
		selectAllView = (TextView) findViewById(R.id.select_all_view);
		importView.setOnClickListener(this);
		selectAllView.setOnClickListener(this);

		dirListView = (ListView) findViewById(R.id.dir);
		adapter = new LocalFileAdapter(this, existingBooks);
		dirListView.setAdapter(adapter);
		dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = adapter.getFile(position);
				if (file.isFile()) {
					onFileClick(view, file, position);
				}
			}
		});
	}

	/**
	 * Only files not yet in the store toggle a check; a stored file opens the read menu, and only
	 * when no selection is in progress.
	 */
	private void onFileClick(View view, File file, int position) {
		LocalBook book = findBookByFile(file);
		if (book == null) {
			// The row's view holder is reached through the clicked view's tag, so its checkbox
			// flips without rebuilding the row.
			LocalFileAdapter.FileViewHolder holder = (LocalFileAdapter.FileViewHolder) view.getTag();
			if (checkedFiles.containsKey(position)) {
				holder.checkBox.setChecked(false);
				checkedFiles.remove(position);
			} else {
				holder.checkBox.setChecked(true);
				checkedFiles.put(position, file);
			}
			refreshSelection();
		} else if (bottomToolView.getVisibility() == View.GONE) {
			showBookMenu(book);
		}
	}

	private void showBookMenu(final LocalBook book) {
		optionDialog = new BottomSelectDialog(this,
				new String[] {getString(R.string.read_local_immediate)});
		optionDialog.setItemClickListener(new BottomSelectDialog.OptionClickListener() {
			@Override
			public void onClick(int position) {
				if (position == 0) {
					LocalBookReaderActivity.launch(LocalBookScanActivity.this, book.getBid());
				}
			}
		});
		optionDialog.showWithSelection(0);
	}

	/**
	 * Re-derives the bottom toolbar, the import count label and the select-all label from
	 * checkedFiles; e.g. with 3 new files and 3 checked, the label becomes cancel.
	 */
	private void refreshSelection() {
		bottomToolView.setVisibility(checkedFiles.size() == 0 ? View.GONE : View.VISIBLE);
		importView.setText(getString(R.string.btn_import_number_label, checkedFiles.size()));
		totalCount = adapter.getNewFileCount();
		adapter.setCheckedPositions(checkedFiles.keySet());
		selectAllView.setText(totalCount == checkedFiles.size() ? R.string.cancel : R.string.btn_select_all);
	}

	private void clearSelection() {
		checkedFiles.clear();
		bottomToolView.setVisibility(View.GONE);
	}

	/**
	 * When checking, walks rows in order and stops at the first entry that is not a regular file;
	 * rows already stored or already checked are skipped.
	 */
	private void selectAll(boolean checked) {
		if (checked) {
			for (int i = 0; i < adapter.getFileList().size(); ++i) {
				File file = adapter.getFileList().get(i);
				if (!file.isFile())
					break;
				LocalBook book = findBookByFile(file);
				if (book == null && !checkedFiles.containsValue(file)) {
					checkedFiles.put(i, file);
				}
			}
			Analytics.onEvent(this, "bendi010");
		} else {
			checkedFiles.clear();
		}
		refreshSelection();
		adapter.setCheckedPositions(checkedFiles.keySet());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_on_actionbar_back: {
				finish();
				break;
			}
			//刷新
			case R.id.scan_refesh: {
				handler.sendEmptyMessageDelayed(UPDATE_FILE_LIST, 100);
				Analytics.onEvent(this, "bendi009");
				break;
			}
			case R.id.import_view:
				importSelected();
				Analytics.onEvent(this, "bendi012");
				break;
			case R.id.select_all_view:
				totalCount = adapter.getNewFileCount();
				// Selects all when not every new file is checked; otherwise clears the selection.
				selectAll(totalCount != checkedFiles.size());
				break;
		}
	}

	/**
	 * Passes a copy of the checked files to a new BookImporter; the result comes back through
	 * importCallback.
	 */
	private void importSelected() {
		ArrayList<File> selection = new ArrayList<File>();
		selection.addAll(checkedFiles.values());
		BookImporter importer = new BookImporter();
		importer.importFileList(selection, importCallback);
	}

	private void startScan() {
		scanThread = new ScanThread(scanRoot);
		scanThread.start();
	}

	@Override
	public void onBackPressed() {
		// While files are checked, back clears the selection instead of leaving the screen.
		if (bottomToolView.getVisibility() == View.VISIBLE) {
			totalCount = adapter.getNewFileCount();
			selectAll(false);
		} else
			super.onBackPressed();
	}

	//查找本地书籍是否已经存在
	private LocalBook findBookByFile(File localFile) {
		// Compares each stored book's path with the file's absolute path, one book at a time.
		for (LocalBook book : existingBooks) {
			if (book.getBookPath().equals(localFile.getAbsolutePath()))
				return book;
		}
		return null;
	}

	/**
	 * The dialog is built once and reused across scans; it cannot be cancelled, so only its stop
	 * button ends a scan early.
	 */
	private void showScanDialog() {
		if (scanDialog == null) {
			scanDialog = new MessageDialog(this);
			scanDialog.setTitle(R.string.scan_title);
			scanDialog.setMessage(R.string.scan_message);
			scanDialog.setNegativeButton(R.string.message_stop, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Stopping sets the thread's cancelled flag and clears scanning, so file
					// messages still queued are dropped.
					if (scanThread != null) {
						scanThread.stopScan();
						scanning = false;
					}
					if (scanDialog != null && scanDialog.isShowing()) {
						scanDialog.dismiss();
					}
					refreshView.setVisibility(View.VISIBLE);
					Analytics.onEvent(LocalBookScanActivity.this, "bendi008");
				}
			});
			scanDialog.setCancelable(false);
		}
		scanDialog.show();
	}

	private int scanTick = 0;
	/**
	 * Appends one to four dots that cycle with scanTick: tick 0 gives one dot, tick 5 gives two.
	 */
	private String getScanMessage() {
		String message = getString(R.string.scan_message_number, foundFiles.size());
		StringBuilder sb = new StringBuilder(message);
		sb.append(".");
		for (int i = 0; i < scanTick % 4; ++i) {
			sb.append(".");
		}
		return sb.toString();
	}

	private class ScanThread extends Thread {
		private File rootDir;
		private boolean cancelled = false;

		public ScanThread(File root) {
			rootDir = root;
		}

		public void stopScan() {
			cancelled = true;
		}

		public void run() {
			// Scanning is flagged before any file is posted; the dialog is requested 200 ms later,
			// and the result message follows the walk whether it finished or was cancelled.
			scanning = true;
			handler.sendEmptyMessageDelayed(MSG_START_SCAN, 200);
			scanDirectory(rootDir);
			handler.sendEmptyMessage(MSG_UPDATE_SCAN_RESULT);
		}

		private void scanDirectory(File rootDir) {
			// Breadth-first walk in which directories are queued and each is listed in turn; the
			// cancelled flag is checked before every directory and every entry, so a stop takes
			// effect quickly.
			Queue<File> dirQueue = new LinkedList<File>();
			File[] fileList;
			dirQueue.offer(rootDir);
			while (dirQueue.size() != 0) {
				if (cancelled)
					return;
				File dir = dirQueue.poll();
				fileList = dir.listFiles(fileFilter);
				// A null listing, such as for an unreadable directory, is skipped.
				if (fileList == null) {
					continue;
				}
				for (File file : fileList) {
					if (cancelled)
						return;
					int result = classifyFile(file);
					if (result == 1001) {
						Message msg = handler.obtainMessage(ADD_FILE_TO_LIST);
						msg.obj = file;
						handler.sendMessage(msg);
					} else if (result == 1002) {
						dirQueue.offer(file);
					}
				}
			}
		}

		private int classifyFile(File f) {
			// A file qualifies only if its name lacks "log", is not hidden, is larger than 10 KiB
			// (10240 bytes) and ends in ".txt" in any case; non-hidden directories return 1002 and
			// are queued; everything else gets 1003 and is ignored.
			if (f.isFile() && !f.getName().contains("log")
					&& !f.getName().startsWith(".")
					&& f.length() > 10 * 1024)
			{
				if (f.getName().toLowerCase().endsWith(".txt")) {
					return 1001;
				}
			} else if (f.isDirectory() && !f.getName().startsWith(".")) {
				return 1002;
			}
			return 1003;
		}
	}
}
