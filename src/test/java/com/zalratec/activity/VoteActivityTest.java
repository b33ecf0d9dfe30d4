/*
 * Opens the vote page from the discovery tab's vote row and checks that its WebView loaded the
 * vote URL. It then reports a load failure through the page's WebViewClient and checks that the
 * bundled 404 asset is loaded instead.
 */
package com.zalratec.activity;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.suku.book.R;
import com.zalratec.uc.MeTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vote page, and the bundled 404 page when it fails to load. */
@RunWith(RobolectricTestRunner.class)
public class VoteActivityTest {

    @Test
    public void voteRowLoadsTheVotePageAndAnErrorShowsThe404Asset() {
        MainActivity main = MeTab.home();
        NearbyActivityTest.discovery(main).getView().findViewById(R.id.line_vote).performClick();
        VoteActivity vote = AppRun.followActivity();
        // The WebView is the first child of the webview container, not the container itself.
        WebView web = (WebView) ((ViewGroup) vote.findViewById(R.id.webview)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://novel-api.example/app/index.php?c=Vote"));

        // the host's part: the page fails to load
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", shadowOf(web).getLastLoadedUrl());
        // The error, with code -2, was delivered by hand to the client, and the client must then
        // load the bundled asset URL.
        assertEquals("file:///android_asset/404.html", shadowOf(web).getLastLoadedUrl());
    }
}
