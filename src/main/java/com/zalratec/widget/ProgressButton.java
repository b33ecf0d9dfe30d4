/*
 * Draws a rounded outline in the app's orange color and fills a translucent part of it from the
 * left, in proportion to progress over max, with the percentage as centered text. setProgress
 * clamps the value, rewrites the text and invalidates. onDraw then paints the fill, the outline
 * and, last, the TextView text on top.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.suku.book.R;

/**
 * A button that shows a download's progress: the part done is filled and the percentage is shown
 * as its text.
 */
public class ProgressButton extends TextView {

    /**
     * Outline and fill paints, both set up once in init and reused on every draw.
     */
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress = 0;
    /**
     * Fixed at 100 here; it is both the clamp limit and the divisor for the text and the fill
     * width.
     */
    private int max = 100;

    public ProgressButton(Context context) {
        super(context);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int color = getResources().getColor(R.color.orange);
        framePaint.setStyle(Paint.Style.STROKE);
        // The outline is 1dp wide, converted to pixels for this display.
        framePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        framePaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        // setAlpha comes after setColor, because setColor replaces the whole color, alpha
        // included.
        fillPaint.setAlpha(0x60);
        setGravity(Gravity.CENTER);
        setClickable(true);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding / 2);
        setTextColor(color);
        // Sets the starting text "0%", since progress starts at 0.
        updateText();
    }

    /** Sets the progress (0..100 by default; values outside are clamped) and redraws. */
    public void setProgress(int progress) {
        // Out-of-range values are pinned: -5 becomes 0 and 150 becomes 100.
        this.progress = Math.max(0, Math.min(max, progress));
        updateText();
        invalidate();
    }

    private void updateText() {
        // Integer division: progress 37 with max 100 gives 3700 / 100 = 37, so the text is "37%".
        setText((progress * 100 / max) + "%");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is inset by half the stroke so the outline is not cut off at the view's
        // edges.
        float half = framePaint.getStrokeWidth() / 2f;
        rect.set(half, half, getWidth() - half, getHeight() - half);
        // Corner radius follows the height: a 48 px tall button gets 8 px corners.
        float corner = getHeight() / 6f;
        if (progress > 0) {
            canvas.save();
            // The clip limits the fill to the done part: width 300 with progress 40 fills the
            // first 120 px.
            canvas.clipRect(0, 0, getWidth() * progress / (float) max, getHeight());
            canvas.drawRoundRect(rect, corner, corner, fillPaint);
            canvas.restore();
        }
        canvas.drawRoundRect(rect, corner, corner, framePaint);
        // The text is drawn last, so it stays readable over the fill and the outline.
        super.onDraw(canvas);
    }
}
