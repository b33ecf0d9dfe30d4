/*
 * Collapses a FixedListView to its first maxLines rows and lets a toggle button or expand view
 * animate it between that capped height and its full height. setAdapter sets needsMeasure, and the
 * next onMeasure then computes the full list height, caps the list and reveals the toggle controls
 * only when there are more children than maxLines. onClick flips the state, picks a target
 * container height and starts a HeightAnimation. Each frame of that animation sets the container's
 * layout height and the list's cap, which is the container height minus heightOffset from the
 * global layout listener, and fades the list's alpha. Touches are intercepted until the animation
 * ends.
 */
package com.zalratec.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.suku.book.R;

/**
 * 收起时最多展示maxLines项的列表，可展开显示全部子项
 *
 */
public class ExpandableListView extends LinearLayout implements View.OnClickListener {
	/**
	 * Called from onClick with the new state, after the flag flips and before the height animation
	 * starts.
	 */
	public static interface OnStateChangeListener {
		/**
		 * 展开收起状态改变后的回调接口
		 * 
		 * @param isExpanded
		 *            展开或收起
		 */
		void onStateChanged(boolean isExpanded);
	}

	// attrs
	private int maxLines;
	/**
	 * Length of each height animation in milliseconds, default 300, applied in the HeightAnimation
	 * constructor.
	 */
	private int animDuration;
	/**
	 * Alpha the list jumps to when an animation starts; frames ramp it linearly back to 1, and a
	 * value of exactly 1 skips the ramp.
	 */
	private float fadeAlpha;
	/**
	 * iconDown is shown while expanded is true and iconUp otherwise; both fall back to bundled
	 * drawables when the attribute is absent.
	 */
	private Drawable iconUp;
	private Drawable iconDown;

	// optional map that records the state under stateKey
	private SparseBooleanArray stateMap;
	private int stateKey;

	// not expand in default
	private boolean expanded = true;
	private boolean animating;
	/**
	 * Starts true and is set again by setAdapter; onMeasure clears it after one capping pass, so
	 * data changes reported only through the list's observer do not re-run that pass.
	 */
	private boolean needsMeasure = true;

	/**
	 * Space taken by non-list children, which is container height minus list height; it is
	 * subtracted from animated container heights to get the list's cap.
	 */
	private int heightOffset;
	/**
	 * Container height captured just before growing, so the next toggle can animate back to it.
	 */
	private int collapsedHeight;
	/**
	 * Uncapped list height from getMaxHeight, which is the first child's height times the child
	 * count.
	 */
	private int fullHeight;

	/**
	 * Bound in bindViews and used without null checks, so the inflated layout must contain a
	 * FixedListView with id expandable_text.
	 */
	protected FixedListView contentList;
	protected View expandView;
	protected ImageButton toggleButton;
	private OnStateChangeListener stateListener;

	// ========================= constructor ================================

