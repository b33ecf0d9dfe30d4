/*
 * Tests the config sync against the stub server's data. The server's config versions are raised,
 * and after SettingActivityTest.home() the test waits for each config file, then replays the
 * splash download by hand. The server's JSON is shared by the whole JVM, so setUp saves the fields
 * the test changes and restore puts them back. newProcess resets the app's singletons so the
 * second half reads the files from disk as a fresh start would. The second test feeds actions
 * straight into the managers to check version gating.
 */
package unnamed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.google.protobuf.ByteString;
import com.suku.book.R;
import com.zalratec.activity.LoadingActivity;
import com.zalratec.activity.SettingActivityTest;
import com.zalratec.control.UpdateManager;
import com.zalratec.widget.LineLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The config sync MainActivity's resume starts, and the configs used at the next start. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdaterTest {

    /**
     * A new app process: the singletons an earlier test of this JVM made (with its files and prefs)
     * are dropped; Robolectric gives each test a new app and data dir, not new statics. Those that
     * read prefs are made again at once on this thread; the worker thread's own (UserInfoManager,
     * TaskManager) are kept, as a new one made there between tests can hang on the old app's prefs.
     */
    public static void newProcess() {
        // Each listed class keeps its singleton in a static field named instance; clearing it
        // makes the next getInstance() build a new one against the current app.
        for (Class<?> c : new Class<?>[]{AppConfig.class, ConfigUpdater.class, LoadingConfigManager.class,
                AdConfigManager.class, BookCategoryManager.class, UpdateManager.class, AppFileStorage.class,
                ReadSettings.class, ServiceInitializer.class, com.zalratec.control.PluginManager.class,
                com.zalratec.control.CachedFetcher.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        AppFileStorage.getInstance();
        ReadSettings.getInstance();
        com.zalratec.control.PluginManager.getInstance();
    }

    /** The host's part of a DownloadManager request: fetch the URL into its destination. */
    public static void download(DownloadManager.Request request) throws Exception {
        ShadowDownloadManager.ShadowRequest r = shadowOf(request);
        // The request's destination is a file URI; its path is where the app looks for the
        // finished download.
        File dest = new File(r.getDestination().getPath());
        dest.getParentFile().mkdirs();
        // The app's URL is really read over the network here, so the content comes from whatever
        // server its host resolves to.
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Marking the request successful lets a query on the DownloadManager report it as done.
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** The app's latest request for the URL ending so. */
    public static DownloadManager.Request request(DownloadManager dm, String urlEnd) {
        // ShadowDownloadManager keeps every enqueued request in a static map keyed by id, read
        // here by reflection.
        Map<Long, DownloadManager.Request> all = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        DownloadManager.Request latest = null;
        for (DownloadManager.Request r : all.values()) {
            // Ids grow with each enqueue, so the highest id among the matches is the latest
            // request; two requests for /loading/splash.html with ids 3 and 5 give the one with 5.
            if (shadowOf(r).getUri().toString().endsWith(urlEnd) && (latest == null || shadowOf(r).getId() > shadowOf(latest).getId())) {
                latest = r;
            }
        }
        if (latest == null) {
            throw new AssertionError("no download of " + urlEnd);
        }
        return latest;
    }

    /**
     * Returns the live JSON object of the named config inside the server's app data, so puts on it
     * change the shared data for every later test until restored.
     */
    static JSONObject config(String name) {
        return AppRun.server().data().app.optJSONObject("configs").optJSONObject(name);
    }

    private final Map<String, Object> saved = new java.util.HashMap<String, Object>();

    /** The server's data outlives the test (one server per JVM). */
    @org.junit.After
    public void restore() throws Exception {
        config("LoadingConfig").put("version", saved.get("loading"));
        config("UrlConfig").put("version", saved.get("url"));
        config("UrlConfig").put("urls", saved.get("urls"));
    }

    @Before
    public void setUp() throws Exception {
        // The values are saved before anything changes them, so restore() can put back the
        // server's originals after each test.
        saved.put("loading", config("LoadingConfig").get("version"));
        saved.put("url", config("UrlConfig").get("version"));
        saved.put("urls", config("UrlConfig").get("urls"));
        newProcess();
        ConnectivityManager cm = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set because the splash download is only made on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void theSyncKeepsEveryConfigOnDiskAndTheAppUsesThem() throws Exception {
        // UrlConfig version 4 is above the app's own 3 (see the second test), so the new AD_URL is
        // expected to be kept.
        config("LoadingConfig").put("version", 1L);
        config("UrlConfig").put("version", 4L);
        String adUrl = "http://novel-api.example/app/index.php?c=Ad&from=urlconfig";
        config("UrlConfig").put("urls", new JSONObject(Collections.singletonMap("AD_URL", adUrl)));

        SettingActivityTest.home();
        // Each config is checked as a file in the config folder; bc.config must also be non-empty.
        AppRun.waitFor("the config files", 20000, () -> CursorUtils.exists("uc.config", "config")
                && CursorUtils.exists("loading.config", "config") && CursorUtils.exists("ad.config", "config")
                && CursorUtils.readBytes("bc.config", "config").length > 0 && CursorUtils.exists("source.config", "config"));
        assertTrue(ServiceInitializer.isHostInList("yunge.example")); // the transcode rules
        // the splash page is fetched by the download manager (Wi-Fi only)
        DownloadManager dm = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        download(request(dm, "/loading/splash.html"));

        // the next start uses them
        newProcess();
        assertEquals(adUrl, AppConfig.getInstance().getUrl("AD_URL"));
        assertEquals(4, AppConfig.getInstance().getVersion());
        assertEquals("男生", BookCategoryManager.getInstance().getConfig().getCategoryconfigs(0).getName());
        Activity start = AppRun.launch();
        assertTrue(start instanceof LoadingActivity);
        WebView page = start.findViewById(R.id.view_loading);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<html"));
        AppRun.runUntil("the splash", 100, 60000, start::isFinishing);
        com.zalratec.activity.MainActivity main = AppRun.followActivity();
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        AppRun.idle();
        LineLayout ad = main.findViewById(R.id.line_game_1);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(AppRun.texts(ad).contains("每日签到"));
    }

    @Test
    public void anActionNoNewerThanTheKeptConfigIsIgnored() throws Exception {
        AdConfigManager ads = AdConfigManager.getInstance();
        ConfigProto.AdConfigs v2 = ConfigProto.AdConfigs.newBuilder().setConfigversion(2)
                .addAdconfigs(ConfigProto.CategoryTag.newBuilder().setItemname("new").setItemurl("http://x/1")).build();
        // An action carries the config's name, a version and the serialized data; this first one,
        // at version 2, is applied.
        ads.apply(PacketProto.Action.newBuilder().setName("AdConfig").setVersion(2).setData(v2.toByteString()).build());
        assertEquals("new", ads.getAdConfig(0).getItemname());
        ConfigProto.AdConfigs old = ConfigProto.AdConfigs.newBuilder().setConfigversion(2)
                .addAdconfigs(ConfigProto.CategoryTag.newBuilder().setItemname("old").setItemurl("http://x/2")).build();
        // A second action at the same version 2 is not newer, so the kept item, new, stays in
        // place.
        ads.apply(PacketProto.Action.newBuilder().setName("AdConfig").setVersion(2).setData(old.toByteString()).build());
        assertEquals("new", ads.getAdConfig(0).getItemname());

        // URL templates: version 3 is the app's own, so only a newer set is kept
        AppConfig urls = AppConfig.getInstance();
        ByteString set = UrlConfigProtos.ConfigSet2.newBuilder().setConfigversion(3)
                .addUrlconfigs(UrlConfigProtos.Link.newBuilder().setName("AD_URL").setUrl("http://x/ad").build()).build().toByteString();
        // Version 3 equals the app's own URL config, so nothing is written to uc.config.
        urls.apply(PacketProto.Action.newBuilder().setName("UrlConfig").setVersion(3).setData(set).build());
        assertTrue(!CursorUtils.exists("uc.config", "config"));
    }
}
