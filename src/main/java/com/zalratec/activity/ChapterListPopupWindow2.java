/*
 * Shows a book's chapter list as a left-anchored dialog over the reader, where the user can pick a
 * chapter, flip the sort order, ask for a refresh or jump to the newest chapter. updateChapterList
 * fills the shared chapters list. Two adapters read that list, one in list order and one reversed,
 * and the sort button swaps which one the ListView uses. Views are bound lazily on the first show,
 * so before that updateChapterList only hides the waiting dialog, may toast an error, and returns.
 * Chapter clicks and refresh requests go out through ChapterListener, and the newest-chapter row
 * goes out through NewestListener.
 */
package com.zalratec.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.zalratec.control.BookGetter;
import com.zalratec.control.ThemeManager;
import com.zalratec.BookCache;
import com.zalratec.widget.LineLayout;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;

import unnamed.Analytics;
import unnamed.BaseDialog;
import unnamed.BookModels.BookData;
import unnamed.BookModels.ChapterMeta;
import unnamed.ReadRecord;
import unnamed.ReadSettings;
import unnamed.ScreenUtils;
import unnamed.StringUtils;
import unnamed.SystemUiUtils;
import unnamed.LogUtil;

public class ChapterListPopupWindow2 extends BaseDialog implements OnClickListener{

	/**
	 * Shows chapters in list order; it is attached to the ListView while descending is true.
	 */
	private ChapterAdapter adapter1 = null; // for desc order
	/**
	 * A reversed view of the same chapters list; it is attached while descending is false.
	 */
	private ChapterAdapter adapter2 = null; // for asc order
	
	/**
	 * The one backing list read by both adapters, so both see the same data after
	 * updateChapterList refills it.
	 */
	protected ArrayList<ChapterMeta> chapters = null;
	private ListView listView = null;
	private TextView chapterNumTextview = null;
	private Context context = null;	
	
	private ViewGroup parentView = null;
	private Dialog dialog = null;
	/**
	 * Guards bindViews so view lookups and listener wiring happen once, on the first show.
	 */
	private boolean initialized = false;
	/**
	 * Set in bindViews and read by getView each time a row is drawn.
	 */
	private boolean nightMode = false;
	private ChapterListener listener = null;
	private NewestListener newestListener = null;
	private int readerMode = 0;
	private LineLayout newestLine = null;
	
	/**
	 * Starts true, so the first bind attaches adapter1; scrollToCurrent also reads it to map the
	 * current index to a row.
	 */
	private boolean descending = true;
	private TextView sortText = null;
	private boolean sortEnabled = false;
	private View divider1 = null;
	private View refreshView = null;
	private WaitingDialog waitingDialog = null;
	
	/**
	 * Item ids are always indexes into chapters, in both sort orders; onItemClick forwards them
	 * and getView compares them with the reading record's current index.
	 */
	class ChapterAdapter extends BaseAdapter{

