/*
 * Builds a 30dp-high horizontal table row in which each string becomes a centred, equally wide
 * text cell. Thin vertical dividers sit before the first cell and after every cell. Static helpers
 * create the vertical and horizontal divider views.
 */
package com.zalratec.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suku.book.R;
import com.utils.TaskUtils;

public class TableRowView extends LinearLayout {
	
	public TableRowView(Context context, String... cells) {
		super(context);
		// The varargs strings become cells in the order given; with no strings the row holds only
		// the leading divider.
		populateCells(context, cells);
	}
	
	/** 添加列单元 */
	public void populateCells(Context context, String... cells) {
		Resources res = context.getResources();
		int height = TaskUtils.dpToPx(30f);
		float textSize = res.getDimension(R.dimen.small_text_size);
		int textColor = res.getColor(R.color.normal_text_color);
		// One params object shared by all cells: zero width with weight 1 gives every cell the
		// same share of the row.
		LinearLayout.LayoutParams params = 
				new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
		addView(createVerticalDivider(context)); // 左边加分隔线
		for (String cell : cells) {
			TextView tv = new TextView(context);
			tv.setText(cell);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(textColor);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			addView(tv, params);
			addView(createVerticalDivider(context)); // 右边加分隔线
		}
		// 整体样式
		setOrientation(HORIZONTAL);
		// Replaces the row's layout params: full parent width and a fixed 30dp height.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
	}
	
	/** 创建纵向分隔线 */
	public static View createVerticalDivider(Context context) {
		int width = TaskUtils.dpToPx(0.5f);
		View divider = new View(context);
		divider.setLayoutParams(
				new LayoutParams(width, LayoutParams.MATCH_PARENT));
		divider.setBackgroundResource(R.color.divider7_color);
		return divider;
	}

	/** 创建横向分隔线 */
	public static View createHorizontalDivider(Context context) {
		View divider = new View(context);
		divider.setLayoutParams(
				new LayoutParams(LayoutParams.MATCH_PARENT, TaskUtils.dpToPx(0.5f)));
		divider.setBackgroundResource(R.color.divider7_color);
		return divider;
	}
}
