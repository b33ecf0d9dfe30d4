/*
 * Gives tests in other packages access to the package-private ReaderSteps. Each method forwards
 * its arguments unchanged, and only the read-mode-0 `tapOnShelf` is exposed.
 */
package com.zalratec.activity;

/** ReaderSteps for the reader tests of other packages. */
public final class ReaderStepsAccess {
    private ReaderStepsAccess() {
    }

    /**
     * Ends on page 1 of chapter k.
     */
    public static ContentActivity open(String bid, String name, int k) {
        return ReaderSteps.open(bid, name, k);
    }

    public static void menu(android.app.Activity a, int id) {
        ReaderSteps.menu(a, id);
    }

    public static String at(android.app.Activity a) {
        return ReaderSteps.at(a);
    }

    public static void frames(android.app.Activity a) {
        ReaderSteps.frames(a);
    }

    public static void tap(android.app.Activity a, float fx, float fy) {
        ReaderSteps.tap(a, fx, fy);
    }

    public static com.zalratec.view.ReadView readView(android.app.Activity a) {
        return ReaderSteps.readView(a);
    }

    public static void tapOnShelf(String bid, String name, int cidx) {
        ReaderSteps.tapOnShelf(bid, name, cidx);
    }

    public static String title(android.app.Activity a) {
        return ReaderSteps.title(a);
    }
}
