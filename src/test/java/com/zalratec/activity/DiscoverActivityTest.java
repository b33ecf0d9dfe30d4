/*
 * Drives the discover screen from a typed query to a book being read. Suggestions appear, the
 * result row offers a txt download, the row changes to import and then to read, and another search
 * type switches the results to a web view. Two shadows registered on the class stand in for the
 * platform: HostDownloads gives each download row a last-changed time, and LegacyStorageRequest
 * lets a request target a public external folder. The test completes the download itself through
 * ConfigUpdaterTest.download, stamps its time in HostDownloads.changed and broadcasts the
 * completion.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.control.PluginManagerTest;
import com.zalratec.localreader.LocalBookReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import testharness.AppRun;
import unnamed.ConfigUpdaterTest;

import static com.zalratec.activity.SearchActivityTest.all;
import static com.zalratec.activity.SearchActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discover ebooks: input, suggestions, history and type; txt results downloaded, imported and read; web results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DiscoverActivityTest.HostDownloads.class, DiscoverActivityTest.LegacyStorageRequest.class})
public class DiscoverActivityTest {

    /** The platform's download rows, with the time each row last changed (Robolectric's rows have none). */
    @Implements(DownloadManager.class)
    public static class HostDownloads extends PluginManagerTest.Downloads {
        /**
         * Maps a download id to the System.currentTimeMillis taken at enqueue, or later at the
         * test's completion. It is static, so all tests in the same JVM share it.
         */
        static final Map<Long, Long> changed = new HashMap<Long, Long>();

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // The superclass keeps the row, and the time is stamped under the id it returns, so
            // the key matches the id the cursor later reports.
            long id = super.enqueue(request);
            changed.put(id, System.currentTimeMillis());
            return id;
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Wraps the superclass cursor instead of copying it, so every column but the timestamp
            // still reads the shadow's rows.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getColumnIndex(String column) {
                    // 99 serves as a marker index: asking for the timestamp column yields it, and
                    // getLong below answers it from `changed`.
                    return DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP.equals(column) ? 99 : super.getColumnIndex(column);
                }

                @Override
                public long getLong(int column) {
                    // For the marker index, this reads the current row's own id column and returns
                    // the time stored for that id; any other index goes to the wrapped cursor.
                    return column == 99 ? changed.get(super.getLong(super.getColumnIndex(DownloadManager.COLUMN_ID))) : super.getLong(column);
                }
            };
        }
    }

    /** The platform's rule for a folder of one's own under external storage: allowed with legacy storage (target below 29). */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        DownloadManager.Request self;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
            // From target 29 the shadow's own behaviour applies. Below it, the folder is created
            // on demand and the destination is set directly.
            if (AppRun.app().getApplicationInfo().targetSdkVersion >= 29) {
                return super.setDestinationInExternalPublicDir(dirType, subPath);
            }
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // An existing folder is kept; otherwise a failed mkdirs ends the call with
            // IllegalStateException.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + dir);
            }
            setDestinationFromBase(dir, subPath);
            // Returns the real Request, so callers can chain calls as with the platform method.
            return self;
        }
    }

    /** Robolectric puts the app's folder at the file system's root, shared by every run: the files a test makes go first. */
    static void fresh(String... names) {
        // File.delete returns false for a missing file and the result is ignored, so names not yet
        // created may be listed.
        for (String name : names) {
            new File(Environment.getExternalStoragePublicDirectory("/hsreader-download"), name).delete();
        }
    }

    @Test
    public void txtResultsAreDownloadedImportedAndReadOtherTypesShowTheWebResults() throws Exception {
        AppRun.server();
        // Removes the book file an earlier run may have left in the shared folder, so the row
        // starts from the same state on every run.
        fresh("青云剑歌[书海小说网]-e2001.ebook");
        DiscoverActivity d = AppRun.start(new Intent(AppRun.app(), DiscoverActivity.class));
        View input = d.getSupportFragmentManager().findFragmentByTag("input").getView();
        View result = d.getSupportFragmentManager().findFragmentByTag("result").getView();
        EditText field = input.findViewById(R.id.searchView);
        field.setText("青云");
        ListView suggest = input.findViewById(R.id.listview_suggest);
        // Suggestions arrive asynchronously from the typed text, so the submit waits until at
        // least one is listed.
        AppRun.waitFor("suggestions", 20000, () -> suggest.getCount() > 0);
        input.findViewById(R.id.button_submit).performClick();

        ListView list = result.findViewById(R.id.listview);
        AppRun.waitFor("the ebooks", 20000, () -> rows(list).contains("青云剑歌"));
        // getView with a null convertView builds a fresh row from the adapter's current state, so
        // each check reads the row anew.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(all(row).toString(), all(row).contains(d.getString(R.string.discover_txt_redownload)));
        row.findViewById(R.id.textview_btn).performClick();

        // the system fetches the file into the app's folder and tells the app
        DownloadManager dm = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // ConfigUpdaterTest.request finds the enqueued request by its URL path. The destination
        // check ties the saved file name to the book title and id.
        DownloadManager.Request request = ConfigUpdaterTest.request(dm, "/ebook/e2001.txt");
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/hsreader-download/青云剑歌[书海小说网]-e2001.ebook"));
        ConfigUpdaterTest.download(request);
        // Stamps the completion time after the file is written, replacing the enqueue time, before
        // the completion broadcast names this id.
        HostDownloads.changed.put(shadowOf(request).getId(), System.currentTimeMillis());
        AppRun.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        // Runs the receiver and any posted work before the row is rebuilt.
        AppRun.idle();
        row = list.getAdapter().getView(0, null, list);
        assertTrue(all(row).contains(d.getString(R.string.discover_txt_import_bookshelf)));
        row.findViewById(R.id.textview_btn).performClick();
        // The import finishes asynchronously. Once the row reads "read", the reader activity is
        // expected as the next started activity.
        AppRun.waitFor("the import", 20000, () -> all(list.getAdapter().getView(0, null, list)).contains(d.getString(R.string.discover_txt_read)));
        Intent read = AppRun.nextStartedActivity();
        assertEquals(LocalBookReaderActivity.class.getName(), read.getComponent().getClassName());

        // back to the input: the search is in the history; another type searches the web
        d.showInput("");
        AppRun.waitFor("the history", 20000, () -> rows(input.findViewById(R.id.listview_history)).contains("青云"));
        // radio_voice picks another search type. For that type the submit loads the web view with
        // a URL instead of filling the list.
        input.findViewById(R.id.radio_voice).performClick();
        field.setText("青云剑歌");
        input.findViewById(R.id.button_submit).performClick();
        WebView web = result.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("srcg"));
    }
}
