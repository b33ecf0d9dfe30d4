// Stand-in for com.rain.library.PhotoPicker of the photo-picker library (not served by any registry
// the build uses): the picker's theme colour, which the crop screen reuses for its bars.
package com.rain.library;

import android.content.Context;

public class PhotoPicker {
    /** Used before the picker was given a context. */
    private static final int DEFAULT_THEME_COLOR = 0xFFFF8A00;

    /** The picker's theme colour: the app's main (orange) colour. */
    public static int getThemeColor() {
        Context context = b.context();
        if (context == null) {
            return DEFAULT_THEME_COLOR;
        }
        return context.getResources().getColor(com.suku.book.R.color.orange);
    }
}
