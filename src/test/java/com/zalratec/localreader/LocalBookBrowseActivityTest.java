/*
 * Drives the local import screens from the shelf's more menu. LocalBookBrowseActivity walks into
 * an external storage folder and imports the rows tapped there. LocalBookScanActivity, opened from
 * it, lists the files under the current folder that pass its size and name rules. Both add books
 * to BookStore, and at the end the shelf must show a local folder with all three books.
 */
package com.zalratec.localreader;

import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import testharness.AppRun;
import unnamed.LocalBook;

import static com.zalratec.activity.ShelfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Local .txt books imported by browsing and by scanning, from the shelf menu. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookBrowseActivityTest {

    /**
     * Builds each row through the adapter and clicks the first one whose text contains the name;
     * fails if no row does.
     */
    static void tapRow(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int p = 0; p < a.getCount(); p++) {
            View v = a.getView(p, null, list);
            if (AppRun.texts(v).contains(name)) {
                list.performItemClick(v, p, p);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static File write(File dir, String name, int lines) throws Exception {
        dir.mkdirs();
        // Each file starts with a chapter title, then holds the given number of lines.
        StringBuilder sb = new StringBuilder("第一章 开端\n");
        for (int i = 0; i < lines; i++) {
            sb.append("这是第").append(i).append("行，故事慢慢展开。\n");
        }
        File f = new File(dir, name);
        Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
        return f;
    }

    @Test
    public void browseAndScanImportTxtBooks() throws Exception {
        freshProcess();
        File books = new File(Environment.getExternalStorageDirectory(), "books");
        write(books, "a.txt", 3);
        write(books, "b.txt", 3);
        // 600 lines of about 40 UTF-8 bytes each make roughly 24 KB, over the scan's limit; the
        // 3-line files stay far below it.
        write(new File(books, "deep"), "big.txt", 600);
        // Same size as big.txt, but "log" in its name keeps it out of the scan.
        write(new File(books, "deep"), "applog.txt", 600);
        MainActivity main = openShelf("Add books");

        main.findViewById(R.id.actionbar_imagebutton_more).performClick();
        clickDialog(1); // "import local"
        LocalBookBrowseActivity browse = AppRun.start(started());
        ListView list = browse.findViewById(R.id.dir);
        // Tapping a folder row enters it, and the path label follows.
        tapRow(list, "books");
        assertEquals(books.getAbsolutePath(), ((TextView) browse.findViewById(R.id.current_path)).getText().toString());
        tapRow(list, "a");
        tapRow(list, "b");
        TextView importView = browse.findViewById(R.id.import_view);
        // Two ticked rows make the button show its label with the count 2.
        assertEquals(browse.getString(R.string.btn_import_number_label, 2), importView.getText().toString());
        importView.performClick();
        AppRun.waitFor("the import", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(browse.getString(R.string.message_imported_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, BookStore.getInstance().getBooks(false).size());
        LocalBook a = BookStore.getInstance().findBookByPath(new File(books, "a.txt"));
        assertEquals("a", a.getBname());
        assertEquals(2, a.getImportStatus());

        // scan from here: only .txt over 10 KB whose name has no "log"
        browse.findViewById(R.id.scan_view).performClick();
        LocalBookScanActivity scan = AppRun.start(started());
        ListView found = scan.findViewById(R.id.dir);
        // The scan is over once its refresh button shows.
        AppRun.runUntil("the scan", 100, 10000, () -> scan.findViewById(R.id.scan_refesh).getVisibility() == View.VISIBLE);
        // Only big.txt passes: a and b are too small, and applog.txt has "log" in its name.
        assertEquals(1, found.getAdapter().getCount());
        tapRow(found, "big");
        scan.findViewById(R.id.import_view).performClick();
        AppRun.waitFor("the scan import", 10000, () -> BookStore.getInstance().getBooks(false).size() == 3);

        scan.finish();
        browse.finish();
        AppRun.controller(main).pause().resume();
        // Once both screens close and the shelf resumes, it shows the local folder "本地书籍" with
        // "共3本", three books.
        AppRun.waitFor("the shelf's local folder", 10000, () -> rows(main).contains(Arrays.asList("本地书籍", "共3本")));
    }
}
