/*
 * Checks that the statement page and the ad page each show their ErrorView when the WebViewClient
 * reports a failed load. The refresh button must load the same URL again, and a start-then-finish
 * of the page must hide the error view. The statement page is reached through the last row of the
 * second tab's all-visit list. The ad page is started directly with a "url" extra. Load errors and
 * page events are fed by calling the client's callbacks directly.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import com.suku.book.R;
import com.zalratec.widget.ErrorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testharness.AppRun;
import unnamed.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The titled web page (statement) and the ad page, each with its error view and reload. */
@RunWith(RobolectricTestRunner.class)
public class ReaderWebActivityTest {

    @org.junit.Before
    public void newProcess() {
        // Each test starts from the state that `ConfigUpdaterTest.newProcess` sets up.
        unnamed.ConfigUpdaterTest.newProcess();
    }

    /**
     * Looks only at the direct children of the content view and returns the first ErrorView, or
     * null if there is none.
     */
    static ErrorView errorView(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ErrorView) {
                return (ErrorView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Finds the button whose text equals the `refresh` string and throws if no touchable button
     * has it.
     */
    static void refresh(ErrorView e) {
        for (View b : e.getTouchables()) {
            if (b instanceof Button && ((Button) b).getText().toString().equals(e.getContext().getString(R.string.refresh))) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no refresh button");
    }

    @Test
    public void statementPageAndAdPageShowTheErrorViewAndReload() {
        MainActivity main = SettingActivityTest.home();
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        AppRun.idle();
        main.findViewById(R.id.line_top_list_allvisit).performClick();
        BookListActivity list = AppRun.followActivity();
        ListView lv = list.findViewById(R.id.book_list_list_view);
        // The last row of the list is the one that opens the statement page.
        int last = lv.getAdapter().getCount() - 1;
        lv.performItemClick(lv.getAdapter().getView(last, null, lv), last, -1);
        ReaderWebActivity page = AppRun.followActivity();
        assertTrue(AppRun.texts(page.findViewById(R.id.action_bar)).contains(page.getString(R.string.statement)));
        WebView web = page.findViewById(R.id.search_web);
        String url = AppConfig.getInstance().getStatementUrl();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Reports a failed load for the page's own URL, which must swap the WebView out for the
        // error view.
        client.onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", url);
        assertEquals(View.VISIBLE, errorView(page).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Loading about:blank first means the next assertion can only pass if the refresh loaded
        // the page URL again.
        web.loadUrl("about:blank");
        refresh(errorView(page));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // A start followed by a finish with no error hides the error view and shows the WebView.
        assertEquals(View.GONE, errorView(page).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // the ad page (opened by intent: the discovery tab's rows open the browser)
        String adUrl = "http://novel-api.example/app/index.php?c=Ad&a=sign";
        Intent intent = new Intent(AppRun.app(), WebViewAdsActivity.class).putExtra("url", adUrl);
        WebViewAdsActivity ad = AppRun.start(intent);
        WebView adWeb = ad.findViewById(R.id.web_view);
        assertEquals(adUrl, shadowOf(adWeb).getLastLoadedUrl());
        // The same error path, checked on the ad page's own client.
        shadowOf(adWeb).getWebViewClient().onReceivedError(adWeb, -2, "net::ERR_CONNECTION_REFUSED", adUrl);
        ErrorView e = errorView(ad);
        assertEquals(View.VISIBLE, e.getVisibility());
        assertTrue(AppRun.texts(e).contains(ad.getString(R.string.network_error_and_refresh)));
        // As above, the blank load makes the refresh assertion mean a real reload.
        adWeb.loadUrl("about:blank");
        refresh(e);
        assertEquals(adUrl, shadowOf(adWeb).getLastLoadedUrl());
        shadowOf(adWeb).getWebViewClient().onPageStarted(adWeb, adUrl, null);
        shadowOf(adWeb).getWebViewClient().onPageFinished(adWeb, adUrl);
        assertEquals(View.GONE, e.getVisibility());
    }
}