	public ExpandableListView(Context context) {
		// Reads no attributes, so maxLines, animDuration and fadeAlpha stay 0, the icons stay null
		// and no layout listener is added.
		super(context);
	}

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	@TargetApi(11)
	public ExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}

	// ========================== override ==================================

	@Override
	public void onClick(View view) {
		// ignore clicks while the toggle button is hidden
		if (toggleButton != null && toggleButton.getVisibility() != View.VISIBLE) {
			return;
		}

		// onMeasure shows the controls only when the list has more children than maxLines, so
		// clicks on a short list do nothing.
		if (expandView != null && expandView.getVisibility() != View.VISIBLE) {
			return;
		}

		// A true flag is the state that onMeasure caps to maxLines rows and that animates back to
		// collapsedHeight; false shows every row.
		expanded = !expanded;
		if (toggleButton != null) {
			toggleButton.setImageDrawable(expanded ? iconDown : iconUp);
		}

		if (stateMap != null) {
			stateMap.put(stateKey, expanded);
		}

		animating = true;

		Animation animation;
		if (expanded) {
			animation = new HeightAnimation(this, getHeight(), collapsedHeight);
		} else {
			collapsedHeight = getHeight();
			// Grows by the part of the list still hidden: a container of 380, a list of 320 and a
			// fullHeight of 480 give 380 + 480 - 320 = 540.
			animation = new HeightAnimation(this, getHeight(), getHeight() + fullHeight - contentList.getHeight());
		}

		if (stateListener != null) {
			stateListener.onStateChanged(expanded);
		}

		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				setViewAlpha(contentList, fadeAlpha);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The last frame has already written the end height into the layout params, so the
				// size stays after the transformation is cleared.
				clearAnimation();
				animating = false;
			}
		});

		clearAnimation();
		startAnimation(animation);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		// while animating, children don't get touch events
		return animating;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	@Override
	protected void onMeasure(int w, int h) {
		// only the first measure after an adapter change adjusts the heights
		if (needsMeasure == false || this.getVisibility() == GONE) {
			super.onMeasure(w, h);
			return;
		}

		needsMeasure = false;

		if (expandView != null) {
			// Hidden so the first measurement covers the list alone; they reappear below only when
			// capping is needed.
			expandView.setVisibility(GONE);
		}
		if (toggleButton != null) {
			toggleButton.setVisibility(GONE);
		}

		super.onMeasure(w, h);
		if (contentList.getChildCount() > maxLines) {
			fullHeight = contentList.getMaxHeight();
			if (expanded) {
				// Rows are taken as equal height: 12 children totalling 480 px with maxLines 8 cap
				// at 480 / 12 * 8 = 320 px, using integer division.
				contentList.setMaxViewHeight(fullHeight / contentList.getChildCount() * maxLines);
			}
			if (toggleButton != null) {
				toggleButton.setVisibility(VISIBLE);
			}
			if (expandView != null) {
				expandView.setVisibility(VISIBLE);
			}
			// Measured again because the new cap and the revealed controls change the children's
			// sizes.
			super.onMeasure(w, h);
		}
	}

	// =================================== public ===============================

	/**
	 * 给ExpandableListView设置适配器
	 * 
	 * @param adapter
	 *            数据源适配器
	 */
	public void setAdapter(ListAdapter adapter) {
		this.needsMeasure = true;
		contentList.setAdapter(adapter);
	}

	/**
	 * 给ExpandableListView子项设置Click事件监听器
	 * 
	 * @param listener
	 *            子项Click事件监听器
	 */
	public void setOnItemClickLinstener(FixedListView.OnItemClickListener listener) {
		contentList.setOnItemClickListener(listener);
	}

	/**
	 * 展开收起状态改变监听器
	 * 
	 * @param onStateChangeListener
	 *            状态改变回调接口
	 */
	public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
		this.stateListener = onStateChangeListener;
	}

	// ======================================= private ============================

	private void initAttributes(AttributeSet attrs) {
		// Attributes are read from the ExpandableTextView styleable by raw index, with defaults of
		// 8 rows, 300 ms and 0.7 alpha.
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		maxLines = ta.getInt(6, 8);
		animDuration = ta.getInt(1, 300);
		fadeAlpha = ta.getFloat(0, 0.7f);
		iconDown = ta.getDrawable(4);
		iconUp = ta.getDrawable(2);
		if (iconDown == null) {
			iconDown = getResources().getDrawable(R.drawable.icon_down);
		}
		if (iconUp == null) {
			iconUp = getResources().getDrawable(R.drawable.icon_up);
		}

		ta.recycle();

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Recomputed after every global layout, so HeightAnimation subtracts the current
				// height of the non-list children.
				heightOffset = getHeight() - contentList.getHeight();
			}
		});
	}

	private static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private void bindViews() {
		contentList = ((FixedListView) findViewById(R.id.expandable_text));
		expandView = findViewById(R.id.expand_collapse_view);
		if (expandView != null) {
			expandView.setOnClickListener(this);
		}
		toggleButton = (ImageButton) findViewById(R.id.expand_collapse);
		if (toggleButton != null) {
			toggleButton.setImageDrawable(expanded ? iconDown : iconUp);
			toggleButton.setOnClickListener(this);
		}
	}

	// alpha动画，在改变列表的height时同时改变列表的alpha，起到淡化进入或淡化退出的效果
	@TargetApi(11)
	private static void setViewAlpha(View v, float value) {
		// setAlpha exists from API 11 on; earlier versions hold the value with a zero-length
		// AlphaAnimation that fills after.
		if (isHoneycomb()) {
			v.setAlpha(value);
		} else {
			AlphaAnimation alpha = new AlphaAnimation(value, value);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			v.startAnimation(alpha);
		}
	}

	// height 动画：listView的maxviewHeight
	protected class HeightAnimation extends Animation {
		private final int startHeight;
		private final int endHeight;
		private final View targetView;

		public HeightAnimation(View targetView, int startHeight, int endHeight) {
			this.targetView = targetView;
			this.startHeight = startHeight;
			this.endHeight = endHeight;
			setDuration(animDuration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear in interpolated time: going from 320 to 540, the height at 0.5 is 320 + 220 *
			// 0.5 = 430.
			int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
			contentList.setMaxViewHeight(newHeight - heightOffset);
			if (Float.compare(fadeAlpha, 1f) != 0) {
				// Ramps from fadeAlpha at time 0 to 1 at time 1; with 0.7, the alpha halfway is
				// 0.7 + 0.3 * 0.5 = 0.85.
				setViewAlpha(contentList, fadeAlpha + (1 - fadeAlpha) * interpolatedTime);
			}
			// Sets the container height directly in its layout params; requestLayout on the list
			// then re-measures with both new values.
			targetView.getLayoutParams().height = newHeight;
			contentList.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
}
