/*
 * Shows a single-choice list dialog with one checkable text row per string. It marks the selected
 * row with a check bitmap, passes the tapped row's id to an OnItemClickListener, then dismisses.
 * Each row's id equals its index, so the ids used by the listener, selectItem, setItemText and
 * getItemView are all positions in itemsLayout. The protected constructor builds nothing, which
 * lets a subclass load its own layout and rows and still reuse setTitle, selectItem and onClick
 * through the protected fields.
 */
package com.zalratec.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.StringUtils;

public class SelectDialog extends Dialog implements View.OnClickListener{
	
	protected Context context;
	
	protected Bitmap checkBitmap = null;
	protected Rect checkBounds = null;
	protected CheckableItem selectedItem = null;
	
	protected Object tag = null;
	protected boolean showDivider = true;
	
	protected TextView titleView;
	protected View divider;
	protected LinearLayout itemsLayout;

	private OnItemClickListener itemClickListener = null;
	
	public interface OnItemClickListener{
		void onClick(int itemId);
	}
	
	public interface CheckableItem{
		void setOnClickListener(View.OnClickListener listener);
		void setText(CharSequence text);
		void setChecked(boolean val);
	}
	
	protected SelectDialog(Context context){
		super(context);
		this.context = context;
	}
	
	/**
	 * -1 selects nothing, because selectItem ignores out-of-range indices.
	 */
	public SelectDialog(Context context, String title, String[] items){
		this(context, title, items,-1);
	}

	public SelectDialog(Context context, String title, String[] items, int selected){
		super(context);
		this.context = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select);
		bindViews();
		// 添加子项和事件
		itemsLayout.removeAllViews();
		for(int i=0;i<items.length;i++){
			CheckableItem itemView = new CheckableItemView(context, i);
			itemsLayout.addView((View)itemView);
			itemView.setText(items[i]);
			itemView.setOnClickListener(this);
			
		}

		// Must run after the rows are added, because selectItem checks the index against the child
		// count.
		selectItem(selected);
		
		setTitle(title);

		// Removes the window's default background.
		this.getWindow().setBackgroundDrawable(null);
	}

	public void setTitle(String title){
		// A blank title hides the title view. The divider is hidden only when showDivider is set;
		// otherwise it keeps its state from the layout.
		if(StringUtils.isBlank(title)){
			titleView.setVisibility(View.GONE);
			if(showDivider){
				divider.setVisibility(View.INVISIBLE);
			}
		}else{
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}
	}
	
	/** 
	 * 设置选择子项文字
	 * @param id
	 * @param string
	 */
	public void setItemText(int id, String string){
		View view = itemsLayout.getChildAt(id);
		if(view != null){
			// Only TextView rows are changed; other child views are left alone.
			if(view instanceof TextView){
				((TextView)view).setText(string);
			}
		}
	}
	
	public View getItemView(int index){
		if(itemsLayout != null){
			return itemsLayout.getChildAt(index);
		}
		return null;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener){
		itemClickListener = listener;
	}

	@Override
	public void onClick(View view) {
		// Every click dismisses the dialog. The listener is told only about checkable rows, and
		// the selection is not changed here.
		if(view instanceof CheckableItem){
			if(itemClickListener != null){
				itemClickListener.onClick(view.getId());
			}
		}
		this.dismiss();
	}
	
	private class CheckableItemView extends TextView implements CheckableItem{

		private boolean checked = false;
		
		public CheckableItemView(Context context,int idx) {
			super(context);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
			// The first row gets a background without a border, and each later row gets one with a
			// top border to separate it from the row above.
			if(idx == 0){
				setBackgroundResource(R.drawable.clickable_no_border);
			}else{
				setBackgroundResource(R.drawable.clickable_top_border);
			}
			int paddingH = TaskUtils.dpToPx(10.0f);
			int paddingV = TaskUtils.dpToPx(17.0f);
			setPadding(paddingH, paddingV, paddingH, paddingV);
			setClickable(true);
			// The id is the row index, and it is what onClick reports.
			setId(idx);
		}
		
		protected void onDraw(Canvas canvas){
			// The check image is scaled to the text height with its aspect ratio kept, then placed
			// 10dp from the right edge and centered vertically. For example, text size 40 with a
			// 20x30 bitmap gives width (40/30)*20 = 26; a row height of 100 gives top 31 and
			// bottom 71.
			if(checked){
				if(checkBitmap != null && checkBounds != null){
					int height = getMeasuredHeight();
					int width = getMeasuredWidth();
					int size = (int)getTextSize();
					int bitmapWidth = (int) ((float)size/checkBitmap.getHeight() * checkBitmap.getWidth());
					checkBounds.left = width - bitmapWidth - TaskUtils.dpToPx(10.0f);
					checkBounds.top = (height - size)/2+1;
					checkBounds.bottom = checkBounds.top + size;
					checkBounds.right = checkBounds.left + bitmapWidth;
					canvas.drawBitmap(checkBitmap, null, checkBounds,
							getPaint());
				}
			}
			// Drawn after the check image, so the text paints on top of it.
			super.onDraw(canvas);
		}

		@Override
		public void setChecked(boolean val) {
			// Only stores the flag; the check shows or hides the next time the row draws.
			checked = val;
		}
		
	}
	
	public void selectItem(int id) {
		if(id >=0 && id< itemsLayout.getChildCount()){
			// The bitmap and the rect are created on the first valid selection and shared by every
			// row.
			if(checkBitmap == null){
				checkBitmap = BitmapFactory.decodeResource(context.getResources(), 
						R.drawable.ic_checkbox_checked);
			}
			if(checkBounds == null){
				checkBounds = new Rect();
			}
			
			// The previous row is unchecked first, so only one row is ever marked.
			if(selectedItem != null){
				selectedItem.setChecked(false);
			}
			View view = itemsLayout.getChildAt(id);
			if(view instanceof CheckableItem){
				selectedItem = (CheckableItem)view;
				selectedItem.setChecked(true);
			}
		}
	}
	
	public void setTag(Object tag){
		this.tag = tag;
	}
	
	public Object getTag(){
		return tag;
	}

	private void bindViews() {
		titleView = (TextView)findViewById(R.id.text_view_title);
		divider = findViewById(R.id.divider);
		itemsLayout = (LinearLayout)findViewById(R.id.layout_items);
	}
}
