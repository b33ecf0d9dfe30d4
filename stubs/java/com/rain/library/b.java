// Stand-in for the set-up entry of the photo-picker library com.rain.library (its shipped build
// has this class and method names obfuscated to b.a). It keeps the app context that the picker's
// theme colour is read from; the FileProvider authority is taken and not needed here.
package com.rain.library;

import android.content.Context;

public final class b {
    private static Context appContext;

    private b() {
    }

    /** Sets the FileProvider authority for the picker's files. */
    public static void a(String authority) {
    }

    /** Gives the picker the application context. */
    public static void a(Context context) {
        appContext = context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    static Context context() {
        return appContext;
    }
}
