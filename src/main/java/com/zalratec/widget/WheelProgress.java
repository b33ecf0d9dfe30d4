package com.zalratec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.suku.book.R;

/**
 * Circular progress view: a filled circle, a rim, two contour rings, a bar arc and centred text
 * lines, all drawn inside one square cell of the view.
 */
public class WheelProgress extends View {

	/**
	 * Only an XML-inflation constructor exists, so the styled attributes are always read once
	 * here, before any size is known.
	 */
	public WheelProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.WheelProgress));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each side is reduced to the smaller inner extent, so the measured view is a square plus
		// its padding, e.g. 300x200 inner with padding 5 gives 210x210.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Get size of the new bar
		int viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int size = (viewWidth > viewHeight) ? viewHeight : viewWidth;

		setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Kept so updateLayout can centre a square when the final size is not square.
		this.viewWidth = w;
		this.viewHeight = h;

		// Layout must run before the paints and the redraw, because the rects it builds are what
		// onDraw uses.
		updateLayout();
		updatePaints();
		invalidate();
	}

	/**
	 * The color of the progress bar.
	 */
	private int barColor = 0xAA000000;

	/**
	 * The length of the progress bar.
	 */
	private int barLength = 60;

	/**
	 * The Paint of the progress bar.
	 */
	private Paint barPaint = new Paint();

	/**
	 * The width of the progress bar.
	 */
	private int barWidth = 20;

	/**
	 * The Rect of the progress bar
	 */
	private RectF barRect = new RectF();

	private int circleColor = 0x00000000;

	/**
	 * The inner contour Rect
	 */
	private RectF innerContourRect = new RectF();

	/**
	 * The outer contour Rect
	 */
	private RectF outerContourRect = new RectF();

	/**
	 * The Paint of the inner circle
	 */
	private Paint circlePaint = new Paint();

	/**
	 * The radius of the new circle
	 */
	private int circleRadius = 80;

	/**
	 * The color of the contour.
	 */
	private int contourColor = 0xAA000000;

	/**
	 * The Paint of the outer contour.
	 */
	private Paint contourPaint = new Paint();

	/**
	 * The size of the contour
	 */
	private float contourSize = 0f;

	/**
	 * delay
	 */
	private int delayMillis = 0;

	/**
	 * The radius of the new bar
	 */
	private int radius = 100;

	/**
	 * 旋转标志
	 */
	boolean spinning = false;

	/**
	 * the height of the view
	 */
	private int viewHeight = 0;

	/**
	 * the width of the view
	 */
	private int viewWidth = 0;

	/**
	 * The top padding
	 */
	private int paddingTop = 5;

	/**
	 * The left padding
	 */
	private int paddingLeft = 5;

	/**
	 * The right padding
	 */
	private int paddingRight = 5;

	/**
	 * The bottom padding
	 */
	private int paddingBottom = 5;

	/**
	 * The square surplus last added to the horizontal and vertical padding
	 */
	private int appliedXPadding = 0;
	private int appliedYPadding = 0;

	/**
	 * 当前进度
	 */
	int progress = 0;

	/**
	 * bounds
	 */
	private RectF bounds = new RectF();

	private int rimColor = 0xAADDDDDD;

	/**
	 * rim Paint
	 */
	private Paint rimPaint = new Paint();

	private int rimWidth = 20;

	/**
	 * 变化速度
	 */
	private int spinSpeed = 2;

	/**
	 * 文字
	 */
	private String[] textLines = new String[0];

	private String text = "";

	/**
	 * 文字颜色
	 */
	private int textColor = 0xFF000000;

	/**
	 * 画笔
	 */
	private Paint textPaint = new Paint();

	/**
	 * 文字大小
	 */
	private int textSize = 20;

	/**
	 * Update the dimensions of the view. This should be called whenever the radius, stroke width
	 * or padding is changed.
	 */
	private void updateLayout() {

		// The side of the largest square that fits; the surplus on the longer axis is split evenly
		// as extra padding, e.g. 300x200 adds 50 to left and right.
		int exactSize = Math.min(viewWidth, viewHeight);

		int squareXPadding = viewWidth - exactSize;
		int squareYPadding = viewHeight - exactSize;

		// These overridden getters return the fields being set, so the surplus added by the
		// previous call to updateLayout is taken off before the new one is added.
		paddingTop = getPaddingTop() - appliedYPadding + (squareYPadding / 2);
		paddingBottom = getPaddingBottom() - appliedYPadding + (squareYPadding / 2);

		paddingLeft = getPaddingLeft() - appliedXPadding + (squareXPadding / 2);
		paddingRight = getPaddingRight() - appliedXPadding + (squareXPadding / 2);
		appliedXPadding = squareXPadding / 2;
		appliedYPadding = squareYPadding / 2;

		int width = getWidth();
		int height = getHeight();

		bounds = new RectF(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
		// The bar rect is inset by barWidth on every side, so a bar stroke centred on it stays
		// inside the bounds.
		barRect = new RectF(paddingLeft + barWidth, paddingTop + barWidth,
				width - paddingRight - barWidth, height - paddingBottom - barWidth);

		// The contour rings sit just inside and just outside the rim, offset by half the rim width
		// plus half the contour stroke.
		innerContourRect = new RectF(barRect.left + (rimWidth / 2.0f) + (contourSize / 2.0f),
				barRect.top + (rimWidth / 2.0f) + (contourSize / 2.0f),
				barRect.right - (rimWidth / 2.0f) - (contourSize / 2.0f),
				barRect.bottom - (rimWidth / 2.0f) - (contourSize / 2.0f));
		outerContourRect = new RectF(barRect.left - (rimWidth / 2.0f) - (contourSize / 2.0f),
				barRect.top - (rimWidth / 2.0f) - (contourSize / 2.0f),
				barRect.right + (rimWidth / 2.0f) + (contourSize / 2.0f),
				barRect.bottom + (rimWidth / 2.0f) + (contourSize / 2.0f));

		// Derived only from the width and right padding, e.g. width 210, right padding 5, bar 20
		// gives 92, and circleRadius 73.
		radius = (width - paddingRight - barWidth) / 2;
		circleRadius = radius - barWidth + 1;
	}

	/**
	 * Set the properties of the paints we're using to draw the progress wheel
	 */
	private void updatePaints() {
		barPaint.setColor(barColor);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Style.STROKE);
		barPaint.setStrokeWidth(barWidth);

		rimPaint.setColor(rimColor);
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);

		circlePaint.setColor(circleColor);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Style.FILL);

		textPaint.setColor(textColor);
		textPaint.setStyle(Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);

		contourPaint.setColor(contourColor);
		contourPaint.setAntiAlias(true);
		contourPaint.setStyle(Style.STROKE);
		contourPaint.setStrokeWidth(contourSize);
	}

	/**
	 * Read the styled attributes (indices into R.styleable.WheelProgress).
	 */
	private void parseAttributes(TypedArray a) {

		// Attribute indices are positions in R.styleable.WheelProgress and must match the declared
		// order there.
		barWidth = (int) a.getDimension(2, barWidth);

		rimWidth = (int) a.getDimension(9, rimWidth);

		// Read as a dimension and truncated, so the speed in degrees per frame depends on the
		// density of the value given.
		spinSpeed = (int) a.getDimension(10, spinSpeed);

		delayMillis = a.getInteger(6, delayMillis);
		// Negative delays are clamped to zero so the spin repost never gets a negative delay.
		if (delayMillis < 0) {
			delayMillis = 0;
		}

		barColor = a.getColor(0, barColor);

		barLength = (int) a.getDimension(1, barLength);

		textSize = (int) a.getDimension(13, textSize);

		textColor = (int) a.getColor(12, textColor);

		if (a.hasValue(11)) {
			setText(a.getString(11));
		}

		rimColor = a.getColor(8, rimColor);

		circleColor = a.getColor(3, circleColor);

		contourColor = a.getColor(4, contourColor);
		contourSize = a.getDimension(5, contourSize);

		// The TypedArray is recycled here, so it must not be used after this method returns.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A 360 degree sweep draws a full circle; the start angle has no visible effect.
		canvas.drawArc(barRect, 360, 360, false, circlePaint);
		canvas.drawArc(barRect, 360, 360, false, rimPaint);
		canvas.drawArc(outerContourRect, 360, 360, false, contourPaint);
		canvas.drawArc(innerContourRect, 360, 360, false, contourPaint);

		if (spinning) {
			// While spinning, a fixed-length arc moves round; otherwise progress is the sweep in
			// degrees from twelve o'clock.
			canvas.drawArc(barRect, progress - 90, barLength, false, barPaint);
		} else {
			canvas.drawArc(barRect, -90, progress, false, barPaint);
		}

		float textHeight = textPaint.descent() - textPaint.ascent();
		// Offset that centres the text box vertically on the baseline; the lines are stacked one
		// text height apart and the block is centred as a whole.
		float verticalTextOffset = (textHeight / 2) - textPaint.descent();
		float lineY = getHeight() / 2 + verticalTextOffset - (textLines.length - 1) * textHeight / 2.0f;

		for (String line: textLines) {
			canvas.drawText(line, getWidth() / 2 - textPaint.measureText(line) / 2.0f,
					lineY, textPaint);
			lineY += textHeight;
		}

		// Each spinning frame schedules the next one, so the animation runs only while the view
		// keeps being drawn.
		if (spinning) {
			spin();
		}
	}

	private void spin() {
		progress += spinSpeed;

		// Wraps once past 360, so progress stays within 0..360 plus one step.
		if (progress > 360) {
			progress = 0;
		}

		postInvalidateDelayed(delayMillis);
	}

	/**
	 * Set the progress to a specific value
	 */
	public void setProgress(int i) {
		// Any explicit progress stops the spin, since spinning draws progress as a start angle.
		spinning = false;
		progress = i;
		postInvalidate();
	}

	/**
	 * Set the text in the progress bar
	 * Doesn't invalidate the view
	 *
	 * @param text the text to show ('\n' Breaks the text into multiple lines)
	 */
	public void setText(String text) {
		this.text = text;
		// A trailing newline produces no empty last line, because split drops trailing empty
		// strings.
		textLines = this.text.split("\n");
	}

	public int getCircleRadius() {
		return circleRadius;
	}

	/**
	 * Not used by onDraw and overwritten on the next layout.
	 */
	public void setCircleRadius(int circleRadius) {
		this.circleRadius = circleRadius;
	}

	/**
	 * 进度条的长度
	 */
	public int getBarLength() {
		return barLength;
	}

	public void setBarLength(int barLength) {
		this.barLength = barLength;
	}

	/**
	 * 进度条宽度
	 */
	public int getBarWidth() {
		return barWidth;
	}

	/**
	 * Only the stroke changes; the rects keep the old inset until the next size change.
	 */
	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
		if (this.barPaint != null) {
			this.barPaint.setStrokeWidth(this.barWidth);
		}
	}

	/**
	 * 内容字体大小
	 */
	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		if (this.textPaint != null) {
			this.textPaint.setTextSize(this.textSize);
		}
	}

	/**
	 * 上下左右内边距
	 */
	@Override
	public int getPaddingTop() {
		return paddingTop;
	}

	/**
	 * Overwritten by updateLayout on the next size change.
	 */
	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	@Override
	public int getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	@Override
	public int getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	@Override
	public int getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public int getBarColor() {
		return barColor;
	}

	/**
	 * Sets the base color of the progress wheel
	 *
	 * @param barColor The ARGB value for the bar
	 */
	public void setBarColor(int barColor) {
		this.barColor = barColor;
		if (this.barPaint != null) {
			this.barPaint.setColor(this.barColor);
		}
	}

	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
		if (this.circlePaint != null) {
			this.circlePaint.setColor(this.circleColor);
		}
	}

	/**
	 * rim
	 */
	public int getRimColor() {
		return rimColor;
	}

	public void setRimColor(int rimColor) {
		this.rimColor = rimColor;
		if (this.rimPaint != null) {
			this.rimPaint.setColor(this.rimColor);
		}
	}

	public Shader getRimShader() {
		return rimPaint.getShader();
	}

	public void setRimShader(Shader shader) {
		this.rimPaint.setShader(shader);
	}

	/**
	 * 字的颜色
	 */
	public int getTextColor() {
		return textColor;
	}

	/**
	 * Sets the color of the text in the progress wheel
	 *
	 * @param textColor The ARGB value for the text
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		if (this.textPaint != null) {
			this.textPaint.setColor(this.textColor);
		}
	}

	/**
	 * 变化速度
	 */
	public int getSpinSpeed() {
		return spinSpeed;
	}

	public void setSpinSpeed(int spinSpeed) {
		this.spinSpeed = spinSpeed;
	}

	/**
	 * 环的宽度
	 */
	public int getRimWidth() {
		return rimWidth;
	}

	public void setRimWidth(int rimWidth) {
		this.rimWidth = rimWidth;
		if (this.rimPaint != null) {
			this.rimPaint.setStrokeWidth(this.rimWidth);
		}
	}

	/**
	 * delay millis
	 */
	public int getDelayMillis() {
		return delayMillis;
	}

	public void setDelayMillis(int delayMillis) {
		this.delayMillis = delayMillis;
	}

	/**
	 * contour
	 */
	public int getContourColor() {
		return contourColor;
	}

	public void setContourColor(int contourColor) {
		this.contourColor = contourColor;
		if (contourPaint != null) {
			this.contourPaint.setColor(this.contourColor);
		}
	}

	public float getContourSize() {
		return contourSize;
	}

	public void setContourSize(float contourSize) {
		this.contourSize = contourSize;
		if (this.contourPaint != null) {
			this.contourPaint.setStrokeWidth(this.contourSize);
		}
	}
}
