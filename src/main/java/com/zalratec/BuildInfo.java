/*
 * Holds the process-wide reading session in a mutable static field that the readers swap out, and
 * reports the SDK level. The nested BookCache re-exposes com.zalratec.BookCache's static members
 * under BuildInfo.
 */
package com.zalratec;

import android.os.Build;

import unnamed.ReaderSession;

/**
 * Platform facts and the reading session shared by the readers.
 */
public class BuildInfo {

    /**
     * The session of the book being read. The readers replace it with a new one when they start
     * or restore a book.
     */
    public static ReaderSession sdkHelper = new ReaderSession();

    private BuildInfo() {
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The current-book view of {@link #sdkHelper}; see {@link com.zalratec.BookCache}. */
    public static class BookCache extends com.zalratec.BookCache {
    }
}
