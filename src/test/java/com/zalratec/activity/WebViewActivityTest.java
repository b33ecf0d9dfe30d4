/*
 * Tests WebViewActivity's JavaScript bridge and its role as a share target. A page call is
 * imitated by invoking the WebChromeClient's onJsPrompt with a JSON message, which is the same
 * route a page's prompt() takes. The JSON reply is captured from the JsPromptResult. After the
 * bridge calls, a SEND intent starts a new activity. Robolectric's WebView fetches nothing, so the
 * test posts that activity's prepared body to the share URL itself and checks the returned form.
 */
package com.zalratec.activity;

import android.content.ClipData;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.suku.book.R;
import com.zalratec.uc.UCActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import testharness.AppRun;
import unnamed.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A community page in WebViewActivity, its JS bridge, and the share target. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @org.junit.Before
    public void newProcess() {
        // Runs before every test, so each test starts from the state that this call sets up.
        unnamed.ConfigUpdaterTest.newProcess();
    }

    /** What a page's bridge function does: prompt() with the call; the answer is the prompt's result. */
    public static JSONObject call(WebView view, String method, String types, String args) throws Exception {
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        final String[] answer = new String[1];
        // The callback gets the result object, and its string is copied into a one-element array
        // because a lambda can only write through an effectively final reference.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        String message = "{\"method\":\"" + method + "\",\"types\":" + types + ",\"args\":" + args + "}";
        // The default-value argument names the bridge interface. onJsPrompt must return true,
        // meaning the client handled the prompt itself.
        assertTrue(chrome.onJsPrompt(view, view.getUrl(), message, "__jsbridge__WebViewInterface", result));
        // Lets any work the bridge method posted to the main looper run before the answer is read.
        AppRun.idle();
        return new JSONObject(answer[0]);
    }

    @Test
    public void pageCallsReachTheBridgeAndASharedTextIsPostedToTheSharePage() throws Exception {
        com.zalratec.control.UserInfoManager.getInstance().getUserInfo().logout(); // no reader signed in
        MainActivity main = SettingActivityTest.home();
        main.findViewById(R.id.line_collect).performClick();
        WebViewActivity page = AppRun.followActivity();
        WebView web = page.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("Community"));

        // the page loads: the bridge object is injected, then the page calls it
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // A progress of 100 makes the activity load a javascript: URL that mentions getConfig,
        // which is the injected bridge script.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:") && shadowOf(web).getLastLoadedUrl().contains("getConfig"));
        JSONObject r = call(web, "getConfig", "[\"S\"]", "[\"COMMUNITY_SHARE_URL\"]");
        assertEquals(200, r.getInt("code"));
        assertEquals(AppConfig.getInstance().getUrl("COMMUNITY_SHARE_URL"), r.getString("result"));
        // Book 9999 is not on the shelf, so the result is a JSON false, which is compared as a
        // boxed Boolean.
        assertEquals(false, call(web, "isOnBookShelf", "[\"S\"]", "[\"9999\"]").get("result"));
        assertEquals(0, call(web, "getLevel", "[]", "[]").getInt("result"));
        // An unknown method name comes back as code 500 and does not throw.
        assertEquals(500, call(web, "noSuchMethod", "[]", "[]").getInt("code"));
        call(web, "openLoginActivity", "[]", "[]");
        assertEquals(UCActivity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());
        call(web, "forceClose", "[]", "[]");
        assertTrue(page.isFinishing());

        // the system's share sheet starts this activity with the text (EXTRA_TEXT, also as ClipData)
        Intent share = new Intent(Intent.ACTION_SEND).setClass(AppRun.app(), WebViewActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "好书推荐：青云剑歌");
        // The text goes in both EXTRA_TEXT and ClipData, because the share sheet sends it both
        // ways.
        share.setClipData(ClipData.newPlainText(null, "好书推荐：青云剑歌"));
        WebViewActivity target = AppRun.start(share);
        // currentUrl and postData are private fields read by reflection. They hold what the
        // WebView would have posted.
        String url = ReflectionHelpers.getField(target, "currentUrl");
        byte[] body = ReflectionHelpers.getField(target, "postData");
        assertTrue(url.startsWith(AppConfig.getInstance().getUrl("COMMUNITY_SHARE_URL")));
        // the host posts it (Robolectric's WebView fetches nothing)
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page returned puts the posted content in its textarea, which proves the body
            // carried the shared text unchanged.
            assertTrue(html, html.contains("<textarea name=\"content\">好书推荐：青云剑歌</textarea>"));
        }
    }
}
