/*
 * Samples one pixel of a page bitmap and uses it as the page's background colour.
 */
package com.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap helpers for the page animations.
 */
public class BitmapUtils {

    /**
     * The page's background colour: the pixel near the top-left corner, inside the margin where
     * no text is drawn. White when there is no bitmap.
     */
    public static int getBackgroundColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return Color.WHITE;
        }
        // The coordinates are clamped so that a bitmap only 1 or 2 pixels wide still has a valid
        // one; a width of 1 gives x 0.
        int x = Math.min(2, bitmap.getWidth() - 1);
        int y = Math.min(2, bitmap.getHeight() - 1);
        // OR-ing with 0xFF000000 makes the alpha opaque, so a transparent pixel still gives a
        // solid colour.
        return bitmap.getPixel(x, y) | 0xFF000000;
    }
}
