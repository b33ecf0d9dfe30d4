/*
 * Draws a toggle switch as a colored line with a thumb bitmap and keeps its own checked flag,
 * which setChecked never passes to the superclass. A short, nearly still press calls performClick,
 * which animates the thumb toward the opposite end; a drag moves the thumb with the finger, and on
 * release it animates to whichever side it passed. Each animation step moves animPos by a fixed
 * amount; when it reaches minPos or maxPos the loop stops and setChecked runs 10 ms later,
 * snapping the thumb, redrawing and notifying both listeners. onMeasure fixes the size from a 40
 * dp track and the thumb bitmap.
 */
package com.zalratec.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CompoundButton;

import com.suku.book.R;

public class SwitchButton extends AppCompatCheckBox {

	/**
	 * 开关点击的动画间隔（毫秒）
	 */
	private final static int ANIMATION_INTERVAL_MILLI = 16;
	
	private boolean checked = false;
	private ViewParent parentView;
	private Paint paint;
	
	private Bitmap onBitmap, offBitmap, currentBitmap;
	
	private float bitmapHeight, bitmapWidth, bitmapTop;
	/**
	 * 滑动条长度
	 */
	private float trackWidth;
	private RectF trackRect;
	private final float widthDp = 350;
	/**
	 * Thumb处于左侧时，距离Track左侧的距离
	 */
	private float minPos;
	/**
	 * Thumb处于右侧时，距离Track左侧的距离
	 */
	private float maxPos;
	/**
	 * 滑动条起始位置
	 */
	private float rectLeft,rectTop,rectRight,rectBottom;
	/**
	 * Thumb处于当前位置时的距离Track左侧的距离
	 */
	private float thumbPos;
	/**
	 * Thumb处于当前位置时距离Track左侧的距离 - 按钮图片宽度/2
	 */
	private float thumbX;
	private final int maxAlpha = 255;
	private int alpha = maxAlpha;
	private float rectHeight;
	/**
	 * Touch position saved on ACTION_DOWN; later moves and the release are measured as offsets
	 * from it.
	 */
	private float lastX, lastY;
	private int touchSlop;
	private CompoundButton.OnCheckedChangeListener checkedListener;
	private PressRunnable pressRunnable;
	/**
	 * Track color when checked.
	 */
	private int onColor;

	/**
	 * Track color when unchecked.
	 */
	private int offColor;
	/**
	 * A release sooner than this (pressed-state duration plus tap timeout) can count as a tap;
	 * longer presses are handled as drags.
	 */
	private int pressDuration;
	/**
	 * Thumb position when the press began; the drag offset is added to it, so the thumb follows
	 * the finger from where it started.
	 */
	private float pressStartX;
	private CompoundButton.OnCheckedChangeListener widgetCheckedListener;
	private final float marginDp = 10;

	private float animVelocity;
	private boolean animating;
	private float animPos;
	/**
	 * Set on each move when the thumb is past the track's middle and kept until the next move; on
	 * release it picks the side to animate to.
	 */
	private boolean pastMidpoint;
	private float animSpeed;
	/**
	 * Guards against re-entry: if a listener calls setChecked, the state and thumb still change
	 * but no nested notifications are sent.
	 */
	private boolean notifying;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		Resources resources = context.getResources();

		this.pressDuration = ViewConfiguration.getPressedStateDuration()
				+ ViewConfiguration.getTapTimeout();
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		final float scale = getResources().getDisplayMetrics().density;

		onBitmap = BitmapFactory.decodeResource(resources, R.drawable.swithon);
		offBitmap = BitmapFactory.decodeResource(resources, R.drawable.swithoff);