		public class ViewHolder{
			TextView name;
			View divider;
			TextView tag;
		}
		private LayoutInflater inflater = null;
		public ChapterAdapter(){
			this.inflater = LayoutInflater.from(ChapterListPopupWindow2.this.context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.listview_item_chapter, parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.textview_chapter_name);
				holder.divider = convertView.findViewById(R.id.divider);
				holder.tag = (TextView)convertView.findViewById(R.id.textview_chapter_tag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ChapterMeta chapter = (ChapterMeta) this.getItem(position);
			if(null != chapter){
				holder.name.setText(chapter.title);
						
				// With no record, or a read mode other than 1, the downloaded count is tried first
				// and the unread count is used only if that is zero or less; in read mode 1 only
				// the unread count is used.
				int price = 0;
				if(BookCache.getCurrentRecord() == null || BookCache.getCurrentRecord().getReadMode() != 1){
					price = BookGetter.getInstance().getDownloadedCount(BookCache.currentBookId, chapter.id);
					if(price <= 0){
						 price = BookGetter.getInstance().getUnreadCount(BookCache.currentBookId, chapter.id);	 
					}
				}else{
					price = BookGetter.getInstance().getUnreadCount(BookCache.currentBookId, chapter.id);					
				}
				
				// The tag shows for values below 300 other than -1: 120 shows it, while -1 or 500
				// hides it.
				if(price != -1 && price < 300){
					holder.tag.setVisibility(View.VISIBLE);
				}else{
					holder.tag.setVisibility(View.GONE);
				}
				
				// Colour order: the current chapter is orange whatever its count; otherwise a
				// count of 0 or more gets the normal text colour and a negative count the dimmed
				// one.
				if(BookCache.getCurrentRecord() != null &&
						this.getItemId(position) == (long)BookCache.getCurrentRecord().getCidx()){
					
					holder.name.setTextColor(parentView.getResources().getColor(R.color.orange));
					
				}else if(price >= 0){
							
					if(nightMode){
						holder.name.setTextColor(parentView.getResources().getColor(R.color.text_brown));
					}else{
						holder.name.setTextColor(parentView.getResources().getColor(R.color.black));
					}
					
				}else{
					if(nightMode){
						holder.name.setTextColor(parentView.getResources().getColor(R.color.night_white));
					}else{
						holder.name.setTextColor(parentView.getResources().getColor(R.color.gray));
					}
				}
				
				if(nightMode){
					holder.divider.setBackgroundResource(R.color.black);
				}else{
					holder.divider.setBackgroundResource(R.color.divider8_color);
				}
			}
			
			return convertView;
		}

		@Override
		public int getCount() {
			if(ChapterListPopupWindow2.this.chapters == null){
				return 0;
			}else{
				return ChapterListPopupWindow2.this.chapters.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null, and getView then leaves the row's contents
			// untouched.
			if(position < 0 || position >= this.getCount()){
				return null;
			}else{
				return ChapterListPopupWindow2.this.chapters.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}
	
	/**
	 * Builds the window at full width and content height; showPopupInternal resizes it on every
	 * show. The waiting dialog forwards its clicks to this dialog's onClick.
	 */
	public ChapterListPopupWindow2(Context context, ViewGroup parent, int width, int height, int readerMode) {
		super(context, ThemeManager.getInstance().getThemeResId());
		
		
		this.context = context;
		this.parentView = parent;
		this.dialog = this;		
		initialized = false;
		this.readerMode = readerMode;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(ReadSettings.getInstance().isFullScreen()){
			SystemUiUtils.applyTheme(this);
		}
		
		this.setContentView(R.layout.popupwindow_chapter_list);
				
		Window win = this.getWindow();
		android.view.WindowManager.LayoutParams lzp = win.getAttributes();
		lzp.width = LayoutParams.MATCH_PARENT;
		lzp.height = LayoutParams.WRAP_CONTENT;									
		lzp.gravity = Gravity.LEFT;									
		lzp.x = 0;
		this.onWindowAttributesChanged(lzp);
		
		win.setBackgroundDrawable(null);
		win.setWindowAnimations(R.style.PopupAnimation);
		setCanceledOnTouchOutside(true);
		
		setSkipWindowType(true);
		
		this.adapter1 = new ChapterAdapter();
		
		this.adapter2 = new ChapterAdapter(){

			@Override
			public Object getItem(int position) {
				int count = this.getCount();
				if(position < 0 || position >= count){
					return null;
				}else{
					// Position 0 maps to the last chapter: with 5 chapters, positions 0 to 4 read
					// indexes 4 to 0.
					return ChapterListPopupWindow2.this.chapters.get(count - 1 - position);
				}
			}

			@Override
			public long getItemId(int position) {
				// Mirrors getItem so clicks and the current-chapter highlight still use the real
				// index in chapters.
				return this.getCount() - 1 - position;
			}
			
		};
		
		this.waitingDialog = new WaitingDialog(this.context);
		this.waitingDialog.setClickListener(this);
	}

	public void setChapterListener(ChapterListener listener){
		this.listener = listener;
	}
	
	public void setNewestListener(NewestListener listener){
		this.newestListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The dialog is dismissed even without a listener; the listener receives a fixed 1.
		case R.id.line_global_newest:{
			if(null != this.newestListener){
				Analytics.logEvent(this.context, "huanyuan003");
				this.newestListener.onNewestSelected(1);
			}
			this.dismiss();
		}break;

		case R.id.layout_button_sort:{
			// The order is changed by swapping adapters; the chapters list itself is never
			// reordered.
			this.descending = !this.descending;
			updateSortButton(descending);
		}break;
				
		case R.id.img_button_refresh:{
			if(null != this.listener){
				// force is true here, while showPopupInternal asks with false on every show.
				this.listener.onRefreshRequest(true);
			}
		}break;
		}
	}
	
	@Override
	public void show() {
		showPopup(true);
	}

	public void showPopup(boolean requestNew) {
		showPopupInternal(requestNew, true);
	}
	
	public void showPopupInternal(boolean requestNew, boolean animation) {
		// bindViews must run before the lines below touch refreshView, divider1 or listView.
		if(!initialized){
			this.bindViews();
			this.initialized = true;
		}
		
		refreshView.setVisibility(View.VISIBLE);
		this.divider1.setVisibility(View.VISIBLE);
		
		// Every show asks the listener for a non-forced refresh before the window is displayed.
		if(null != this.listener){
			this.listener.onRefreshRequest(false);
		}
		
		final Point point = ScreenUtils.getReadViewSize(context); 
		Window win = this.getWindow();
		android.view.WindowManager.LayoutParams lzp = win.getAttributes();
		// Leaves 50dp of the read view uncovered on the right, since gravity is left: a 1080px
		// view at 3x density gives 1080 - 150 = 930px.
		lzp.width = point.x - TaskUtils.dpToPx(50.0f);
		lzp.height = LayoutParams.MATCH_PARENT;									
		lzp.gravity = Gravity.LEFT;									
		lzp.x = 0;
		this.onWindowAttributesChanged(lzp);
		
		// Any exception while scrolling is swallowed, so it cannot stop the dialog from showing.
		try{
			this.scrollToCurrent();
		}catch(Exception e){}
		
		if(ReadSettings.getInstance().isFullScreen()){
			SystemUiUtils.applyTheme(this);
		}
		
		super.show();
	}

	@Override
	public void dismiss() {
		dismissPopup(true);
	}
	
	public void dismissPopup(boolean animation) {
		// super.dismiss runs only while the dialog is showing, but the waiting dialog is hidden
		// either way.
		if(this.isShowing()){
			super.dismiss();
		}
		
		this.waitingDialog.hide();
	}
	
	protected void bindViews(){
		
		// Lookups go through the dialog's content view set in the constructor. The newest row
		// starts hidden until updateChapterList finds a newest title.
		this.newestLine = (LineLayout)dialog.findViewById(R.id.line_global_newest);
		this.newestLine.setBackgroundResource(R.drawable.clickable);
		this.newestLine.setVisibility(View.GONE);
		this.newestLine.setOnClickListener(this);
		
		this.chapterNumTextview = (TextView)dialog.findViewById(R.id.text_view_book_chapter_num);
		this.sortText = (TextView)dialog.findViewById(R.id.img_button_sort);
		dialog.findViewById(R.id.layout_button_sort).setOnClickListener(this);
		
		this.refreshView = dialog.findViewById(R.id.img_button_refresh);
		this.refreshView.setOnClickListener(this);
		
		this.listView = (ListView) dialog.findViewById(R.id.listView_chapter);
		this.divider1 = dialog.findViewById(R.id.divider_2);

		// Attaches the first adapter, so sortText and listView must already be bound.
		updateSortButton(descending);
		
		this.listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(ChapterListPopupWindow2.this.listener != null){
					// id is the chapter index for both adapters, so the listener gets the same
					// value whatever the sort order.
					ChapterListPopupWindow2.this.listener.onChapterClick((int)id);
				}
				ChapterListPopupWindow2.this.dismiss();
			}
		});
		
