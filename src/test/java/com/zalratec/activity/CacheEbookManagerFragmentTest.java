/*
 * Drives the cache manager's ebook tab end to end. It plants a zipped .ebook and a plain .txt in
 * the public download folder, then walks from the shelf's more menu to the tab's list. The archive
 * is imported and opened in the reader, the text is opened by a view intent, and the text is
 * deleted. The row and tap helpers are shared with CacheEbookRetryTest. Files are named with a
 * nanoTime suffix, and a finally block removes them, because the folder outlives the test.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.localreader.BookStore;
import com.zalratec.localreader.LocalBookReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testharness.AppRun;
import unnamed.CursorUtils;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cache manager's ebook tab: downloaded files open, import and delete. */
@RunWith(RobolectricTestRunner.class)
public class CacheEbookManagerFragmentTest {

    /**
     * Inflates each row afresh with a null convertView and returns the first position whose texts
     * contain the given text. It fails with an AssertionError rather than returning -1, so callers
     * never click a missing row.
     */
    static int row(ListView list, String text) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (AppRun.texts(list.getAdapter().getView(p, null, list)).contains(text)) {
                return p;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    static void tap(ListView list, String text) {
        int p = row(list, text);
        // The position is also passed as the item id, not the adapter's getItemId. The idle call
        // then runs whatever the click posted before the caller asserts.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        AppRun.idle();
    }

    /** The shelf's more menu -> cache manager -> its ebook tab: the tab's list. */
    static ListView ebookTab(MainActivity main) {
        // Clicks the more button and picks the dialog's first entry. It then starts the activity
        // that entry launched and pages the ViewPager to index 1.
        main.findViewById(R.id.actionbar_imagebutton_more).performClick();
        clickDialog(0); // "cache manager"
        CacheManagerActivity manager = AppRun.start(started());
        ((ViewPager) manager.findViewById(R.id.viewPager)).setCurrentItem(1);
        AppRun.idle();
        // Keeps the last CacheEbookManagerFragment found. If none is attached, tab stays null and
        // the lookup below throws a NullPointerException.
        Fragment tab = null;
        for (Fragment f : manager.getSupportFragmentManager().getFragments()) {
            if (f instanceof CacheEbookManagerFragment) {
                tab = f;
            }
        }
        return tab.getView().findViewById(R.id.listview_cache_jobs);
    }

    @Test
    public void downloadedEbooksOpenImportAndDelete() throws Exception {
        freshProcess();
        // what the system DownloadManager left in the download folder
        File dir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        dir.mkdirs();
        // The nanoTime suffix keeps this run's files apart from leftovers of other runs in the
        // same folder.
        String name = "shelfjobs" + System.nanoTime();
        // named as the app names its downloads: <title>-<16-character link>.ebook
        File ebook = new File(dir, name + "-" + String.format("%016x", System.nanoTime()) + ".ebook");
        // The archive holds two entries with identical chapter text, so the import should record
        // exactly two books.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ebook))) {
            for (String entry : new String[]{"上卷.txt", "下卷.txt"}) {
                out.putNextEntry(new ZipEntry(entry));
                out.write("第一章 开始\n很久以前。\n".getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        // A plain text file sharing the stem, so rows are told apart by their full file names.
        File txt = new File(dir, name + ".txt");
        Files.write(txt.toPath(), "第一章 开始\n很久以前。\n".getBytes("UTF-8"));
        // Whatever fails below, the finally block removes both files and the folder named after
        // the ebook.
        try {
            ListView list = ebookTab(openShelf("Add books"));

            // an .ebook holding two texts: pick both, then the first opens
            tap(list, name);
            // Reading the archive is asynchronous, so this waits up to 10000 ms for a dialog that
            // has the select-all control.
            AppRun.waitFor("the archive's texts", 10000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.textview_select_all) != null);
            clickDialog(R.id.textview_select_all);
            clickDialog(R.id.textview_confirm);
            // Both entries are stored as books whose source is the ebook's file name.
            assertEquals(2, BookStore.getInstance().findBooksBySource(ebook.getName()).size());
            Intent read = started();
            assertEquals(LocalBookReaderActivity.class.getName(), read.getComponent().getClassName());

            // a .txt opens in the reader directly
            tap(list, txt.getName());
            read = started();
            assertEquals(Intent.ACTION_VIEW, read.getAction());
            assertEquals(txt.getPath(), read.getData().getPath());

            // Rows are looked up by text again because the list is rebuilt after the earlier taps.
            int p = row(list, txt.getName());
            list.getAdapter().getView(p, null, list).findViewById(R.id.delete).performClick();
            // Confirms the delete dialog. The file must then be gone from disk and its name
            // missing from the list.
            clickDialog(R.id.recharge_finish);
            assertFalse(txt.exists());
            assertTrue(AppRun.texts(list).toString(), !AppRun.texts(list).contains(txt.getName()));
        } finally {
            txt.delete();
            ebook.delete();
            // Removes a folder named after the ebook without its extension, in case the import
            // created one.
            CursorUtils.deleteDirectory(new File(dir, ebook.getName().replace(".ebook", "")));
        }
    }
}