		// Example at density 2 with a 20 px wide thumb: trackWidth 80, minPos 10, maxPos 70, so
		// thumbX (left edge of the bitmap) ranges from 0 to 60.
		this.trackWidth = 40 * scale;
		this.bitmapHeight = onBitmap.getHeight();
		this.bitmapWidth = onBitmap.getWidth();
		this.minPos = bitmapWidth / 2.0f;
		this.maxPos = trackWidth - bitmapWidth / 2.0f;
		// checked is still false at this point, so the thumb starts at minPos.
		this.thumbPos = checked ? maxPos : minPos;
		this.thumbX = thumbOffset(thumbPos);

		// At density 2 this is 700 px/s, so each 16 ms step moves 11.2 px and a full 10-to-70
		// sweep takes about 6 steps.
		this.animSpeed = (int) (350 * scale + 0.5f);
		// Top padding above the thumb; onMeasure adds the same amount below it.
		this.bitmapTop = (int) (10 * scale + 0.5f);
		this.trackRect = new RectF(0, bitmapTop, trackWidth, bitmapTop + bitmapHeight);
		//线
		this.rectHeight = 3 * scale;
		this.offColor = 0xfff0f0f0;
		this.onColor = 0xffffd399;
		this.rectLeft = 0;
		this.rectRight = trackWidth - rectLeft * 2;
		// Centers the line on the thumb: bitmapTop 20, bitmapHeight 30 and rectHeight 6 give
		// rectTop 32 and rectBottom 38.
		this.rectTop = bitmapTop + (bitmapHeight - rectHeight) / 2.0f;
		this.rectBottom = bitmapTop + (bitmapHeight + rectHeight) / 2.0f;
	}

	@Override
    public void setEnabled(boolean enabled) {
        // When disabled, alpha drops to 127, and onDraw draws the whole switch through a layer
        // with this alpha.
        this.alpha = enabled ? maxAlpha : maxAlpha / 2;
        super.setEnabled(enabled);
    }

	/**
	 * @return whether this button is checked
	 */
	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Toggles(切换) the checked state of this button.
	 */
	@Override
	public void toggle() {
		setChecked(!checked);
	}

	/**
	 * Defers the state change and listener callbacks by 10 ms instead of running them inside the
	 * animation step.
	 */
	private void setCheckedDelayed(final boolean checked) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setChecked(checked);
			}
		}, 10);
	}
	
	/**
	 * Sets the checked state of this button.
	 */
	@Override
	public void setChecked(boolean checked) {
		// Setting the current value does nothing, so no listener is called and the thumb is not
		// moved.
		if (this.checked != checked) {
			this.checked = checked;
			// Snaps the thumb to the matching end, replacing any drag or animation position.
			thumbPos = checked ? maxPos : minPos;
			thumbX = thumbOffset(thumbPos);
			//刷新View
			invalidate();
			if (!notifying) {
				notifying = true;
				if (null != checkedListener) {
					checkedListener.onCheckedChanged(this, this.checked);
				}
				if (widgetCheckedListener != null) {
					widgetCheckedListener
							.onCheckedChanged(this, this.checked);
				}
				notifying = false;
			}
		}
	}

	/**
	 * Register a callback to be invoked when the checked state of this button changed.
	 * 
	 * @param listener
	 *            the callback to call on checked state change
	 */
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.checkedListener = listener;
	}
	
	void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
		this.widgetCheckedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		// These are distances from the press point, not velocities, and are only meaningful on
		// ACTION_UP.
		final float xVel = Math.abs(x - lastX);
		final float yVel = Math.abs(y - lastY);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking over the gesture while the thumb is being
			// dragged.
			disallowParentIntercept();
			lastX = x;
			lastY = y;
			pressStartX = checked ? maxPos : minPos;
			// 准备,是否按下，外观
			break;
		case MotionEvent.ACTION_UP:
			// 本质上已经点击
			// 1.特别长的按下.2.特别大的移动
			final long time = event.getEventTime() - event.getDownTime();
			// A tap needs both distances under touchSlop and a duration under pressDuration; the
			// click is posted to run later, and if posting fails it runs directly.
			if (yVel < touchSlop && xVel < touchSlop && time < pressDuration) {
				if (pressRunnable == null) {
					pressRunnable = new PressRunnable();
				}
				if (!post(pressRunnable)) {
					performClick();
				}
				break;
			} 
			// 如果移动的距离足够多的话，做一些新的事情
			if (pastMidpoint) { // just animate it home
				animateTo(true);
			} else { // else animate it out
				animateTo(false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			//此次移动的时间
			final long eventTime = event.getEventTime() - event.getDownTime();
			// Example with checked false (minPos 10, maxPos 70): down at x=50, now at x=75 gives
			// 35, which is within bounds and below the midpoint 40, so pastMidpoint is false.
			float scrollTo = pressStartX + event.getX() - lastX;
			//不能超出边界
			thumbPos = scrollTo;
			if (thumbPos <= minPos) {
				thumbPos = minPos;
			}
			if (thumbPos >= maxPos) {
				thumbPos = maxPos;
			}
			//颜色判断
			pastMidpoint = thumbPos > minPos + (maxPos - minPos) / 2;
			thumbX = thumbOffset(thumbPos);
			break;
		}
		//刷新（onDraw方法）
		invalidate();
		//是否可以操作（点击，滑动）
		return isEnabled();
	}

	@Override
	public boolean performClick() {
		boolean handled = false;

			handled = true;
			// Only starts the animation; the checked state changes when the animation reaches an
			// end.
			animateTo(!checked);

		return handled;
	}
	
	private void disallowParentIntercept() {
		parentView = getParent();
		if (parentView != null) {// shouldn't really happen but just in case
			parentView.requestDisallowInterceptTouchEvent(true);
		}
	}

	private float thumbOffset(float position) {
		//左右有些空余（其实还要减去左右两个margin的距离，只是margin为零，就不写了）
		return (float) (position - bitmapWidth / 2.0f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The layer is bounded by trackRect and carries the disabled alpha; restore composites it
		// back.
		canvas.saveLayerAlpha(this.trackRect, alpha, Canvas.ALL_SAVE_FLAG);
		if (checked) {
			paint.setColor(onColor);
			currentBitmap = onBitmap;
		} else {
			paint.setColor(offColor);
			currentBitmap = offBitmap;
		}
		canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, paint);
		paint.setColor(Color.WHITE);
		canvas.drawBitmap(currentBitmap, thumbX, bitmapTop, paint);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs: width is the track, height is the bitmap plus equal padding
		// above and below.
		int w = (int) trackWidth;
		int h = (int) (bitmapHeight + bitmapTop * 2);

		setMeasuredDimension(w, h);
	}
	
	private void animateTo(boolean checked) {
		animating = true;
		animVelocity = checked ? animSpeed : -animSpeed;
		animPos = thumbPos;
		// The first step runs synchronously; after that the runner hands itself to
		// MainThreadPoster.post for each further step while animating stays true.
		new AnimationRunner().run();
	}
	
	private final class AnimationRunner implements Runnable {
		@Override
		public void run() {
			if (animating) {
				stepAnimation();
				MainThreadPoster.post(this);
			}
		}
	}
	
	private void stopAnimation() {
		animating = false;
	}
	
	private void stepAnimation() {
		animPos = animPos
				+ ((animVelocity * ANIMATION_INTERVAL_MILLI) / 1000);
		// Reaching either end stops the loop, clamps the position and schedules setChecked for
		// that end.
		if (animPos >= maxPos) {
			stopAnimation();
			animPos = maxPos;
			setCheckedDelayed(true);
		} else if (animPos <= minPos) {
			stopAnimation();
			animPos = minPos;
			setCheckedDelayed(false);
		}
		setThumbPosition(animPos);
	}
	
	private void setThumbPosition(float position) {
		// The position is not clamped here; stepAnimation clamps it before calling.
		thumbPos = position;
		thumbX = thumbOffset(thumbPos);
		invalidate();
	}

	private final class PressRunnable implements Runnable {
		@Override
		public void run() {
			performClick();
		}
	}
}
