/*
 * Browses directories on external storage so the user can tick book files not yet imported and
 * pass them to BookImporter. A file already in BookStore opens a one-option menu to read it
 * instead. currentDir, the adapter listing and selectedFiles, which maps list positions to files,
 * move together, and every navigation clears the selection. initStatusBar must run before
 * initViews, which reads storageRoot and rootDir. localBooks is reloaded after each successful
 * import so imported files stop counting as new.
 */
package com.zalratec.localreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.activity.BaseActivity;
import com.zalratec.widget.BottomSelectDialog;
import com.suku.book.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.Analytics;
import unnamed.LocalBook;

public class LocalBookBrowseActivity extends BaseActivity implements
		View.OnClickListener {

	/** 发起扫描的视图 */
	private View scanView;
	/** 当前的路径 */
	private TextView currentPathView;
	/** 向上 */
	private View gotoParentView;
	/** 文件选择器 ListView */
	private ListView dirList;
	/** 列表的记录适配器 */
	private LocalFileAdapter adapter;
	/** 当前显示的文件目录 */
	private File currentDir;
	/** SDCARD 目录信息 */
	private File storageRoot;
	/** 文件系统根目录 */
	private File rootDir;

	/** 已导入的本地书籍 */
	private List<LocalBook> localBooks;
	/** 存放用户选择的文件 */
	private HashMap<Integer, File> selectedFiles;
	/** 书籍操作面板 */
	private BottomSelectDialog actionSheet;

	/** 导入文件的 View */
	private TextView importView;
	/** 底部的工具栏 */
	private View bottomToolView;
	/** 全选按钮 */
	private TextView selectAllView;
	/** 可导入的新文件个数 */
	private int selectedCount;

	/**
	 * On success the selection is cleared and localBooks is reloaded, so findBookByPath and the
	 * adapter treat the imported files as existing; errors are ignored.
	 */
	private BookImporter.ImportListener importCallback = new BookImporter.ImportListener() {
		@Override
		public void onError(String msg) {

		}

		@Override
		public void onSuccess() {
			clearSelection();

			localBooks = BookStore.getInstance().getBooks(false);
			adapter.setBookList(localBooks);

			selectedCount = adapter.getNewFileCount();

			Toast.makeText(LocalBookBrowseActivity.this,
					R.string.message_imported_success, Toast.LENGTH_SHORT)
					.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_book_browser);
		localBooks = BookStore.getInstance().getBooks(false);
		selectedFiles = new HashMap<>();
		initStatusBar();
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

	/** 初始化 SDCARD 目录 */
	private void initStatusBar() {
		// Prefers /mnt/sdcard, with its parent /mnt as the highest reachable directory; otherwise
		// the platform external storage directory is the start and / is the top.
		File sdcardRoot = new File("/mnt/sdcard");
		if (sdcardRoot.exists() && sdcardRoot.isDirectory()) {
			storageRoot = sdcardRoot;
			// 设置文件系统的根目录
			rootDir = sdcardRoot.getParentFile();
		} else {
			storageRoot = Environment.getExternalStorageDirectory();
			rootDir = new File("/");
		}
	}

	/** 初始化 View */
	private void initViews() {
		dirList = (ListView) findViewById(R.id.dir);
		scanView = findViewById(R.id.scan_view);
		currentPathView = (TextView) findViewById(R.id.current_path);
		gotoParentView = findViewById(R.id.goto_parent_path);
		gotoParentView.setOnClickListener(this);
		findViewById(R.id.btn_on_actionbar_back).setOnClickListener(this);
		bottomToolView = findViewById(R.id.bottom_tool_view);
		importView = (TextView) findViewById(R.id.import_view);
		selectAllView = (TextView) findViewById(R.id.select_all_view);
		importView.setOnClickListener(this);
		selectAllView.setOnClickListener(this);

		if (rootDir != null) {
			// 设置第一次加载的目录
			currentDir = storageRoot;
			// 对 ListView 进行数据绑定
			adapter = new LocalFileAdapter(this, storageRoot, localBooks);
			dirList.setAdapter(adapter);
			dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View listItem,
						int position, long id) {
					File file = adapter.getFile(position);

					// Directories are entered; a file either toggles its selection or opens the
					// read menu.
					if (file.isDirectory()) {
						navigateTo(file);
						Analytics.onEvent(LocalBookBrowseActivity.this,
								"bendi004");
					} else {
						onFileClicked(listItem, file, position);
					}
				}
			});

			currentPathView.setText(currentDir.getAbsolutePath());
			scanView.setOnClickListener(this);
		}
	}

	private void navigateTo(File file) {
		currentDir = file;
		currentPathView.setText(currentDir.getAbsolutePath());
		adapter.loadDirectory(file);
		adapter.notifyDataSetChanged();
		// The up button is hidden only at rootDir.
		gotoParentView.setVisibility(rootDir.equals(currentDir) ? View.INVISIBLE
				: View.VISIBLE);
		// Selections are keyed by list position, so they are dropped whenever the listing changes.
		selectedFiles.clear();
		bottomToolView.setVisibility(View.GONE);
	}

	/**
	 * Used by the up button, which can climb above storageRoot as far as rootDir; returns false at
	 * rootDir or at a directory with no parent.
	 */
	private boolean navigateUp() {
		if (rootDir.equals(currentDir)) {
			return false;
		}
		File parent = currentDir.getParentFile();
		if (parent == null) {
			return false;
		}
		navigateTo(parent);
		return true;
	}

	/**
	 * Used by back, which also stops at storageRoot. So from /mnt/sdcard, back leaves the activity
	 * while the up button would go to /mnt.
	 */
	private boolean navigateUpIfNotRoot() {
		if (storageRoot.equals(currentDir) || rootDir.equals(currentDir)) {
			return false;
		}
		File parent = currentDir.getParentFile();
		if (parent == null) {
			return false;
		}
		navigateTo(parent);
		return true;
	}

	/** 文件单击触发 */
	private void onFileClicked(View listItem, File file, int position) {
		// A file with no LocalBook at the same absolute path toggles in selectedFiles, and the
		// row's checkbox is set directly through its view holder. An imported file opens the menu
		// only while no selection is pending.
		LocalBook existing = findBookByPath(file);
		if (existing == null) {
			LocalFileAdapter.FileViewHolder holder = (LocalFileAdapter.FileViewHolder) listItem
					.getTag();
			if (selectedFiles.containsKey(position)) {
				holder.checkBox.setChecked(false);
				selectedFiles.remove(position);
			} else {
				holder.checkBox.setChecked(true);
				selectedFiles.put(position, file);
			}
			updateSelectionUi();
		} else {
			if (bottomToolView.getVisibility() == View.GONE) {
				showBookMenu(existing);
				Analytics.onEvent(
						LocalBookBrowseActivity.this, "bendi005");
			}
		}
	}

	/** 显示操作书籍面板 */
	private void showBookMenu(final LocalBook book) {
		actionSheet = new BottomSelectDialog(
				LocalBookBrowseActivity.this,
				new String[] { getString(R.string.read_local_immediate) });
		actionSheet
				.setItemClickListener(new BottomSelectDialog.OptionClickListener() {

					@Override
					public void onClick(int which) {
						// The dialog has a single option, so index 0 is the only case handled; it
						// opens the reader by book id.
						switch (which) {
						case 0:
							LocalBookReaderActivity
									.launch(
											LocalBookBrowseActivity.this,
											book.getBid());
							Analytics.onEvent(
									LocalBookBrowseActivity.this,
									"bendi006");
							break;
						}
					}
				});
		actionSheet
				.setCancelListener(new BottomSelectDialog.OptionClickListener() {
					@Override
					public void onClick(int which) {
						Analytics.onEvent(LocalBookBrowseActivity.this,
								"bendi007");
					}
				});
		actionSheet.showWithSelection(0);
	}

	/** 待导入的书目 */
	private void updateSelectionUi() {
		// The toolbar shows while anything is selected. The select-all label turns to cancel once
		// every new file is selected, for example 3 new files with 3 selected.
		bottomToolView.setVisibility(selectedFiles.size() == 0 ? View.GONE
				: View.VISIBLE);

		importView.setText(getString(R.string.btn_import_number_label,
				selectedFiles.size()));

		selectedCount = adapter.getNewFileCount();

		adapter.setCheckedPositions(selectedFiles.keySet());

		selectAllView.setText(selectedCount == selectedFiles
				.size() ? R.string.cancel : R.string.btn_select_all);
	}

	/** 清除待导入的书目 */
	private void clearSelection() {
		selectedFiles.clear();
		bottomToolView.setVisibility(View.GONE);
	}

	/** 选择全部新书 */
	private void setAllSelected(boolean selectAll) {
		// Keys are list indices, matching the positions used by onFileClicked. Imported or already
		// selected files are skipped, and the scan stops at the first entry that is not a regular
		// file.
		if (selectAll) {
			for (int i = 0; i < adapter.getFileList().size(); i++) {
				File file = (File) adapter.getFileList().get(i);
				if (!file.isFile()) {
					break;
				}
				if (findBookByPath(file) == null
						&& !selectedFiles.containsValue(file)) {
					selectedFiles.put(i, file);
				}
			}
			Analytics.onEvent(LocalBookBrowseActivity.this,
					"bendi010");
		} else {
			selectedFiles.clear();
		}
		updateSelectionUi();
		adapter.setCheckedPositions(selectedFiles.keySet());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_on_actionbar_back: // 点击返回按钮
			finish();
			break;
		case R.id.goto_parent_path:
			navigateUp();
			Analytics.onEvent(LocalBookBrowseActivity.this,
					"bendi003");
			break;
		case R.id.select_all_view: {
			selectedCount = adapter.getNewFileCount();
			// Selects every new file unless all of them are already selected, in which case it
			// clears the selection.
			setAllSelected(selectedCount != selectedFiles.size());
			break;
		}
		case R.id.import_view:
			importSelected();
			Analytics.onEvent(LocalBookBrowseActivity.this,
					"bendi011");
			break;
		case R.id.scan_view:
			Intent intent = new Intent(LocalBookBrowseActivity.this,
					LocalBookScanActivity.class);
			intent.putExtra("scanPath", currentDir.getAbsolutePath());
			startActivity(intent);
			Analytics.onEvent(LocalBookBrowseActivity.this,
					"bendi002");
		default:
			break;
		}
	}

	/** 导入文件列表 */
	private void importSelected() {
		// The position keys are dropped; BookImporter gets only the files and reports back through
		// importCallback.
		ArrayList<File> list = new ArrayList<File>();
		list.addAll(selectedFiles.values());

		BookImporter engine = new BookImporter();
		engine.importFileList(list, importCallback);
	}

	@Override
	public void onBackPressed() {
		// Back first cancels a pending selection, then climbs toward storageRoot, and only then
		// leaves the activity.
		if (bottomToolView.getVisibility() == View.VISIBLE) {
			selectedCount = adapter.getNewFileCount();
			setAllSelected(false);
		} else {
			if (!navigateUpIfNotRoot()) {
				super.onBackPressed();
			}
		}
	}

	private LocalBook findBookByPath(File file) {
		for (LocalBook book : localBooks) {
			// A linear scan that compares exact absolute path strings; null means the file has not
			// been imported.
			if (book.getBookPath().equals(file.getAbsolutePath())) {
				return book;
			}
		}
		return null;
	}
}
