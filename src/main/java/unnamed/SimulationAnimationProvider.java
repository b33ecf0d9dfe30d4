/*
 * Renders a page-curl turn: a corner of the front page is folded toward a touch point, the page
 * beneath shows through the fold, and the flap's back is the front bitmap mirrored and tinted.
 * Input methods move currentX/currentY: startManualScroll and updateManualScroll while dragging,
 * animateRelease, setPageRange and onPageRangeChanged to set up an animation, and onScrollStart to
 * step it, following a parabola from computeCurve in mode 1. For each frame drawContent calls
 * drawPage2, which derives touchPoint and the fold points from currentX/currentY and cornerPoint.
 * It then paints in a fixed order, because later steps reuse clipPagePath and angle set by earlier
 * ones. onSettled reselects the corner through updateCorner.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.ViewConfiguration;

import com.zalratec.ReaderApplication;
import com.zalratec.view.HorizontalReaderView;

public class SimulationAnimationProvider extends AnimationProvider {
    // 对角线
    float diagonal;
    // 翻页的页角 ↓↓↓
    Point cornerPoint = new Point();
    // 背面区域横边侧顶点
    Point foldTop = new Point();
    // 背面区域竖边侧顶点
    Point foldBottom = new Point();
    // 横边上的曲线控制点
    Point curveCtrlTop = new Point();
    // 竖边上的曲线控制点
    Point curveCtrlBottom = new Point();
    // 横边侧曲线中点
    Point midTop = new Point();
    // 竖边侧曲线中点
    Point midBottom = new Point();
    // 横边上的曲线起点
    Point cornerTop = new Point();
    // 竖边上的曲线终点
    Point cornerBottom = new Point();
    // 翻起的页角长度
    float curlLength;
    // 页角是否在左下或右上
    boolean flipped;
    // 抛物线参数 ↓↓↓
    private double curveA, curveB, curveC;
    /**
     * Chooses which root solveCurveX returns: true takes the larger y (corner on the top edge),
     * false the smaller; it is assigned right before each computeCurve call.
     */
    private boolean bendsUp;
    // 背面页的色彩滤镜与变换 ↓↓↓
    ColorMatrixColorFilter shadowFilter;
    /**
     * Reset and rebuilt in drawFoldGradient for each frame to mirror the front bitmap onto the
     * flap.
     */
    Matrix shadowTransform;
    /**
     * Row-major 3x3 values for shadowTransform; drawFoldGradient fills the four scale/skew slots
     * with a reflection, the translation slots stay 0 and the final 1 keeps the matrix affine.
     */
    float[] shadowMatrixValues = { 0, 0, 0, 0, 0, 0, 0, 0, 1 };
    // 触摸点 ↓↓↓
    Point touchPoint = new Point();
    // 折痕阴影 ↓↓↓
    GradientDrawable foldShadowRightToLeft, foldShadowLeftToRight;
    int[] shadowColors;
    /**
     * Fold-line rotation in degrees, written by drawBackShadow and read again by drawFoldGradient,
     * so drawBackShadow must run first in a frame.
     */
    float angle;
    GradientDrawable backShadowLeft, backShadowRight;
    // 页面卷曲阴影 ↓↓↓
    int[] curlColors; // 颜色
    GradientDrawable leftCurlShadow, rightCurlShadow, topShadowDown, bottomShadowUp; // 四个方向的阴影
    // 路径 ↓↓↓
    private Path clipPagePath;
    /**
     * Scratch path rebuilt by drawBackShadow, twice by drawCurlShadows and by drawFoldGradient for
     * their own masks, while clipPagePath keeps the curl outline for the whole frame.
     */
    private Path clipFoldPath;
    // 中点 ↓↓↓
    Point midPoint = new Point();
    /**
     * Per-step multiplier for scrollOffset in onScrollStart, set by animateTo.
     */
    private float speedFactor = 1;
    // 遮罩画笔
    Paint shadowPaint = new Paint();
    // 是否滑动
    boolean scrolled = false;
    private Bitmap cacheBitmap;
    /**
     * Set once drawing straight to the canvas throws; the shown code never clears it, so from then
     * on frames go through cacheBitmap and animateTo uses the full velocity.
     */
    private volatile boolean softwareRender = false;
    // 等待结算 ↓↓↓
    private boolean pendingEnd = false;
    /**
     * 1 moves the corner along a parabola, with touchPoint kept near the top or bottom edge; 2
     * pins touchPoint to the bottom edge and moves only its x.
     */
    private int mode = 1;
    // 普通画笔 ↓↓↓
    Paint bitmapPaint = new Paint();

    public SimulationAnimationProvider(PageBitmapManager bitmapManager) {
        super(bitmapManager);
        shadowPaint.setStyle(Paint.Style.FILL);
        // By standard ColorMatrix rules these rows scale red, green and blue by 0.55 and add 80,
        // and scale alpha to 0.2, so the mirrored flap comes out pale and translucent.
        ColorMatrix matrix = new ColorMatrix(new float[]
                { 0.55f, 0, 0, 0, 80, 0, 0.55f, 0, 0, 80, 0, 0, 0.55f, 0, 80, 0, 0, 0, 0.2f, 0 });
        shadowFilter = new ColorMatrixColorFilter(matrix);
        shadowTransform = new Matrix();
        clipPagePath = new Path();
        clipFoldPath = new Path();
        initDrawables();
    }

    /**
     * Each gradient pair runs in opposite directions so the draw methods can pick one by flipped;
     * the colors written without an alpha byte are fully transparent, so every strip fades out.
     */
    private void initDrawables() {
        // 创建折痕阴影
        int[] colors = { 0x333333, 0xb0333333 };
        foldShadowRightToLeft = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        foldShadowRightToLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        foldShadowLeftToRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        foldShadowLeftToRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // 创建背面阴影
        shadowColors = new int[] { 0xff111111, 0x111111 };
        backShadowLeft = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, shadowColors);
        backShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        backShadowRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadowColors);
        backShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // 创建页角（segment）阴影
        curlColors = new int[] { 0x80111111, 0x111111 };
        leftCurlShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, curlColors);
        leftCurlShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        rightCurlShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, curlColors);
        rightCurlShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        topShadowDown = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, curlColors);
        topShadowDown.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bottomShadowUp = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, curlColors);
        bottomShadowUp.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    /**
     * 绘制pager内容到页面画布。
     */
    @Override
    protected void drawContent(Canvas canvas) {
        // 对角线长度
        diagonal = (float)Math.hypot(viewWidth, viewHeight);
        // API 11-19 或直接绘制出错后，改用离屏位图绘制
        if ((Build.VERSION.SDK_INT > 19 || Build.VERSION.SDK_INT < 11) && !softwareRender) {
            // Direct drawing is tried only while softwareRender is false and outside API 11-19; an
            // UnsupportedOperationException from any clip or draw call below switches to the
            // bitmap path.
            try {
                drawPage2(canvas);
            }
            catch (UnsupportedOperationException e) {
                LogUtil.error("UnsupportedOperationException", "e:" + e.getMessage());
                softwareRender = true;
                // With softwareRender now set, the recursion takes the else branch, so the failed
                // frame is redrawn offscreen instead of being dropped.
                drawContent(canvas);
            }
        }
        else {
            // 按视图大小创建缓存bitmap，先绘制到缓存上再绘制到画布
            if (cacheBitmap == null || cacheBitmap.getWidth() != viewWidth || cacheBitmap.getHeight() != viewHeight) {
                // Takes the page bitmaps' pixel config; this also covers the first frame, when
                // cacheBitmap is null.
                cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight, getTargetBitmap().getConfig());
            }
            // drawPage2 begins with drawColor over the whole bitmap, so pixels left from the
            // previous frame are covered.
            drawPage2(new Canvas(cacheBitmap));
            canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
        }
    }

    /**
     * 绘制pager页面。
     */
    private void drawPage2(Canvas canvas) {
        Bitmap current, target;
        // The local current is the page that curls and target the one revealed under it: for
        // rightToLeft that is getCurrentBitmap over getTargetBitmap, for any other orientation the
        // two swap roles.
        if (orientation == HorizontalReaderView.AnimationDirection.rightToLeft) {
            current = getCurrentBitmap();
            target = getTargetBitmap();
        }
        else {
            current = getTargetBitmap();
            target = getCurrentBitmap();
        }
        int background = com.utils.BitmapUtils.getBackgroundColor(current);
        canvas.drawColor(background);
        // Geometry must exist before any path is built; the draw steps then layer in order: front
        // page outside the curl, revealed page with its shadow, shadows cast by the flap, and last
        // the flap's mirrored back with the fold gradient.
        prepareFrame();
        drawClippedPage(canvas, current, clipPagePath);
        drawBackShadow(canvas, target);
        drawCurlShadows(canvas);
        drawFoldGradient(canvas, current);
    }

    /**
     * 绘制当前区域页面（含有剪影）。
     */
    private void drawClippedPage(Canvas canvas, Bitmap p, Path clipPath) {
        // 计算剪影区域
        clipPagePath.reset();
        // Curl outline: along the top curve from cornerTop to midTop, straight through touchPoint
        // to midBottom, along the bottom curve to cornerBottom, then to the corner. The later
        // steps clip with this path, so it has to be rebuilt here first.
        clipPagePath.moveTo(cornerTop.x, cornerTop.y);
        clipPagePath.quadTo(curveCtrlTop.x, curveCtrlTop.y, midTop.x, midTop.y);
        clipPagePath.lineTo(touchPoint.x, touchPoint.y);
        clipPagePath.lineTo(midBottom.x, midBottom.y);
        clipPagePath.quadTo(curveCtrlBottom.x, curveCtrlBottom.y, cornerBottom.x, cornerBottom.y);
        clipPagePath.lineTo(cornerPoint.x, cornerPoint.y);
        clipPagePath.close();
        // 绘制当前区域页面
        canvas.save();
        // XOR with the full-view clip keeps everything outside the outline, so the front page
        // appears only where it is not curled; the caller passes clipPagePath, the path just
        // built.
        canvas.clipPath(clipPath, Region.Op.XOR);
        canvas.drawBitmap(p, 0, 0, null);
        canvas.restore();
    }

    /**
     * 绘制背面阴影。
     */
    private void drawBackShadow(Canvas canvas, Bitmap p) {
        // 背面阴影区域
        clipFoldPath.reset();
        // Polygon from cornerTop through the two curve peaks foldTop and foldBottom to
        // cornerBottom and the corner; intersected with the curl outline it is where the page
        // underneath shows.
        clipFoldPath.moveTo(cornerTop.x, cornerTop.y);
        clipFoldPath.lineTo(foldTop.x, foldTop.y);
        clipFoldPath.lineTo(foldBottom.x, foldBottom.y);
        clipFoldPath.lineTo(cornerBottom.x, cornerBottom.y);
        clipFoldPath.lineTo(cornerPoint.x, cornerPoint.y);
        clipFoldPath.close();
        // atan2 with dx first measures the line from curveCtrlTop to curveCtrlBottom from the
        // vertical, so a vertical strip rotated by it about cornerTop lies along the fold.
        angle = (float)Math.toDegrees(Math.atan2(curveCtrlTop.x - cornerPoint.x, curveCtrlBottom.y - cornerPoint.y));
        // 根据翻页方向绘制背面阴影
        int left, right;
        GradientDrawable mBackShadowDrawable;
        // The strip is a quarter of curlLength wide, e.g. 100 pixels for 400, and before rotation
        // extends right of cornerTop when flipped and left of it otherwise.
        if (flipped) {
            left = cornerTop.x;
            right = (int)(cornerTop.x + curlLength / 4);
            mBackShadowDrawable = backShadowRight;
        }
        else {
            left = (int)(cornerTop.x - curlLength / 4);
            right = cornerTop.x;
            mBackShadowDrawable = backShadowLeft;
        }
        canvas.save();
        canvas.clipPath(clipPagePath);
        canvas.clipPath(clipFoldPath, Region.Op.INTERSECT);
        canvas.drawBitmap(p, 0, 0, null);
        canvas.rotate(angle, cornerTop.x, cornerTop.y);
        mBackShadowDrawable.setBounds(left, cornerTop.y, right, (int)(cornerTop.y + diagonal));
        mBackShadowDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * 绘制阴影。
     */
    public void drawCurlShadows(Canvas canvas) {
        double degrees;
        // degrees is 45° minus the direction from curveCtrlTop to touchPoint; the y difference is
        // negated when flipped so both corners measure that direction the same way round.
        if (flipped) {
            degrees = Math.PI / 4 - Math.atan2(curveCtrlTop.y - touchPoint.y, touchPoint.x - curveCtrlTop.x);
        }
        else {
            degrees = Math.PI / 4 - Math.atan2(touchPoint.y - curveCtrlTop.y, touchPoint.x - curveCtrlTop.x);
        }
        // d1 is the diagonal of a 25x25 square (about 35.4), 25 being the width of the curl strips
        // below; (x, y) lies that far from touchPoint along degrees and is the outer tip of both
        // masks.
        double d1 = 25 * 1.414;
        double d2 = d1 * Math.sin(degrees);
        double d3 = d1 * Math.cos(degrees);
        float x = (float)(touchPoint.x + d3);
        float y;
        if (flipped) {
            y = (float)(touchPoint.y + d2);
        }
        else {
            y = (float)(touchPoint.y - d2);
        }

        // 贝塞尔曲线阴影蒙板
        clipFoldPath.reset();
        // Mask for the shadow along the flap's top edge; combined with the area outside the curl,
        // the shadow lands only on the visible front page.
        clipFoldPath.moveTo(x, y);
        clipFoldPath.lineTo(touchPoint.x, touchPoint.y);
        clipFoldPath.lineTo(curveCtrlTop.x, curveCtrlTop.y);
        clipFoldPath.lineTo(cornerTop.x, cornerTop.y);
        clipFoldPath.close();
        int left, right;
        GradientDrawable mCurrentPageShadow;
        canvas.save();
        {
            canvas.clipPath(clipPagePath, Region.Op.XOR);
            canvas.clipPath(clipFoldPath, Region.Op.INTERSECT);
        }
        // Strip 25 pixels wide beside curveCtrlTop, right of it when flipped and left otherwise
        // (with a 1-pixel overlap), reaching a diagonal upward before rotation.
        if (flipped) {
            left = curveCtrlTop.x;
            right = curveCtrlTop.x + 25;
            mCurrentPageShadow = leftCurlShadow;
        }
        else {
            left = curveCtrlTop.x - 25;
            right = curveCtrlTop.x + 1;
            mCurrentPageShadow = rightCurlShadow;
        }
        // Turns the strip's upward axis onto the line from curveCtrlTop to touchPoint.
        float rotateDegrees = (float)Math.toDegrees(Math.atan2(touchPoint.x - curveCtrlTop.x, curveCtrlTop.y - touchPoint.y));
        canvas.rotate(rotateDegrees, curveCtrlTop.x, curveCtrlTop.y);
        mCurrentPageShadow.setBounds(left, (int)(curveCtrlTop.y - diagonal), right, curveCtrlTop.y);
        mCurrentPageShadow.draw(canvas);
        canvas.restore();

        // 贝塞尔曲线阴影蒙板
        clipFoldPath.reset();
        // Same mask toward the bottom control point, for the shadow along the flap's other edge.
        clipFoldPath.moveTo(x, y);
        clipFoldPath.lineTo(touchPoint.x, touchPoint.y);
        clipFoldPath.lineTo(curveCtrlBottom.x, curveCtrlBottom.y);
        clipFoldPath.lineTo(cornerBottom.x, cornerBottom.y);
        clipFoldPath.close();
        int top, bottom;
        GradientDrawable mCurrentPageShadow2;
        canvas.save();
        {
            canvas.clipPath(clipPagePath, Region.Op.XOR);
            canvas.clipPath(clipFoldPath, Region.Op.INTERSECT);
        }
        if (flipped) {
            top = curveCtrlBottom.y;
            bottom = curveCtrlBottom.y + 25;
            mCurrentPageShadow2 = topShadowDown;
        }
        else {
            top = curveCtrlBottom.y - 25;
            bottom = curveCtrlBottom.y + 1;
            mCurrentPageShadow2 = bottomShadowUp;
        }
        // Turns the strip's leftward axis onto the line from curveCtrlBottom to touchPoint.
        float rotateDegrees2 = (float)Math.toDegrees(Math.atan2(curveCtrlBottom.y - touchPoint.y, curveCtrlBottom.x
                - touchPoint.x));
        canvas.rotate(rotateDegrees2, curveCtrlBottom.x, curveCtrlBottom.y);
        float temp;
        // hmg is the control point's distance from the origin, negative y first shifted by
        // viewHeight; beyond the diagonal the strip is offset by hmg. Example: 1080x1920 (diagonal
        // 2203) with the -100000 sentinel gives hmg 101925 and a strip from -100870 to -98642
        // before rotation.
        if (curveCtrlBottom.y < 0) {
            temp = (float)(curveCtrlBottom.y - viewHeight);
        }
        else {
            temp = curveCtrlBottom.y;
        }
        int hmg = (int)Math.hypot(curveCtrlBottom.x, temp);
        if (hmg > diagonal) {
            mCurrentPageShadow2.setBounds(curveCtrlBottom.x - 25 - hmg, top, (int)(curveCtrlBottom.x + diagonal)
                    - hmg, bottom);
        }
        else {
            mCurrentPageShadow2.setBounds((int)(curveCtrlBottom.x - diagonal), top, curveCtrlBottom.x, bottom);
        }
        mCurrentPageShadow2.draw(canvas);
        canvas.restore();
    }

    /**
     * 预备绘制下一帧。
     */
    private void prepareFrame() {
        updateTouchPoint();
    }

    /**
     * 绘制折痕梯度。
     */
    private void drawFoldGradient(Canvas canvas, Bitmap mCurrentBitmap) {
        // Half of each curve's span from its edge end to its control point, in integers; the
        // smaller bounds the fold gradient's width. Example: cornerTop.x 600 and curveCtrlTop.x
        // 800 give 100.
        float distanceToCtrlHorizontal = Math.abs((cornerTop.x + curveCtrlTop.x) / 2 - curveCtrlTop.x);
        float distanceToCtrlVertical = Math.abs((cornerBottom.y + curveCtrlBottom.y) / 2 - curveCtrlBottom.y);
        float shadowWidth = Math.min(distanceToCtrlHorizontal, distanceToCtrlVertical);
        clipFoldPath.reset();
        // Flap back: from the two curve peaks through midTop, touchPoint and midBottom,
        // intersected below with the curl outline.
        clipFoldPath.moveTo(foldBottom.x, foldBottom.y);
        clipFoldPath.lineTo(foldTop.x, foldTop.y);
        clipFoldPath.lineTo(midTop.x, midTop.y);
        clipFoldPath.lineTo(touchPoint.x, touchPoint.y);
        clipFoldPath.lineTo(midBottom.x, midBottom.y);
        clipFoldPath.close();
        int left, right;
        GradientDrawable mFolderShadowDrawable;
        if (flipped) {
            left = cornerTop.x - 1;
            right = (int)(cornerTop.x + shadowWidth + 1);
            mFolderShadowDrawable = foldShadowLeftToRight;
        }
        else {
            left = (int)(cornerTop.x - shadowWidth - 1);
            right = cornerTop.x + 1;
            mFolderShadowDrawable = foldShadowRightToLeft;
        }
        canvas.save();
        canvas.clipPath(clipPagePath);
        canvas.clipPath(clipFoldPath, Region.Op.INTERSECT);
        shadowPaint.setColorFilter(shadowFilter);
        // sin0 and cos0 form the unit vector from curveCtrlTop to curveCtrlBottom, since the
        // controls share the corner's y and x. The values are the reflection across that
        // direction, and the pre and post translations put the mirror line through curveCtrlTop,
        // so the front bitmap flips over the fold.
        float dist = (float)Math.hypot(cornerPoint.x - curveCtrlTop.x, curveCtrlBottom.y - cornerPoint.y);
        float sin0 = (cornerPoint.x - curveCtrlTop.x) / dist;
        float cos0 = (curveCtrlBottom.y - cornerPoint.y) / dist;
        shadowMatrixValues[0] = 1 - 2 * cos0 * cos0;
        shadowMatrixValues[1] = 2 * cos0 * sin0;
        shadowMatrixValues[3] = shadowMatrixValues[1];
        shadowMatrixValues[4] = 1 - 2 * sin0 * sin0;
        shadowTransform.reset();
        shadowTransform.setValues(shadowMatrixValues);
        shadowTransform.preTranslate(-curveCtrlTop.x, -curveCtrlTop.y);
        shadowTransform.postTranslate(curveCtrlTop.x, curveCtrlTop.y);
        canvas.drawBitmap(mCurrentBitmap, shadowTransform, shadowPaint);
        shadowPaint.setColorFilter(null);
        // Reuses angle from drawBackShadow so the gradient, shadowWidth wide beside cornerTop with
        // a pixel of overlap on each side, runs along the fold.
        canvas.rotate(angle, cornerTop.x, cornerTop.y);
        mFolderShadowDrawable.setBounds(left, cornerTop.y, right, (int)(cornerTop.y + diagonal));
        mFolderShadowDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * 计算目标页面。
     */
    @Override
    public HorizontalReaderView.PageSide computeTargetPage(int xOffset, int pageWidth) {
        if (orientation == null) {
            return HorizontalReaderView.PageSide.current;
        }

        // In a manual drag with no movement yet recorded, xOffset right of the start gives
        // previous, otherwise next.
        if (getPendingState() == AnimationState.ManualScrolling && !scrolled) {
            return (xOffset > startX)
                    ? HorizontalReaderView.PageSide.previous
                    : HorizontalReaderView.PageSide.next;
        }

        final AnimationState state = getState();
        switch (orientation) {
            // After movement the side follows orientation, except that with nothing pending and an
            // animation in the opposing state (forward for leftToRight, backward for rightToLeft)
            // it stays current.
            case leftToRight:
                if (getPendingState() == AnimationState.NoScrolling &&
                        state == AnimationState.AnimatedScrollingForward) {
                    return HorizontalReaderView.PageSide.current;
                }
                return HorizontalReaderView.PageSide.previous;
            case rightToLeft:
                if (getPendingState() == AnimationState.NoScrolling &&
                        state == AnimationState.AnimatedScrollingBackward) {
                    return HorizontalReaderView.PageSide.current;
                }
                return HorizontalReaderView.PageSide.next;
            case up:
                // Vertical orientations decide by whether the drag began in the upper half.
                return (startY < viewHeight/2)
                        ? HorizontalReaderView.PageSide.previous : HorizontalReaderView.PageSide.next;
            case down:
                return (startY < viewHeight/2) ? HorizontalReaderView.PageSide.next : HorizontalReaderView.PageSide.previous;
            default:
                return HorizontalReaderView.PageSide.current;
        }
    }

    /**
     * 按指定速度开始动画滚动。
     */
    @Override
    protected void animateTo(int velocity) {
        // The first step is a seventh of the width, e.g. 154 for width 1080, which onScrollStart
        // grows by speedFactor.
        scrollOffset = viewWidth / 7;
        // 使用离屏位图绘制时用完整速度，否则速度减半
        if ((Build.VERSION.SDK_INT <= 19 && Build.VERSION.SDK_INT >= 11) || softwareRender) {
            speedFactor = velocity;
        }
        else {
            speedFactor = velocity * 0.5f;
        }
        // 开始滑动
        onScrollStart();
    }

    /**
     * 设置页面渲染视图范围。
     */
    @Override
    protected void setPageRange(Integer x, Integer y) {
        lastTouchX = cornerPoint.x;
        lastTouchY = cornerPoint.y;
        PointF a = new PointF();
        PointF b = new PointF();
        // leftToRight starts from the left edge in mode 2. Otherwise the start lies halfway
        // between x and the right edge, and a y in the top or bottom quarter also halves the
        // distance to that edge and fits the mode 1 parabola. Example: 1080x1920, touch (600,
        // 300): start (840, 150), curve from (1080, 0) through (0, 300).
        if (orientation == HorizontalReaderView.AnimationDirection.leftToRight) {
            startX = 0;
            currentX = startX;
            currentY = startY = y;
            mode = 2;
        }
        else {
            if (y < this.viewHeight / 4) {
                currentX = startX = (x + viewWidth) / 2;
                currentY = startY = y / 2;
                a.x = viewWidth;
                a.y = 0;
                b.x = 0;
                b.y = y;
                bendsUp = true;
                computeCurve(a, b);
                mode = 1;
            }
            else if (y > this.viewHeight * 3 / 4) {
                currentX = startX = (x + viewWidth) / 2;
                currentY = startY = this.viewHeight - (this.viewHeight - y) / 2;
                a.x = viewWidth;
                a.y = this.viewHeight;
                b.x = 0;
                b.y = y;
                bendsUp = false;
                computeCurve(a, b);
                mode = 1;
            }
            else {
                currentX = startX = (x + viewWidth) / 2;
                currentY = startY = this.viewHeight / 2;
                // The middle band uses half height in mode 2, where the touch point is pinned to
                // the bottom edge anyway.
                mode = 2;
            }
        }
    }

    /**
     * 重置页面渲染范围。
     */
    @Override
    protected void onPageRangeChanged(Integer x, Integer y) {
        // 计算抛物线
        PointF a = new PointF();
        PointF b = new PointF();
        // Mode 2 restarts at the release point; mode 1 restarts from the drawn touchPoint and
        // refits the parabola from the right corner of the nearer edge through the release point,
        // so the animation continues from the visible corner.
        if (mode == 2) {
            currentX = startX = x;
            currentY = startY = y;
        }
        else {
            currentX = startX = touchPoint.x;
            currentY = startY = touchPoint.y;
            bendsUp = (y < this.viewHeight / 2);
            a.x = viewWidth;
            a.y = (bendsUp ? 0 : this.viewHeight);
            b.x = x;
            b.y = y;
            computeCurve(a, b);
        }
    }

    /**
     * 开始滑动。
     */
    @Override
    public void onScrollStart() {
        // Runs only while an automatic state is pending; an end flagged by updateTouchPoint is
        // settled at the next step.
        if (getPendingState().Auto) {
            if (pendingEnd) {
                settle();
                pendingEnd = false;
            }
            // diff is read before the multiply, so the steps grow geometrically: with 154 and
            // speedFactor 2 they are 154, 308, 616.
            int diff = (int)Math.abs(scrollOffset);
            scrollOffset *= speedFactor;
            int boundary;
            // Forward turns stop a third of the width past the left edge (-360 for width 1080);
            // otherwise the limit is a third past the right edge (1440).
            if (getPendingState() == AnimationState.AnimatedScrollingForward) {
                boundary = 0 - this.viewWidth / 3;
            }
            else {
                boundary = this.viewWidth + this.viewWidth / 3;
            }
            if (getPendingState() == AnimationState.AnimatedScrollingBackward) {
                currentX += diff;
                if (currentX >= boundary) {
                    settle();
                }
            }
            else {
                currentX -= diff;
                if (currentX <= boundary) {
                    settle();
                }
            }
            if (mode == 1) {
                currentY = solveCurveX(currentX);
            }
        }
    }

    /**
     * 是否可以动画滑动。
     */
    @Override
    protected boolean canAnimate() {
        // Motion counts only when it is at least as long along the orientation's axis as across
        // it; equal dX and dY pass either way.
        final int dY = Math.abs(currentY - startY);
        final int dX = Math.abs(currentX - startX);
        return orientation.IsHorizontal ? dX >= dY : dY >= dX;
    }

    /**
     * 计算以a为顶点、经过b的抛物线 x = A*y^2 + B*y + C 的参数。
     */
    private void computeCurve(PointF a, PointF b) {
        // The vertex form x = A(y - a.y)² + a.x puts the vertex at a, and b fixes A; expanding
        // gives B = -2A·a.y and C = a.x + A·a.y², written as B²/(4A). Example: a (1080, 0), b (0,
        // 400) gives A = -0.00675, B = 0, C = 1080.
        curveA = (b.x - a.x) / ((b.y - a.y) * (b.y - a.y));
        curveB = -2 * curveA * a.y;
        curveC = a.x + curveB * curveB / (4 * curveA);
    }

    /**
     * 根据横坐标求抛物线上的纵坐标。
     */
    private int solveCurveX(int x) {
        // Quadratic formula for A·y² + B·y + (C - x) = 0; t2 and t3 are the two roots. With the
        // curve above and x 540, t1 ≈ 282.8, so bendsUp returns 282; an x past the vertex makes t1
        // NaN, which the int cast turns into 0.
        double t1 = Math.sqrt(x / curveA + curveB * curveB / (4 * curveA * curveA) - curveC / curveA);
        double t2 = t1 - curveB / (2 * curveA);
        double t3 = -t1 - curveB / (2 * curveA);
        return (int)(bendsUp ? Math.max(t2, t3) : Math.min(t2, t3));
    }

    /**
     * 更新角落。
     */
    private void updateCorner() {
        // A start at the origin, or any start outside a rightToLeft drag in the top or bottom
        // quarter, uses the bottom-right corner in mode 2; such a rightToLeft start uses the right
        // corner of the nearer edge in mode 1.
        if (startX == 0 && startY == 0) {
            mode = 2;
            cornerPoint.x = viewWidth;
            cornerPoint.y = viewHeight;
        }
        else if (orientation == HorizontalReaderView.AnimationDirection.rightToLeft && (startY < viewHeight / 4 || startY > viewHeight * 3 / 4)) {
            mode = 1;
            cornerPoint.x = viewWidth;
            cornerPoint.y = (startY > viewHeight / 2) ? viewHeight : 0;
        }
        else {
            mode = 2;
            cornerPoint.x = viewWidth;
            cornerPoint.y = viewHeight;
        }
        // All three branches set cornerPoint.x to viewWidth, so here flipped is true only for the
        // top-right corner.
        flipped = (cornerPoint.x == 0 && cornerPoint.y == viewHeight)
                || (cornerPoint.x == viewWidth && cornerPoint.y == 0);
    }

    /**
     * 更新触摸位置。
     */
    private void updateTouchPoint() {
        // Mode 2 keeps the touch on the bottom edge, so the bottom corner slides along it.
        if (mode == 2) {
            touchPoint.x = currentX;
            touchPoint.y = viewHeight;
        }
        else if (orientation.IsHorizontal) {
            // Mode 1 clamps y into the third of the view next to the corner's edge, at least a
            // pixel inside: 1..640 for a top corner, 1280..1919 for a bottom one at height 1920.
            touchPoint.x = currentX;
            if (cornerPoint.y == 0) {
                touchPoint.y = Math.max(1, Math.min(viewHeight / 3, currentY));
            }
            else {
                touchPoint.y = Math.max(2 * viewHeight / 3, Math.min(viewHeight - 1, currentY));
            }
        }
        else {
            // Vertical orientations clamp x into the half of the width next to the corner.
            touchPoint.y = currentY;
            if (cornerPoint.x == 0) {
                touchPoint.x = Math.max(1, Math.min(viewWidth / 2, currentX));
            }
            else {
                touchPoint.x = Math.max(viewWidth / 2, Math.min(viewWidth - 1, currentX));
            }
        }
        computeCurvePoints();
        // A top curve start over 20 pixels past the left edge means the flap leaves the page: an
        // automatic turn flags pendingEnd for onScrollStart, while a drag pushes touchPoint left
        // in 20-pixel steps, recomputing, until cornerTop.x is back in range or a step moves it
        // further out.
        if (cornerTop.x >= -20) {
            return;
        }
        if (getPendingState().Auto) {
            pendingEnd = true;
            return;
        }
        while (cornerTop.x < -20) {
            touchPoint.x -= 20;
            int temp = cornerTop.x;
            computeCurvePoints();
            if (cornerTop.x < temp) {
                break;
            }
        }
    }

    /**
     * 计算相关曲线。
     */
    private void computeCurvePoints() {
        // The fold lies on the perpendicular bisector of touchPoint and the corner; nudging
        // midPoint.x by 10 avoids a zero divisor below.
        midPoint.x = (touchPoint.x + cornerPoint.x) / 2;
        midPoint.y = (touchPoint.y + cornerPoint.y) / 2;
        if (midPoint.x == cornerPoint.x) {
            midPoint.x += 10;
        }
        // Where the bisector meets the corner's horizontal edge, in integer arithmetic. Example:
        // corner (1080, 1920), touch (680, 1720): midpoint (880, 1820), so 880 - 10000 / 200 =
        // 830.
        curveCtrlTop.x = cornerPoint.x == 0
                ? (cornerPoint.y - midPoint.y) * (cornerPoint.y - midPoint.y) / (cornerPoint.x - midPoint.x)
                : midPoint.x - (cornerPoint.y - midPoint.y) * (cornerPoint.y - midPoint.y) / (cornerPoint.x - midPoint.x);
        curveCtrlTop.y = cornerPoint.y;
        curveCtrlBottom.x = cornerPoint.x;
        // Same meeting point on the corner's vertical edge, with -100000 when corner and midpoint
        // share a y. Example above: 1820 - 40000 / 100 = 1420.
        curveCtrlBottom.y = cornerPoint.y - midPoint.y == 0
                ? -100000
                : midPoint.y - (cornerPoint.x - midPoint.x) * (cornerPoint.x - midPoint.x) / (cornerPoint.y - midPoint.y);
        // 整数平方和可能溢出为负数，开方得到NaN
        float distFromTouchToBottomCtrl = (float)Math.sqrt((float)((curveCtrlBottom.x - touchPoint.x)
                * (curveCtrlBottom.x - touchPoint.x) + (curveCtrlBottom.y - touchPoint.y) * (curveCtrlBottom.y - touchPoint.y)));
        // Each curve starts half the touch-to-control distance past its control point along the
        // edge, the sign turning that offset away from a corner at 0. Example above: distances 500
        // and 250 give cornerBottom.y 1170 and cornerTop.x 705.
        float distFromCornerToBottomCtrl = distFromTouchToBottomCtrl / 2;
        if (Float.isNaN(distFromCornerToBottomCtrl)) {
            distFromCornerToBottomCtrl = Math.abs(curveCtrlBottom.y);
        }
        if (cornerPoint.y == 0) {
            distFromCornerToBottomCtrl = -distFromCornerToBottomCtrl;
        }
        double distFromTouchToTopCtrl = Math.sqrt((float)((curveCtrlTop.x - touchPoint.x) * (curveCtrlTop.x - touchPoint.x)
                + (curveCtrlTop.y - touchPoint.y) * (curveCtrlTop.y - touchPoint.y)));
        double distFromCornerTopCtrl = distFromTouchToTopCtrl / 2;
        if (cornerPoint.x == 0) {
            distFromCornerTopCtrl = -distFromCornerTopCtrl;
        }
        // Since each control shares one coordinate with the corner, midBottom and midTop are the
        // midpoints from touchPoint to each control point.
        midBottom.x = (touchPoint.x + cornerPoint.x) / 2;
        midBottom.y = (touchPoint.y + curveCtrlBottom.y) / 2;
        cornerBottom.x = cornerPoint.x;
        cornerBottom.y = curveCtrlBottom.y - (int)distFromCornerToBottomCtrl;
        midTop.x = (touchPoint.x + curveCtrlTop.x) / 2;
        midTop.y = (touchPoint.y + cornerPoint.y) / 2;
        cornerTop.x = curveCtrlTop.x - (int)distFromCornerTopCtrl;
        cornerTop.y = cornerPoint.y;
        // foldTop and foldBottom are the t = 0.5 points of the two quadratic curves, (start +
        // 2·control + end)/4 expanded into eighths. Example above: foldTop = (6240/8, 15160/8) =
        // (780, 1895).
        foldTop.x = (int)((float)(touchPoint.x + curveCtrlTop.x * 7) - distFromCornerTopCtrl * 2) / 8;
        foldTop.y = (touchPoint.y + cornerPoint.y * 7) / 8;
        foldBottom.x = (touchPoint.x + cornerPoint.x * 7) / 8;
        foldBottom.y = (int)(touchPoint.y + curveCtrlBottom.y * 7 - distFromCornerToBottomCtrl * 2) / 8;
        curlLength = (float)Math.hypot(touchPoint.x - cornerPoint.x, touchPoint.y - cornerPoint.y);
    }

    /**
     * 是否应该进行动画。
     */
    @Override
    protected boolean shouldAnimate(Float velocity) {
        // A release is a fling when its speed in either direction exceeds the platform's scaled
        // minimum fling velocity.
        return Math.abs(velocity) > ViewConfiguration.get(ReaderApplication.getAppContext()).getScaledMinimumFlingVelocity();
    }

    /**
     * 更新滑动位移。
     */
    @Override
    public void updateManualScroll(int x, int y) {
        if (getPendingState() == AnimationState.ManualScrolling) {
            // scrolled uses the position before this update, so it stays false while the stored
            // position still equals the start; until then each call picks the direction (at or
            // left of the start gives rightToLeft) and onSettled reselects the corner.
            scrolled = (currentX != startX || currentY != startY);
            currentX = x;
            currentY = y;
            if (!scrolled) {
                if (currentX <= startX) {
                    orientation = HorizontalReaderView.AnimationDirection.rightToLeft;
                }
                else {
                    orientation = HorizontalReaderView.AnimationDirection.leftToRight;
                }
                onSettled();
            }
        }
    }

    /**
     * 获取动画滑动状态。
     */
    @Override
    protected AnimationState getAnimatedState() {
        // Any orientation but rightToLeft, null included, maps to the backward state.
        return (orientation == HorizontalReaderView.AnimationDirection.rightToLeft) ? AnimationState.AnimatedScrollingForward : AnimationState.AnimatedScrollingBackward;
    }

    /**
     * 动画释放。
     */
    @Override
    public void animateRelease(int startX, int startY, int velocity, float velocityV) {
        lastTouchX = startX;
        lastTouchY = startY;
        // The parameters shadow the startX/startY fields and hold the release point.
        if (getPendingState() == AnimationState.ManualScrolling) {
            AnimationState newState;
            // Without a fling, the drag length is compared with the smaller of half the density
            // and a third of the axis (a quarter if that side is the longer one). Example:
            // 1080x1920 at density 480 gives min(360, 240) = 240.
            if (!shouldAnimate(velocityV)) {
                // compute release threshold
                int doneLength;
                int fullLength;
                if (orientation.IsHorizontal) {
                    doneLength = startX - this.startX;
                }
                else {
                    doneLength = startY - this.startY;
                }
                final int density = ScreenUtils.getDensityDpi();
                if (orientation.IsHorizontal) {
                    fullLength = this.viewWidth <= this.viewHeight
                            ? this.viewWidth / 3 : this.viewWidth / 4;
                }
                else {
                    fullLength = this.viewHeight <= this.viewWidth
                            ? this.viewHeight / 3 : this.viewHeight / 4;
                }
                final int minLength = Math.min(fullLength, density / 2);
                // A short drag gives forward for rightToLeft and backward otherwise; a longer
                // positive drag gives the opposite, a negative one the same as a short drag.
                if (Math.abs(doneLength) <= minLength) {
                    newState =
                            orientation == HorizontalReaderView.AnimationDirection.rightToLeft ? AnimationState.AnimatedScrollingForward : AnimationState.AnimatedScrollingBackward;
                }
                else {
                    newState =
                            doneLength > 0
                                    ? (orientation == HorizontalReaderView.AnimationDirection.rightToLeft ? AnimationState.AnimatedScrollingBackward : AnimationState.AnimatedScrollingForward)
                                    : orientation == HorizontalReaderView.AnimationDirection.rightToLeft ? AnimationState.AnimatedScrollingForward : AnimationState.AnimatedScrollingBackward;
                }
            }
            else {
                // A fling goes by the sign of velocityV alone, positive meaning backward.
                newState = velocityV > 0
                        ? AnimationState.AnimatedScrollingBackward : AnimationState.AnimatedScrollingForward;
            }
            setPendingState(newState);
            // The path is refitted from the release point before animateTo sets the step and takes
            // the first one.
            onPageRangeChanged(startX, startY);
            animateTo(velocity);
        }
    }

    /**
     * 结算完成。
     */
    @Override
    protected void onSettled() {
        // Reselects the corner, and with it mode and flipped, for the next curl.
        updateCorner();
    }

    /**
     * 开始手动滑动。
     */
    @Override
    public void startManualScroll(int startX, int startY) {
        super.startManualScroll(startX, startY);
        // Clearing scrolled lets the next updateManualScroll pick the direction and corner.
        scrolled = false;
    }
}