		// Night styling applies only in reader mode 1 with the night theme.
		if(readerMode == 1 && ReadSettings.getInstance().isNightTheme()){
			dialog.findViewById(R.id.layout_base).setBackgroundColor(context.getResources().getColor(R.color.ui_black));
			this.nightMode = true;
		}	else {
			this.nightMode = false;
		}		
	}
	
	private void updateSortButton(boolean desc){
		if(desc){
			sortText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_desc, 0, 0, 0);
			sortText.setText(context.getString(R.string.com_action_sort_dec));
			
			this.listView.setAdapter(adapter1);
		}else{
			sortText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_asc, 0, 0, 0);
			sortText.setText(context.getString(R.string.com_action_sort_asc));
			
			this.listView.setAdapter(adapter2);
		}
	}
	
	private void scrollToCurrent(){
		ReadRecord record = BookCache.getCurrentRecord();
		// A current index of 0 skips scrolling and leaves the list where it was.
		if (null != record && 0 != record.getCidx()) {
			int idx = record.getCidx();
			// In reversed order the index is mirrored: with 100 rows, chapter 10 is row 89.
			if(!descending){
				idx = this.listView.getCount() - 1 - idx;
			}
			// Selects the row four above the current chapter so it is not pinned to the top: row
			// 89 selects 85, and rows 0 to 3 select 0.
			idx = idx < 4 ? 0 : (idx - 4);
			final int selectIdx = idx;
			
			this.listView.setSelection(selectIdx);
		}
	}
	
	/**
	 * 
	 * @param book
	 * @param hidewaiting 为 true 时不提示目录更新成功
	 */
	public void updateChapterList(BookData book, boolean hidewaiting) {
		// Hidden first so the waiting dialog is gone on every early return below.
		this.waitingDialog.hide();
		
		// The error toast also fires for a book whose chapter list is empty; that book still
		// updates the title, count and list below.
		if(null == book || null == book.mBookMeta || book.isChapterListEmpty()){
            Toast.makeText(ReaderApplication.getAppContext(), 
            		this.context.getString(R.string.err_net), Toast.LENGTH_SHORT).show();
		}
		
		if(null == book || null == book.mBookMeta){
			return;
		}
		
		// listView stays null until the first show binds views, so updates before then are
		// dropped.
		if (null == this.listView) {
			LogUtil.error("ChapterListPopupWindow", "list is null!");
			return;
		}
		
		String title = book.mBookMeta.getBookName();
		if(null == book.mChapterList || TextUtils.isEmpty(book.mChapterList.getSiteName())){
			title = book.mBookMeta.getBookName();
		}else{
			title = book.mBookMeta.getBookName() + " - " + book.mChapterList.getSiteName();
		}
		
		((TextView)dialog.findViewById(R.id.textView_book_chapter)).setText(title);

		int num = 0;
		if(null != book.mChapterList){
			num = book.mChapterList.mChapters.size();
		}
		this.chapterNumTextview.setText(ReaderApplication.getAppContext().getString(R.string.chapter_list_count_label, Integer.valueOf(num)));
		
		// hidewaiting suppresses only this success toast; the error toast above still shows.
		if (!book.isChapterListEmpty() && !hidewaiting) {
			TaskUtils.showToast(ReaderApplication.getAppContext(),
					R.string.message_update_chapter_list_srcc);
		}
		
		//show newest
		boolean merge = null != book.mBookMeta ? !book.mBookMeta.isNewestHidden() : false;
		if(merge){
			String newest = book.mBookMeta.getNewestChapter();
			if(StringUtils.isBlank(newest)){
				this.newestLine.setVisibility(View.GONE);
			}else{
				this.newestLine.setVisibility(View.VISIBLE);
				this.newestLine.setText("最新：" + newest);
			}
		}
		
		if (null == this.chapters) {
			this.chapters = new ArrayList<ChapterMeta>();
		}

		this.chapters.clear();
		// Like the count above, a null mChapterList leaves the list empty.
		if(null != book.mChapterList){
			this.chapters.addAll(book.mChapterList.mChapters);
		}

		
		// Both adapters are notified because either one may be the attached adapter.
		if(adapter1 != null){
			adapter1.notifyDataSetChanged();
		}
		
		if(adapter2 != null){
			adapter2.notifyDataSetChanged();
		}
		this.scrollToCurrent();
	}
	
	public void onChapterChanged(int chapterIdx) {
	}
	
	/**
	 * onChapterClick receives an index into chapters, whatever the sort order.
	 */
	public static interface ChapterListener{
		void onRefreshRequest(boolean force);
		void onChapterClick(int pos);
	}
	
	public static interface NewestListener{
		void onNewestSelected(int nids);
	}
}
