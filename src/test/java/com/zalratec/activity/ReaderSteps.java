/*
 * Steps the reader tests share for putting a book on the server's shelf and opening it through the
 * app's real screens. `tapOnShelf` writes a shelf entry, launches the app through the splash
 * screen, resets the reading settings and finds the book's cell in the shelf grid. If the cell is
 * not there, it triggers the shelf sync from the menu, then taps the cell. `open` follows on into
 * ContentActivity, steps one chapter at a time with the menu buttons and taps back to page 1. All
 * reader access goes through `readView`, which walks the decor view tree and skips GONE subtrees.
 * `tap` and `drag` build touch events and then call `frames`, which draws while advancing the
 * clock so that turn animations finish.
 */
package com.zalratec.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.suku.book.R;
import com.zalratec.control.UserInfoManager;
import com.zalratec.view.ReadView;
import com.zalratec.widget.pull.PullToRefreshListGridView;

import org.robolectric.shadows.ShadowDialog;

import stubs.server.DataSet;
import testharness.AppRun;
import unnamed.PageLayouter;
import unnamed.ReadSettings;

/** Steps the reader tests share: a book on the shelf, opening it, taps on the page. */
final class ReaderSteps {
    /**
     * Holds static methods only; no instances.
     */
    private ReaderSteps() {
    }

    /** The device's shelf on the stand-in server. */
    static java.util.Map<String, DataSet.ShelfEntry> serverShelf() {
        // Entries put into this map by `tapOnShelf` are what the server returns for this device's
        // shelf.
        return AppRun.server().data().shelf("uid:" + UserInfoManager.getDeviceId2());
    }

    /** Launcher -> splash -> shelf (the server's copy holds the book at chapter cidx) -> tap the book. */
    static void tapOnShelf(String bid, String name, int cidx) {
        tapOnShelf(bid, name, cidx, 0);
    }

    /** The same, with the record's read mode (1: a web-page book, opened in WapContentActivity). */
    static void tapOnShelf(String bid, String name, int cidx, int readMode) {
        DataSet.ShelfEntry e = new DataSet.ShelfEntry();
        e.bid = bid;
        e.cidx = cidx;
        e.readMode = readMode;
        e.readerdate = (int) (System.currentTimeMillis() / 1000); // newer than a copy kept by an earlier run
        e.modified = System.currentTimeMillis() / 1000;
        serverShelf().put(bid, e);
        android.app.Activity splash = AppRun.launch();
        // Steps the clock 100 ms at a time, for up to 60 s, until the splash finishes.
        AppRun.runUntil("the splash", 100, 60000, splash::isFinishing);
        MainActivity main = AppRun.followActivity();
        ReadSettings s = ReadSettings.getInstance(); // the settings a first start has (an earlier run may have changed them)
        s.setAnimationType(ReadSettings.AnimationType.Slide);
        s.setFontSizeLevel(4);
        s.setNightTheme(false);
        PullToRefreshListGridView grid = (PullToRefreshListGridView) main.findViewById(R.id.grid_view_book_list);
        // A one-element array so the lambda can record the matching position.
        int[] pos = {-1};
        java.util.function.BooleanSupplier shown = () -> {
            ListAdapter a = grid.getAdpter();
            // A null adapter counts as the book not shown yet.
            for (int i = 0; a != null && i < a.getCount(); i++) {
                if (AppRun.texts(a.getView(i, null, grid.getRefreshableView())).contains(name)) {
                    pos[0] = i;
                    return true;
                }
            }
            return false;
        };
        try {
            // The first wait is only 8 s; when it times out, the menu sync below runs and a longer
            // wait follows.
            AppRun.waitFor("the shelf to show " + name, 8000, shown);
        } catch (AssertionError syncedBefore) {
            // the app synced its shelf earlier in this process: the shelf menu's "sync bookshelf"
            AppRun.advance(6000);
            main.findViewById(R.id.actionbar_imagebutton_more).performClick();
            // View id 2 in the shelf menu dialog is the sync entry.
            ShadowDialog.getLatestDialog().findViewById(2).performClick();
            AppRun.waitFor("the shelf to show " + name, 20000, shown);
        }
        View cell = grid.getAdpter().getView(pos[0], null, grid.getRefreshableView());
        // The item is clicked with its position also as its id.
        grid.getRefreshableView().performItemClick(cell, pos[0], pos[0]);
        AppRun.idle();
    }

