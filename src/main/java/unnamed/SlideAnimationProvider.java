/*
 * The target page stays still and the current page is drawn over it, shifted by the drag distance
 * along the orientation's axis, with a gray line on the edge of the current page that faces the
 * revealed page.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalratec.view.HorizontalReaderView;

// 平移翻页动画，页面边缘绘制分隔线
public class SlideAnimationProvider extends SlideAnimation {
    private final Paint linePaint = new Paint();

    public SlideAnimationProvider(PageBitmapManager bitmapManager) {
        super(bitmapManager);
    }

    @Override
    public void onScrollStart() {
        super.onScrollStart();
    }

    @Override
    public HorizontalReaderView.PageSide computeTargetPage(int xOffset, int pageWidth) {
        return super.computeTargetPage(xOffset, pageWidth);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(getTargetBitmap(), 0, 0, linePaint);
        linePaint.setColor(Color.rgb(127, 127, 127));
        if (orientation.IsHorizontal) {
            final int dX = currentX - startX;
            final Bitmap bitmap = getCurrentBitmap();
            canvas.drawBitmap(bitmap, dX, 0, linePaint);
            // The line appears only while the page is partly off screen: at dX when shifted right,
            // at viewWidth + dX when shifted left (780 for width 1080 and dX -300); lines run one
            // pixel past the view.
            if (dX > 0 && dX < viewWidth) {
                canvas.drawLine(dX, 0, dX, viewHeight + 1, linePaint);
            }
            else if (dX < 0 && dX > -viewWidth) {
                canvas.drawLine(viewWidth + dX, 0, viewWidth + dX, viewHeight + 1, linePaint);
            }
        }
        else {
            final int dY = currentY - startY;
            final Bitmap bitmap = getCurrentBitmap();
            canvas.drawBitmap(bitmap, 0, dY, linePaint);
            if (dY > 0 && dY < viewHeight) {
                canvas.drawLine(0, dY, viewWidth + 1, dY, linePaint);
            }
            else if (dY < 0 && dY > -viewHeight) {
                canvas.drawLine(0, viewHeight + dY, viewWidth + 1, viewHeight + dY, linePaint);
            }
        }
    }
}
