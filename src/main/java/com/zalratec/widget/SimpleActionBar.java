/*
 * Inflates a fixed header layout into this horizontal bar and keeps references to its back button,
 * title, "more" button, "more" text, search image and indicator view. The XML constructor first
 * reads theme defaults for the left icon and background, then lets layout attributes override them
 * and sets the title. Only that attribute path wires the left button to finish the activity; a bar
 * built in code gets that behavior from bindBackButton. The public setters act on the held child
 * views, which stay null in the layout editor because inflation is skipped there.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.BuildInfo;
import com.zalratec.activity.SearchActivity;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.LogUtil;

public class SimpleActionBar extends LinearLayout {

	/**
	 * Animations passed to overridePendingTransition when the left button finishes the activity;
	 * the click listeners read these fields at click time, so a later setAnim still takes effect.
	 */
	int enterAnim = R.anim.push_left_in, exitAnim = R.anim.push_right_out;
	private View headerView;
	private ImageButton leftButton;
	private View moreButton;
	private ImageView searchButton;
	private TextView titleView;
	private TextView moreTextView;
	/**
	 * Stored so the search button's default click handler can start the search screen, which it
	 * does only when this context is an Activity.
	 */
	private Context context;
	private View indicatorView;

	public SimpleActionBar(Context context) {
		this(context, null);
	}

	public SimpleActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor nothing is inflated, so every child-view field stays null there.
		if (!isInEditMode()) {
			applyAttributes(context, attrs);
		}
	}

	public void applyAttributes(Context context, AttributeSet attrs) {
		this.context = context;
		// With a non-null root, inflate attaches the layout to this bar and returns the bar
		// itself, so the lookups below search this view's children.
		headerView = LayoutInflater.from(context).inflate( R.layout.actionbar_simple_head, this);
		leftButton = (ImageButton) headerView.findViewById(R.id.actionbar_imagebutton_left);
		moreButton = headerView.findViewById(R.id.actionbar_more_btn);
		titleView = (TextView) headerView.findViewById(R.id.actionbar_content);
		moreTextView = (TextView) headerView.findViewById(R.id.actionbar_more_text);
		searchButton = (ImageView) headerView.findViewById(R.id.actionbar_image_button_search);
		indicatorView = headerView.findViewById(R.id.indicator);

		// Reads from the context's theme; indexes 1 and 0 are positions in the R.styleable.Theme
		// array, and missing entries fall back to the given defaults.
		TypedArray array = context.obtainStyledAttributes(R.styleable.Theme);
		int leftImageResId  = array.getResourceId(1, R.drawable.icon_pre_black);
		// Holds a color value rather than a resource id; it ends up in setBackgroundColor at the
		// end of this method.
		int bgResId  = array.getColor(0, getResources().getColor(R.color.white));
		//回收array，array不使用了
		array.recycle();
		
		// Layout attributes override the theme values; a bar created with null attrs keeps the
		// theme values, gets no title text and has no left-button listener until bindBackButton is
		// called.
		if (attrs != null) {
			array = context.obtainStyledAttributes(attrs, R.styleable.custom);
			int textColor = array.getColor(12, getResources().getColor(R.color.white));
			float textSize = array.getDimension(13, getResources().getDimensionPixelSize(R.dimen.large_text_size));
			String titleText = array.getString(11);
			leftImageResId = array.getResourceId(7, leftImageResId);
			bgResId = array.getColor(1, bgResId);
			boolean isShowMoreBtn = array.getBoolean(4, false);
			array.recycle();
			if (null != titleView) {
				// The attribute size is already in pixels, so it is applied as COMPLEX_UNIT_PX to
				// avoid scaling it a second time.
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				titleView.setTextColor(textColor);
				titleView.setText(titleText);
			}
			
			leftButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the clicked view's own context; overridePendingTransition is called
					// right after finish so the closing transition uses this bar's animations.
					Context context = v.getContext();
					if (context instanceof Activity) {
						Activity activity = (Activity) context;
						activity.finish();
						activity.overridePendingTransition(enterAnim, exitAnim);
					} else {
						LogUtil.error("SimpleActionBar", "context is not a activity");
					}
				}
			});
			// The "more" button is hidden unless the attribute is true; without attrs its
			// visibility is left as the layout defines it.
			moreButton.setVisibility(isShowMoreBtn ? View.VISIBLE : View.GONE);
		}
		
		if (null != leftButton ) {
			leftButton.setImageResource(leftImageResId);
		}
		
		// Applied after both reads, so an attribute color wins over the theme color.
		setBackgroundColor(bgResId);
	}

	/**
	 * Gives the left button its default action, as the XML constructor does: finish the activity
	 * with the bar's animations. Needed for a bar built without XML attributes.
	 */
	public void bindBackButton() {
		// Forces the button visible again, undoing setLeftButtonGone, and replaces any listener
		// set through setLeftOnClickListener.
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					activity.finish();
					activity.overridePendingTransition(enterAnim, exitAnim);
				} else {
					LogUtil.error("SimpleActionBar", "context is not a activity");
				}
			}
		});
	}

	public void refresh() {
		bindBackButton();
	}

	public void init() {
		bindBackButton();
	}

	public void setLeftOnClickListener(OnClickListener listener) {
		leftButton.setOnClickListener(listener);
	}

	public void setMoreBtnOnClickListener(OnClickListener listener) {
		moreButton.setOnClickListener(listener);
	}

	public View getActionBarMoreBtn() {
		return moreButton;
	}

	public void setIndicatorVisible(boolean visible) {
		indicatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setMoreText(String str, OnClickListener listener) {
		moreTextView.setText(str);
		moreTextView.setOnClickListener(listener);
		moreTextView.setVisibility(View.VISIBLE);
	}

	public void showSearchButton() {
		searchButton.setVisibility(View.VISIBLE);
		// hasOnClickListeners exists only from API 15 (ICE_CREAM_SANDWICH_MR1); below that the
		// default handler is installed every time, while newer systems keep a listener already set
		// through setImageBtnOnClickListener.
		if (BuildInfo.getSdkVersion() < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
				|| !searchButton.hasOnClickListeners()) {
			searchButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (context instanceof Activity) {
						TaskUtils.startActivity((Activity) context, SearchActivity.class);
					}
				}
			});
		}
	}
	// 设置左边按钮不可见
	public void setLeftButtonGone() {
		leftButton.setVisibility(View.GONE);
	}

	public void setBackgroundColorRes(int bgResId) {
	}

	public void setAnim(int enterAnim, int exitAnim) {
		this.enterAnim = enterAnim;
		this.exitAnim = exitAnim;
	}

	public void setText(CharSequence text) {
		titleView.setText(text);
	}

	/**
	 * The search image doubles as a general image button: this shows it with a caller-chosen image
	 * instead.
	 */
	public void setImageBtnResource(int resId) {
		if (searchButton != null) {
			searchButton.setVisibility(View.VISIBLE);
			searchButton.setImageResource(resId);
		}
	}

	public void setImageBtnOnClickListener(OnClickListener listener) {
		if (searchButton != null) {
			searchButton.setOnClickListener(listener);
		}
	}

}