    /**
     * Opens the book from the shelf in ContentActivity, closes the one-time guide, and goes with the
     * menu's chapter buttons to page 1 of chapter k (a run before may have left the book elsewhere).
     */
    static ContentActivity open(String bid, String name, int k) {
        tapOnShelf(bid, name, k);
        ContentActivity a = AppRun.followActivity();
        // `title` stays null until a ReadView is shown with a laid-out chapter.
        AppRun.waitFor("a chapter", 20000, () -> title(a) != null);
        ViewGroup content = (ViewGroup) a.findViewById(R.id.layout_content);
        View last = content.getChildAt(content.getChildCount() - 1);
        // An ImageView as the last child of the content is the one-time guide; without it nothing
        // is clicked.
        if (last instanceof ImageView) {
            last.performClick(); // the one-time click guide
        }
        frames(a);
        // Each pass moves one chapter and waits until the shown title matches the controller's
        // index, so `chapter` is not -1 when the loop compares again. For example, going from
        // chapter 2 to k=4 takes two "next" presses.
        while (chapter(a) != k) {
            menu(a, chapter(a) < k ? R.id.button_next_chapter : R.id.button_pre_chapter);
            AppRun.waitFor("chapter " + k, 10000, () -> chapterTitle(a.getReadController().getChapterIndex()).equals(title(a)));
            frames(a);
        }
        // A tap at 10% of the width turns back one page, repeated until the index is 0.
        while (readView(a).getCurPageIdx() > 0) {
            tap(a, 0.1f, 0.5f);
        }
        return a;
    }

    /** The index of the chapter shown. */
    static int chapter(ContentActivity a) {
        // Returns -1 while the controller's chapter and the shown title disagree, for example
        // during a turn.
        int i = a.getReadController().getChapterIndex();
        return chapterTitle(i).equals(title(a)) ? i : -1;
    }

    static String chapterTitle(int i) {
        return com.zalratec.BookCache.getChapterList().getChapter(i).title;
    }

    static ReadView readView(View v) {
        // A GONE subtree is skipped as a whole, so a hidden reader is never returned.
        if (v.getVisibility() == View.GONE) {
            return null;
        }
        if (v instanceof ReadView) {
            return (ReadView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ReadView r = readView(((ViewGroup) v).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    static ReadView readView(android.app.Activity a) {
        return readView(a.getWindow().getDecorView()); // the shown one (WapContentActivity has two)
    }

    static String title(android.app.Activity a) {
        ReadView r = readView(a);
        PageLayouter.Page p = r == null ? null : r.getCurChapter();
        return p == null ? null : p.title.toString();
    }

    /** "title page/pages" of what the reader shows. */
    static String at(android.app.Activity a) {
        ReadView r = readView(a);
        // The page index counts from 0, so index 1 of 10 pages gives "title 2/10". A missing
        // reader makes this throw a NullPointerException.
        return title(a) + " " + (r.getCurPageIdx() + 1) + "/" + r.getTotalPageNum();
    }

    /** Draws the reader 60 frames of 16 ms, so a turn animation runs to its end. */
    static void frames(android.app.Activity a) {
        View v = (View) readView(a);
        // `Math.max(1, ...)` keeps the bitmap valid before layout, when width or height is still
        // 0.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            // 60 draws 16 ms apart advance the clock by 960 ms in total.
            v.draw(new Canvas(bm));
            AppRun.advance(16);
        }
    }

    /** A tap at (fx, fy) of the reader's size. */
    static void tap(android.app.Activity a, float fx, float fy) {
        // Start and end are equal, so `drag` sends only DOWN and, 250 ms later, UP.
        drag(a, fx, fy, fy);
    }

    /** A vertical drag at fx from fy0 to fy1 (of the reader's size), then the frames. */
    static void drag(android.app.Activity a, float fx, float fy0, float fy1) {
        View v = (View) readView(a);
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() * fx;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() * fy0, 0));
        // Ten MOVE events 20 ms apart. For example, from fy0=0.8 to fy1=0.2 with a height of 1000,
        // y goes 740, 680, … 200.
        for (int i = 1; fy0 != fy1 && i <= 10; i++) {
            float y = v.getHeight() * (fy0 + (fy1 - fy0) * i / 10);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The UP comes 50 ms after the last MOVE, which is at t+200.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, v.getHeight() * fy1, 0));
        frames(a);
    }

    /** The animation the settings screen keeps, then back to the reader. */
    static void animation(android.app.Activity a, ReadSettings.AnimationType type) {
        ReadSettings.getInstance().setAnimationType(type);
        // Pausing and resuming runs the activity's resume path again, as returning from the
        // settings screen would.
        AppRun.controller(a).pause().resume();
        frames(a);
    }

    /** Tap the page centre, then a view of the menu that opens. */
    static void menu(android.app.Activity a, int id) {
        tap(a, 0.5f, 0.5f);
        // The menu opened by the centre tap is the latest dialog, and the id is looked up in it.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppRun.idle();
    }
}
