/*
 * Forwards dp conversion to TaskUtils, which uses the application context's density.
 */
package com.utils;

/**
 * Display unit conversions.
 */
public class DisplayUtils {

    public static int dpToPx(float dp) {
        return TaskUtils.dpToPx(dp);
    }
}
