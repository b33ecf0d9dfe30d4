/*
 * Shows a text cut to a number of lines, with a toggle button that animates the view's height
 * between the cut text and the full text. setText marks the next measure as a relayout. onMeasure
 * then measures the text without a limit; only when the text has more lines than the limit does it
 * record the full text height, apply the limit, show the button and record the collapsed height
 * and the space below the text. onClick flips the state, runs HeightAnimation toward the recorded
 * target while intercepting touches, and tells the listener.
 */
package com.zalratec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suku.book.R;

/**
 * 收起时最多显示maxCollapsedLines行的文本，点击按钮可展开显示全部
 *
 * Children: a TextView with id expandable_text and an ImageButton with id expand_collapse. When
 * the layout gives none, they are created here.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
	public static interface OnStateChangeListener {
		/**
		 * 展开收起状态改变后的回调接口
		 *
		 * @param isExpanded
		 *            true when the whole text now shows
		 */
		void onStateChanged(boolean isExpanded);
	}

	// attrs (indices into R.styleable.ExpandableTextView)
	private int maxCollapsedLines = 8;
	private int animDuration = 300;
	private float animAlphaStart = 0.7f;
	private Drawable expandDrawable;
	private Drawable collapseDrawable;
	private float contentTextSize = 0;
	private boolean toggleOnTextClick = false;

	protected TextView textView;
	protected ImageButton toggleButton;

	/**
	 * Starts true and is set true for every new text; the measure pass and the toggle read it to
	 * pick the line limit and the animation target.
	 */
	private boolean collapsed = true;
	/**
	 * Set by setText and consumed by the next measure of a visible view, so the heights are worked
	 * out once per text, not on every pass.
	 */
	private boolean relayout;
	private boolean animating;
	/**
	 * Height of the text with all its lines plus compound padding, from the last relayout; it sets
	 * the expand target.
	 */
	private int textHeightWithMaxLines;
	private int collapsedHeight;
	/**
	 * Collapsed measured height minus the text's own height, such as the button row.
	 * HeightAnimation subtracts it to get the text's maximum height.
	 */
	private int marginBetweenTxtAndBottom;
	private OnStateChangeListener stateListener;

	public ExpandableTextView(Context context) {
		super(context);
		initAttributes(null);
		// A view created in code is never inflated, so its children are looked up or created here.
		bindViews();
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated views bind their children in onFinishInflate, once the XML children exist.
		initAttributes(attrs);
	}

	public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}

	private void initAttributes(AttributeSet attrs) {
		setOrientation(VERTICAL);
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
			// The plain indices stand for entries of R.styleable.ExpandableTextView, so they must
			// keep matching that array's order.
			animAlphaStart = ta.getFloat(0, animAlphaStart);
			animDuration = ta.getInt(1, animDuration);
			collapseDrawable = ta.getDrawable(2);
			// Zero means unset, and bindViews then keeps the text view's own size.
			contentTextSize = ta.getDimension(3, 0);
			expandDrawable = ta.getDrawable(4);
			toggleOnTextClick = ta.getBoolean(5, false);
			maxCollapsedLines = ta.getInt(6, maxCollapsedLines);
			ta.recycle();
		}
		if (expandDrawable == null) {
			expandDrawable = getResources().getDrawable(R.drawable.icon_down);
		}
		if (collapseDrawable == null) {
			collapseDrawable = getResources().getDrawable(R.drawable.icon_up);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	private void bindViews() {
		textView = (TextView) findViewById(R.id.expandable_text);
		if (textView == null) {
			textView = new TextView(getContext());
			textView.setId(R.id.expandable_text);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			textView.setLineSpacing(0, 1.2f);
			addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (contentTextSize > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);
		}
		if (toggleOnTextClick) {
			textView.setOnClickListener(this);
		}
		toggleButton = (ImageButton) findViewById(R.id.expand_collapse);
		if (toggleButton == null) {
			toggleButton = new ImageButton(getContext());
			toggleButton.setId(R.id.expand_collapse);
			toggleButton.setBackgroundDrawable(null);
			toggleButton.setContentDescription(getContext().getString(R.string.expandable_text_expand));
			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.RIGHT;
			addView(toggleButton, params);
		}
		// The button starts hidden; onMeasure shows it only when the text has more lines than
		// allowed.
		toggleButton.setImageDrawable(collapsed ? expandDrawable : collapseDrawable);
		toggleButton.setOnClickListener(this);
		toggleButton.setVisibility(GONE);
	}

	// ======================================= public ============================

	/** Sets the text; it shows collapsed again when it is longer than maxCollapsedLines. */
	public void setText(CharSequence text) {
		relayout = true;
		collapsed = true;
		textView.setText(text);
		// Empty or null text hides the whole view, and onMeasure skips the height work until the
		// view is visible again.
		setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
		// A running animation is dropped, and the fixed height left by the last one goes back to
		// WRAP_CONTENT so the new text is measured at its own size.
		clearAnimation();
		getLayoutParamsOrDefault().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		requestLayout();
	}

	/**
	 * 展开收起状态改变监听器
	 */
	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.stateListener = listener;
	}

	// ======================================= override ============================

	@Override
	public void onClick(View view) {
		// With a short text the button stays hidden, so a text click enabled by toggleOnTextClick
		// does nothing.
		if (toggleButton.getVisibility() != View.VISIBLE) {
			return;
		}
		collapsed = !collapsed;
		toggleButton.setImageDrawable(collapsed ? expandDrawable : collapseDrawable);
		toggleButton.setContentDescription(getContext().getString(
				collapsed ? R.string.expandable_text_expand : R.string.expandable_text_collapse));

		animating = true;
		Animation animation;
		if (collapsed) {
			// Collapsing goes back to the height recorded during the last collapsed measure.
			animation = new HeightAnimation(this, getHeight(), collapsedHeight);
		} else {
			// Expanding adds the text's hidden height to the current height. For example, a 200 px
			// view whose text shows 160 of 400 px grows to 200 + 400 - 160 = 440.
			animation = new HeightAnimation(this, getHeight(),
					getHeight() + textHeightWithMaxLines - textView.getHeight());
		}
		// Fill-after holds the end frame until onAnimationEnd clears the animation; the final
		// height stays in the layout parameters that HeightAnimation wrote.
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				textView.setAlpha(animAlphaStart);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				clearAnimation();
				animating = false;
				textView.setAlpha(1f);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		clearAnimation();
		startAnimation(animation);

		if (stateListener != null) {
			// The listener is called when the animation starts, not when it ends.
			stateListener.onStateChanged(!collapsed);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// while animating, children don't get touch events
		return animating;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the first measure after a new text works out the heights.
		if (!relayout || getVisibility() == GONE || textView == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		relayout = false;

		// Measured with all lines and no button first.
		toggleButton.setVisibility(GONE);
		// Measuring with no line limit and no button gives the text's true line count.
		textView.setMaxLines(Integer.MAX_VALUE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// For a short text the button stays hidden, and this measure is final.
		if (textView.getLineCount() <= maxCollapsedLines) {
			return;
		}

		textHeightWithMaxLines = realTextViewHeight(textView);
		if (collapsed) {
			// An expanded view keeps all its lines; only a collapsed one gets the limit.
			textView.setMaxLines(maxCollapsedLines);
		}
		toggleButton.setVisibility(VISIBLE);
		// Measured again so that the recorded heights include the line limit and the visible
		// button.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (collapsed) {
			collapsedHeight = getMeasuredHeight();
			marginBetweenTxtAndBottom = getMeasuredHeight() - textView.getMeasuredHeight();
		}
	}

	private static int realTextViewHeight(TextView view) {
		// getLineTop at the line count is the bottom of the last line; before a layout exists, the
		// measured height is used.
		int textHeight = view.getLayout() == null ? view.getMeasuredHeight()
				: view.getLayout().getLineTop(view.getLineCount());
		return textHeight + view.getCompoundPaddingTop() + view.getCompoundPaddingBottom();
	}

	private ViewGroup.LayoutParams getLayoutParamsOrDefault() {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Set on the view so that the height change in setText stays.
			setLayoutParams(params);
		}
		return params;
	}

	// height animation: the text's max height follows the whole view's height
	protected class HeightAnimation extends Animation {
		private final View targetView;
		private final int startHeight;
		private final int endHeight;

		public HeightAnimation(View view, int startHeight, int endHeight) {
			this.targetView = view;
			this.startHeight = startHeight;
			this.endHeight = endHeight;
			setDuration(animDuration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// The height moves linearly: at time 0.5 from 200 to 440 px the view is 320 px, and
			// the text may be at most 320 minus the bottom margin.
			final int newHeight = (int) ((endHeight - startHeight) * interpolatedTime + startHeight);
			textView.setMaxHeight(newHeight - marginBetweenTxtAndBottom);
			textView.setAlpha(animAlphaStart + interpolatedTime * (1.0f - animAlphaStart));
			if (interpolatedTime >= 1f) {
				// Done: the line limit takes over from the height.
				textView.setMaxLines(collapsed ? maxCollapsedLines : Integer.MAX_VALUE);
			}
			// Writing the height into the layout parameters and requesting a layout resizes the
			// view on each frame, and the last height stays there afterwards.
			targetView.getLayoutParams().height = newHeight;
			targetView.requestLayout();
		}

		@Override
		public boolean willChangeBounds() {
			// Tells the framework that this animation changes the view's size and not only how it
			// is drawn.
			return true;
		}
	}
}
