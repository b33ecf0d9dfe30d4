/*
 * Launches the app through AppRun from its launcher activity, waits until the splash finishes and
 * follows to the activity it opened, lets that screen's first loads run for about three seconds,
 * then prints each screen's texts, saves a screenshot and prints the server's request log.
 */
package testharness;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (not a test: its name matches no surefire pattern, so `mvn test` skips it):
 *
 *   mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Starts the stand-in server, sends the manifest's launcher intent to LoadingActivity, waits for
 * the home screen it opens, prints the texts each screen shows and writes a PNG of the home
 * screen to target/start-screen.png (the build directory).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server on " + stubs.server.StubServer.bindAddress() + ":80 and :443");
        Activity splash = AppRun.launch();
        print(splash);
        AppRun.runUntil("the splash to open the home screen", 100, 120000, splash::isFinishing);
        Activity home = AppRun.followActivity();
        // let the home screen's first loads (shelf, update check, config sync) come back
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            AppRun.advance(100);
            Thread.sleep(30);
        }
        print(home);
        // Written under the buildDir system property, or "target" when it is unset.
        File png = new File(System.getProperty("buildDir", "target"), "start-screen.png");
        AppRun.screenshot(home, png);
        System.out.println("screen: " + png.getAbsolutePath());
        System.out.println("server saw: " + AppRun.server().data().requestLog);
    }

    private static void print(Activity activity) {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " shows:");
        for (String text : AppRun.texts(root)) {
            // Line breaks become spaces so each text prints on one line.
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
