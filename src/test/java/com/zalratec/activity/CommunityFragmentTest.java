/*
 * Checks the community tab's WebView from several sides. It loads a server page, and on a host
 * lookup error falls back to the bundled asset. A link on that page, sent through the JS bridge as
 * the page's script would, opens the resource browser. A download started there ends in an offer
 * to open the cache manager's ebook tab. The bridge call is a JSON object of method, argument
 * types and arguments, and the reply carries a numeric code. The download is completed through the
 * ConfigUpdaterTest helpers and announced with the system's ACTION_DOWNLOAD_COMPLETE broadcast.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.suku.book.R;
import com.zalratec.web.JsBridgeChromeClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testharness.AppRun;
import unnamed.ConfigUpdaterTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community tab's page with its JS bridge, and the resource browser a page opens through it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DiscoverActivityTest.HostDownloads.class, DiscoverActivityTest.LegacyStorageRequest.class})
public class CommunityFragmentTest {

    @Test
    public void theTabLoadsItsPageFallsBackToTheLocalOneAndThePageOpensTheResourceBrowser() throws Exception {
        DiscoverActivityTest.fresh("e2002.txt");
        MainActivity main = DiscoveryFragmentTest.homeWithConfigs();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        AppRun.idle();
        WebView web = null;
        // Keeps the web view of any CommunityFragment found. If none exists, web stays null and
        // the next step fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            web = f instanceof CommunityFragment ? (WebView) f.getView().findViewById(R.id.web_view) : web;
        }
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("m=Community"));
        // the host cannot reach it: the bundled page instead
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
        assertEquals("file:///android_asset/index.min.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = main.getAssets().open("index.min.html")) {
            // The asset must exist and start with a nonzero byte. An empty file would read -1 and
            // fail.
            assertTrue(page.read() > 0);
        }

        // a resource link of the community page calls the bridge as the page's script does
        String html = new String(new URL("http://novel-api.example/index.php?m=Community").openStream().readAllBytes(), "UTF-8");
        // Captures the activity name, the url and the code from each
        // openActivity('…',{url:'…',code:'…'}) call in the page.
        Matcher link = Pattern.compile("openActivity\\('([^']+)',\\{url:'([^']+)',code:'([^']+)'\\}\\)").matcher(html);
        // Two successful finds leave the groups pointing at the page's second link.
        assertTrue(html, link.find() && link.find());
        JSONObject extras = new JSONObject().put("url", link.group(2)).put("code", link.group(3));
        String call = new JSONObject().put("method", "openActivity").put("types", new JSONArray().put("S").put("O"))
                .put("args", new JSONArray().put(link.group(1)).put(extras)).toString();
        // Calls the bridge directly with the JSON the page would send. The args are one string and
        // one object, matching the types S and O.
        String answer = ((JsBridgeChromeClient) shadowOf(web).getWebChromeClient()).call(web, call);
        assertEquals(200, new JSONObject(answer).getInt("code"));
        CommunityWebViewActivity res = AppRun.followActivity();
        WebView resWeb = res.findViewById(R.id.webview);
        assertEquals(link.group(2), shadowOf(resWeb).getLastLoadedUrl());
        assertTrue(((TextView) res.findViewById(R.id.tv_title)).getText().toString().contains(link.group(3)));

        // its file is downloaded; when the system is done the app offers the downloads screen
        String file = link.group(2).replace(".html", ".txt");
        // The stub server's real headers are read so the download listener gets what a WebView
        // would pass.
        URLConnection c = new URL(file).openConnection();
        shadowOf(resWeb).getDownloadListener().onDownloadStart(file, "ua", c.getHeaderField("Content-Disposition"),
                c.getContentType(), c.getContentLengthLong());
        AppRun.idle();
        // Confirms starting the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        AppRun.idle();
        // The request is found by the file's last path segment, slash included.
        DownloadManager.Request request = ConfigUpdaterTest.request((DownloadManager) res.getSystemService(Context.DOWNLOAD_SERVICE), file.substring(file.lastIndexOf('/')));
        ConfigUpdaterTest.download(request);
        // The broadcast carries the request's id, as the system's completion notice does.
        res.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        AppRun.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        Intent downloads = AppRun.nextStartedActivity();
        assertEquals(CacheManagerActivity.class.getName(), downloads.getComponent().getClassName());
        // Extra "select" 1 is the same page index that ebookTab moves the cache manager to.
        assertEquals(1, downloads.getIntExtra("select", 0));
    }
}
