/*
 * Shows a row of equal-width tabs built from TabItem values and keeps them in step with a
 * ViewPager. Clicking a tab sets the pager's page, and the pager callbacks mark the selected tab
 * and move an underline. The underline is two thirds of one tab wide and centered in it; onMeasure
 * computes it on first measure or after an orientation change, and onPageScrolled slides it in
 * proportion to scroll progress. setViewPager only stores the pager and does not register this
 * view as its listener. Each tab also has a point dot, and hiding a visible dot clears an update
 * tip.
 */
package com.zalratec.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.control.UpdateManager;
import com.zalratec.control.UserInfoManager;
import com.suku.book.R;

import java.util.ArrayList;

public class TabIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener{

	private ViewPager viewPager;
	private ArrayList<TabItem> titles;
	private LayoutParams itemParams;
	private ArrayList<View> tabViews;
	private ColorStateList textColor;
	private Paint paint;
	private float textSize;
	/**
	 * Starts at -1 so the first measure always counts as an orientation change.
	 */
	private int orientation = -1;
	private boolean showIndicator;
	private Rect indicatorRect;
	private int measuredWidth, measuredHeight;
	private final float tabWidthRatio = 0.6666667f;
	/**
	 * Underline thickness in pixels; the underline sits at the bottom edge of this view.
	 */
	private int scrollHeight;

	public TabIndicator(Context context) {
		this(context, null);
	}

	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			// Resources are not read in the layout editor, and initViews is skipped there too.
			scrollHeight = getResources().getDimensionPixelOffset(R.dimen.tabhost_scroll_height);
			if (attrs != null) {
				TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TabIndicator);
				this.textColor = array.getColorStateList(1);
				// 0 when the attribute is missing; createTabView then keeps the layout's own text
				// size.
				this.textSize = array.getDimensionPixelSize(2, 0);
				this.showIndicator = array.getBoolean(0, false);
				array.recycle();
			}
			this.initViews();
		}
	}

	private void initViews() {
        // LinearLayout normally skips onDraw, and the underline is drawn there.
        setWillNotDraw(false);
		// Width 0 with weight 1 makes every tab share the width equally; all tabs reuse this one
		// params object.
		this.itemParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        this.paint = new Paint();
        this.paint.setColor(getResources().getColor(R.color.orange));
	}

	public void setTitle(ArrayList<TabItem> titles) {
		this.titles = titles;
		buildTabs();
	}

	public void setViewPager(ViewPager pager) {
		this.viewPager = pager;
	}

	 /**
	  * Tab views are appended to the existing children; the first tab is marked selected
	  * regardless of the pager's current page, and an empty list adds nothing.
	  */
	 private void buildTabs() {
        this.tabViews = new ArrayList<View>();
        if (titles != null && titles.size() > 0) {

            for (int i = 0; i < titles.size(); i++) {
                View v = createTabView(titles.get(i));
                tabViews.add(v);
            }
            
            for (int i = 0; i < tabViews.size(); i++) {
            	View tabView = tabViews.get(i);
            	addView(tabView, itemParams);
            }
            
            tabViews.get(0).setSelected(true);
        }
        // Placeholder underline; onMeasure replaces it once titles and pager are both set.
        indicatorRect = new Rect(1, 1, 1, 1);
    }
	 
	 private View createTabView(TabItem item) {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.tabhost_indicator, null);
		TextView titleTV = (TextView) v.findViewById(R.id.tabhost_indicator);
		
		// A positive resource id wins; the string constructor leaves titleResId at 0, so its title
		// text is used.
		if (item.titleResId > 0) {
			titleTV.setText(item.titleResId);
		} else {
			titleTV.setText(item.title);
		}
		
		if (textColor != null) {
			titleTV.setTextColor(textColor);
		}
		
		if (textSize > 0) {
			titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
		}
		
		// Puts the icon above the text; an id of 0 means no icon.
		titleTV.setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0);
		v.setOnClickListener(this);
		return v;
	}
	 
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showIndicator && indicatorRect != null) {
			canvas.drawRect(indicatorRect, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int currentOrientation = getResources().getConfiguration().orientation;

		// Recomputes only on first measure or after an orientation change, and only once titles
		// and pager exist; otherwise onPageScrolled keeps the position current.
		if ((measuredHeight == 0 || orientation != currentOrientation) && titles != null && viewPager != null) {
			orientation = currentOrientation;
			measuredWidth = getMeasuredWidth();
			measuredHeight = getMeasuredHeight();
			indicatorRect = new Rect(0, measuredHeight - scrollHeight, 0, measuredHeight);
			//绘制三分之二宽的游标
			indicatorRect.left = (int) (viewPager.getCurrentItem() * measuredWidth / titles.size() + measuredWidth * (1 - tabWidthRatio) * 0.5 / titles.size());
			indicatorRect.right = indicatorRect.left + measuredWidth / titles.size() - (int) (measuredWidth * (1 - tabWidthRatio) / titles.size());
		}
	}
	 
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (showIndicator) {
			// positionOffset is the fraction of the way to the next page; page 0 at offset 0.5
			// with width 900 puts left at about 150 + 50 = 200.
			indicatorRect.left = (int) (measuredWidth * position / titles.size() + measuredWidth * positionOffset / titles.size() + measuredWidth * (1 - tabWidthRatio) * 0.5 / titles.size());
			indicatorRect.right = indicatorRect.left + measuredWidth / titles.size() - (int) (measuredWidth * (1 - tabWidthRatio) / titles.size());
			invalidate();
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Marks only the new page's tab as selected.
		for (int i = 0; i < tabViews.size(); i++) {
			tabViews.get(i).setSelected(i == position);
		}
		
		// Hides the dot on the tab that was just selected.
		updatePointIndicator(position, false);
	}

	@Override
	public void onPageScrollStateChanged(int status) {
	}

	@Override
	public void onClick(View v) {
		// Ignores clicks from views that are not tabs; jumps to the new page without smooth
		// scrolling and does nothing if the tab is already current.
		if (tabViews.contains(v) && viewPager != null) {
			if (!tabViews.get(viewPager.getCurrentItem()).equals(v)) {
				viewPager.setCurrentItem(tabViews.indexOf(v), false);
			}
		}
	}
	
	public void updatePointIndicator(int position, boolean show) {
		// Positions at or beyond the tab count are ignored.
		if (position < tabViews.size()) {
			ImageView pointIndicator = (ImageView) (tabViews.get(position)).findViewById(R.id.point_indicator);
			
			// The update tip and main-page flag are cleared only when a visible dot is being
			// hidden, not on each call.
			if (pointIndicator.getVisibility() == View.VISIBLE && !show) {
				// 消除点
				UpdateManager.getInstance(getContext()).dismissTip("update_show_int_tab");
				UserInfoManager.getInstance().setNeedIndicatorOnMainpage(false);
			}
			pointIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	public static class TabItem {
		String title;
		int titleResId, iconResId;
		
		public TabItem(int titleResId, int iconResId) {
			this.titleResId = titleResId;
			this.iconResId = iconResId;
		}
		
		public TabItem(String title, int iconResId) {
			this.title = title;
			this.iconResId = iconResId;
		}
	}
}
