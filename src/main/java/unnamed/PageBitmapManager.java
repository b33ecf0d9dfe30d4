/*
 * Caches rendered reader pages in two slots, each tagged with the PageSide it holds. getBitmap
 * returns a tagged bitmap or claims a slot, allocates a screen-sized RGB_565 bitmap if the slot
 * has none, and has the reader view draw into it. shiftPages renames the tags after a turn, and
 * clearSlots and resize invalidate them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.zalratec.view.HorizontalReaderView;
import com.zalratec.view.HorizontalReaderView.PageSide;

public class PageBitmapManager {
    private final int capacity = 2;
    private final Bitmap[] bitmaps = new Bitmap[capacity];
    private final PageSide[] pageSlots = new PageSide[capacity];
    private int bitmapWidth;
    private int bitmapHeight;

    public PageBitmapManager(HorizontalReaderView readerView) {
        final Point point = ScreenUtils.getReadViewSize(readerView.getContext());
        bitmapWidth = point.x;
        bitmapHeight = point.y;
        this.readerView = readerView;
    }

    private HorizontalReaderView readerView;


    public void recycleBitmaps() {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
        System.gc();
    }

    /**
     * A cache hit returns the bitmap without redrawing; only a newly claimed slot is drawn.
     */
    public Bitmap getBitmap(PageSide pageSide) {
        for (int i = 0; i < capacity; i++) {
            if (pageSide == pageSlots[i]) {
                return bitmaps[i];
            }
        }
        int index = findFreeSlot(pageSide);
        pageSlots[index] = pageSide;
        if (bitmaps[index] == null) {
            bitmaps[index] = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
        }
        readerView.drawPage(bitmaps[index], pageSide);
        return bitmaps[index];
    }

    private int findFreeSlot(PageSide forPage) {
        for (int i = 0; i < capacity; i++) {
            if (pageSlots[i] == null) {
                return i;
            }
        }
        // With both slots taken, the first slot not holding the current page is reused. The
        // exception is reached only when every slot is tagged current.
        for (int i = 0; i < capacity; i++) {
            if (pageSlots[i] != PageSide.current) {
                return i;
            }
        }
        throw new RuntimeException("That's impossible");
    }

    public void clearSlots() {
        for (int i = 0; i < pageSlots.length; i++) {
            pageSlots[i] = null;
        }
    }

    /**
     * Each tag becomes its getPrevious() on a forward turn and its getNext() otherwise, so bitmaps
     * already drawn are reused under their new roles.
     */
    public void shiftPages(boolean forward) {
        for (int i = 0; i < pageSlots.length; i++) {
            if (pageSlots[i] != null) {
                pageSlots[i] = forward ? pageSlots[i].getPrevious() : pageSlots[i].getNext();
            }
        }
    }

    /**
     * Slots are cleared and bitmaps recycled because existing bitmaps keep their old size; the
     * next getBitmap allocates at the new size.
     */
    public void resize(int width, int height) {
        bitmapWidth = width;
        bitmapHeight = height;
        clearSlots();
        recycleBitmaps();
    }
}
