/*
 * Opens the in-app browser on a book page, collects the page through the more menu, then hands a
 * file link to the page's download listener and completes the download. The host's side of the
 * WebView callbacks (page started, title received, download started) is played by calling the
 * clients the activity registered. A second part opens the collections from the discover screen,
 * checks that the entry carries the title received after collecting, opens it and deletes it.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.suku.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLConnection;

import testharness.AppRun;
import unnamed.ConfigUpdaterTest;

import static com.zalratec.activity.SearchActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browser collects pages and downloads files; the collections screen opens and deletes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DiscoverActivityTest.HostDownloads.class, DiscoverActivityTest.LegacyStorageRequest.class})
public class DiscoverWebViewActivityTest {

    // Clicks the more button, then clicks the child at index `item` in the shown dialog's
    // layout_items group. The dialog must appear synchronously, or getLatestDialog returns an
    // older one.
    static void menuItem(Activity a, int moreButton, int item) {
        a.findViewById(moreButton).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ((ViewGroup) menu.findViewById(R.id.layout_items)).getChildAt(item).performClick();
    }

    @Test
    public void browsesCollectsAndDownloadsThenListsOpensAndDeletesTheCollection() throws Exception {
        AppRun.server();
        // Clears e2001.txt from the shared download folder, so the file-length check below
        // reflects this run's download.
        DiscoverActivityTest.fresh("e2001.txt");
        String page = "http://ebook-api.example/ebook/e2001.html";
        DiscoverWebViewActivity w = AppRun.start(new Intent(AppRun.app(), DiscoverWebViewActivity.class).putExtra("url", page));
        WebView web = w.findViewById(R.id.webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // the page starts and names itself (the host's part)
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        menuItem(w, R.id.button_more, 0);
        assertEquals(w.getString(R.string.discover_collect_success_first), ShadowToast.getTextOfLatestToast());
        // The title arrives after collecting, yet the collection list later shows it, so the
        // stored entry takes the later title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "青云剑歌 下载页");

        // a file link: the page hands it to the download listener with the server's headers
        String file = "http://ebook-api.example/ebook/e2001.txt";
        // The headers come from an actual connection to the same URL, so the listener sees the
        // server's Content-Disposition, type and length.
        URLConnection c = new java.net.URL(file).openConnection();
        shadowOf(web).getDownloadListener().onDownloadStart(file, "ua", c.getHeaderField("Content-Disposition"),
                c.getContentType(), c.getContentLengthLong());
        AppRun.idle();
        // Confirms the download dialog through its recharge_finish button.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        AppRun.idle();
        assertEquals(w.getString(R.string.discover_download_toast), ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = ConfigUpdaterTest.request((DownloadManager) w.getSystemService(Context.DOWNLOAD_SERVICE), "/ebook/e2001.txt");
        String dest = shadowOf(request).getDestination().getPath();
        assertTrue(dest, dest.contains("/hsreader-download/"));
        ConfigUpdaterTest.download(request);
        // The file must exist with content once ConfigUpdaterTest.download has run.
        assertTrue(new File(dest).length() > 0);

        // the collections, from the discover screen's menu
        DiscoverActivity d = AppRun.start(new Intent(AppRun.app(), DiscoverActivity.class));
        menuItem(d, R.id.actionbar_more_btn, 0);
        DiscoverCollectActivity collect = AppRun.followActivity();
        ListView list = collect.findViewById(R.id.listview);
        // `rows` gives the row's texts in order: the title first, then the page URL.
        assertEquals(java.util.Arrays.asList("青云剑歌 下载页", page), rows(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(page, AppRun.nextStartedActivity().getStringExtra("url"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        assertEquals(View.VISIBLE, collect.findViewById(R.id.textview_empty).getVisibility());
        // Deleting also removes the page key from SearchHistory, not only the list row.
        assertTrue(!com.zalratec.control.SearchHistory.getInstance().hasKey(page));
    }
}
