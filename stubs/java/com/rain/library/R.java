// Stand-in for the resource class of the photo-picker library com.rain.library (not served by any
// registry the build uses). Its entries point at the app's own resources of the same name.
package com.rain.library;

public final class R {
    private R() {
    }

    public static final class string {
        /** Title of the album that holds every photo. */
        public static final int all_photo = com.suku.book.R.string.all_photo;

        private string() {
        }
    }
}
