/*
 * A vertical pair of centred text views: a count in the main style colour above a smaller
 * description. The view also sets its own layout params with weight 1, so it is built to share a
 * horizontal row.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suku.book.R;

public class StatisticView extends LinearLayout {

	public StatisticView(Context context, String bookcaseDesc, int bookCount) {
		super(context);
		// 设置纵向布局
		setOrientation(VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		
		TextView num = new TextView(context);
		num.setText(String.valueOf(bookCount));
		num.setTextColor(getResources().getColor(R.color.main_style_color));
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension's pixel result.
		num.setTextSize(0, getResources().getDimension(R.dimen.medium_text_size));
		num.setLayoutParams(params);
		
		TextView desc = new TextView(context);
		desc.setText(bookcaseDesc);
		desc.setTextColor(getResources().getColor(R.color.normal_text_color));
		desc.setTextSize(0, getResources().getDimension(R.dimen.micro_text_size));
		params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);
		desc.setLayoutParams(params);
		
		addView(num);
		addView(desc);
		
		// Zero width with weight 1 makes sibling views in a horizontal parent split the row
		// evenly.
		LayoutParams statParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		statParams.gravity = Gravity.CENTER;
		setLayoutParams(statParams);
	}

}
