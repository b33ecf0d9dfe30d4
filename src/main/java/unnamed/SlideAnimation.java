/*
 * Shared base for sliding page turns: computeTargetPage picks previous or next from the drag
 * direction, setPageRange fixes the start point, and onScrollStart advances the position by
 * scrollOffset per animation step. animateTo derives a growth factor from the velocity and takes
 * the first step. Each later step multiplies scrollOffset by that factor until the distance
 * travelled reaches the view size (forward) or zero (otherwise); then the position snaps to the
 * end and settle() is called.
 */
package unnamed;

import com.zalratec.view.HorizontalReaderView;

abstract class SlideAnimation extends AnimationProvider {
    private float speedScale;

    SlideAnimation(PageBitmapManager bitmapManager) {
        super(bitmapManager);
    }

    /**
     * 计算目标页面。
     */
    @Override
    public HorizontalReaderView.PageSide computeTargetPage(int xOffset, int pageWidth) {
        // 动画方向为空，返回 HorizontalReaderView.PageSide.current
        if (orientation == null) {
            return HorizontalReaderView.PageSide.current;
        }

        // 根据HorizontalReaderView.AnimationDirection 判断目标是下一页还是上一页。
        switch (orientation) {
            // Horizontal turns compare the start with xOffset; up and down compare startY with the
            // pageWidth argument.
            case rightToLeft:
                return
                        (startX < xOffset)
                                ? HorizontalReaderView.PageSide.previous
                                : HorizontalReaderView.PageSide.next;
            case leftToRight:
                return
                        (startX < xOffset)
                                ? HorizontalReaderView.PageSide.next
                                : HorizontalReaderView.PageSide.previous;
            case up:
                return (startY < pageWidth)
                        ? HorizontalReaderView.PageSide.previous
                        : HorizontalReaderView.PageSide.next;
            case down:
                return (startY < pageWidth)
                        ? HorizontalReaderView.PageSide.next
                        : HorizontalReaderView.PageSide.previous;
            default:
                return HorizontalReaderView.PageSide.current;
        }
    }

    /**
     * 设置渲染范围。
     */
    @Override
    protected void setPageRange(Integer x, Integer y) {
        // Without a point, the start is the right or bottom edge for a negative scrollOffset,
        // otherwise 0.
        if (x == null || y == null) {
            if (orientation.IsHorizontal) {
                // 水平方向上的点（x）
                x = scrollOffset < 0 ? viewWidth : 0;
                y = 0;
            }
            else {
                x = 0;
                y = scrollOffset < 0 ? viewHeight : 0;
            }
        }
        currentX = startX = x;
        currentY = startY = y;
    }

    /**
     * 滑动到指定速率。
     */
    @Override
    protected void animateTo(int velocity) {
        // speedScale = 1.5^(velocity/4): velocity 4 gives 1.5 per step, 0 keeps a constant step,
        // and a negative velocity shrinks it.
        speedScale = (float)Math.pow(1.5, velocity * 0.25);
        onScrollStart();
    }

    /**
     * 开始滑动。
     */
    @Override
    public void onScrollStart() {
        if (!getPendingState().Auto) {
            return;
        }

        switch (orientation) {
            case rightToLeft:
                currentX += (int)scrollOffset;
                break;
            case leftToRight:
                currentX -= (int)scrollOffset;
                break;
            case up:
                currentY += (int)scrollOffset;
                break;
            case down:
                currentY -= (int)scrollOffset;
                break;
        }

        final int limit;
        // A forward turn ends after a full view width or height; any other state uses 0, ending as
        // soon as the distance reaches zero in scrollOffset's direction.
        if (getPendingState() == AnimationState.AnimatedScrollingForward) {
            limit = orientation.IsHorizontal ? viewWidth : viewHeight;
        }
        else {
            limit = 0;
        }

        // 正向滑动且滑动距离达到上限时，定位到终点并结束；
        // 反向滑动且滑动距离达到下限时，定位到终点并结束；
        if (scrollOffset > 0) {
            if (getScrollDistance() >= limit) {
                if (orientation.IsHorizontal) {
                    currentX = startX + limit;
                }
                else {
                    currentY = startY + limit;
                }
                settle();
                return;
            }
        }
        else {
            if (getScrollDistance() <= -limit) {
                if (orientation.IsHorizontal) {
                    currentX = startX - limit;
                }
                else {
                    currentY = startY - limit;
                }
                settle();
                return;
            }
        }

        // The offset grows only after steps that did not end the turn.
        scrollOffset *= speedScale;
    }

    @Override
    protected boolean canAnimate() {
        return true;
    }
}
