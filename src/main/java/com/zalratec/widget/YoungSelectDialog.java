/*
 * Shows a select dialog with its own layout, in which each row is a fixed 60dp strip: a check icon
 * region on the left and a text label on the right. It uses the parent's protected constructor,
 * which skips the parent's row building, then fills the inherited fields itself. It keeps the
 * parent's setTitle, selectItem and onClick. A row's checked state is shown by swapping the
 * checkbox icon when the row draws.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.suku.book.R;
import com.utils.TaskUtils;

public class YoungSelectDialog extends SelectDialog implements View.OnClickListener{

	public YoungSelectDialog(Context context, String title, String[] items, int selected){
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select_young);
		bindViews();
		// 添加子项和事件
		itemsLayout.removeAllViews();
		for(int i=0;i<items.length;i++){
			// The last-row flag picks a background with rounded corners.
			CheckableItem itemView = new YoungSelectItemView(context, i, (i+1) == items.length);
			itemsLayout.addView((View)itemView);
			itemView.setText(items[i]);
			itemView.setOnClickListener(this);
			
		}

		selectItem(selected);
		
		setTitle(title);

		// Makes the window background transparent, so only the dialog_select_young layout's own
		// drawing shows.
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);;
	}

	/**
	 * The parent's bindViews is private, so this copy fills the inherited fields from this
	 * layout's views.
	 */
	private void bindViews() {
		titleView = (TextView)findViewById(R.id.text_view_title);
		divider = findViewById(R.id.divider);
		itemsLayout = (LinearLayout)findViewById(R.id.layout_items);
	}
	
	private class YoungSelectItemView extends LinearLayout implements CheckableItem{

		private boolean checked = false;
		
		private ImageView checkIcon;
		private TextView label;
		
		public YoungSelectItemView(Context context, int idx, boolean isLast) {
			super(context);
			setOrientation(HORIZONTAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					TaskUtils.dpToPx(60.0f));
			setLayoutParams(lp);
			// With a single item the index-0 check wins, so that row gets no border.
			if(idx == 0){
				setBackgroundResource(R.drawable.clickable_no_border);
			}else if(isLast){
				setBackgroundResource(R.drawable.clickable_top_border_corners);
			}else{
				setBackgroundResource(R.drawable.clickable_top_border);
			}
			
			RelativeLayout layout = new RelativeLayout(context);
			checkIcon = new ImageView(context);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The icon sits on the right of its cell, which takes one third of the width (weight 1
			// of 3); the label takes the other two thirds.
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			layout.addView(checkIcon, rlp);
			lp = new LinearLayout.LayoutParams(
					0,
					LayoutParams.MATCH_PARENT,
					1.0f);
			addView(layout, lp);
			
			label = new TextView(context);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
			label.setTextColor(getResources().getColor(R.color.normal_text_color));
			label.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			lp = new LinearLayout.LayoutParams(
					0,
					LayoutParams.MATCH_PARENT,
					2.0f);
			lp.setMargins(TaskUtils.dpToPx(10.0f), 0, 0, 0);;
			addView(label, lp);
			
			setClickable(true);
			// The id is the row index, which the parent's onClick passes to the listener.
			setId(idx);
		}
		
		@Override
		protected void onDraw(Canvas canvas){
			// The icon is set from the flag each time the row draws, so setChecked shows up on the
			// next draw.
			if(checked){
				checkIcon.setImageResource(R.drawable.ic_checkbox_checked);
			}else{
				checkIcon.setImageResource(R.drawable.ic_checkbox_uncheck);
			}
			super.onDraw(canvas);
		}

		@Override
		public void setChecked(boolean val) {
			checked = val;
		}

		@Override
		public void setText(CharSequence text) {
			label.setText(text);
		}
		
	}
}
