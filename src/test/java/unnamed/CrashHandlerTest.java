/*
 * Crashes a plain thread while the app's CrashHandler is installed, and checks that the crash file
 * is complete before the chained default handler would run. It then restarts the application and
 * waits for the stub server to receive the report and for the file to be removed.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import testharness.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A crash is kept on disk and uploaded to EXCEPTION_URL at the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private static String[] crashFiles(File dir) {
        // Only .cr files count; list() gives null when the log folder is missing or unreadable,
        // and that becomes an empty array.
        String[] names = dir.list((d, name) -> name.endsWith(".cr"));
        return names == null ? new String[0] : names;
    }

    /** The file holds the stack trace (it exists, empty, while the writer is still at work). */
    private static boolean written(File f) {
        java.util.Properties p = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            p.load(in);
        } catch (java.io.IOException e) {
            // An unreadable file counts as not written.
            return false;
        }
        return p.getProperty("STACK_TRACE") != null;
    }

    @Test
    public void aCrashIsWrittenToAFileAndTheNextStartUploadsIt() throws Exception {
        AppRun.launch();
        File logDir = new File(AppFileStorage.getInstance().getBasePath(), "log");
        // as in a new process, no earlier app's handler also writes the crash file
        java.lang.reflect.Field chained = CrashHandler.class.getDeclaredField("defaultHandler");
        chained.setAccessible(true);
        assertFalse(chained.get(CrashHandler.getInstance(AppRun.app())) instanceof CrashHandler);
        // the chained handler ends a real process, so the crash file is whole before it runs
        boolean[] writtenWhenChained = {false};
        // The chained handler is swapped for one that only records whether the first .cr file
        // already holds STACK_TRACE, and does not end the JVM.
        chained.set(CrashHandler.getInstance(AppRun.app()), (Thread.UncaughtExceptionHandler) (t, e) ->
                writtenWhenChained[0] = crashFiles(logDir).length >= 1 && written(new File(logDir, crashFiles(logDir)[0])));

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("shelf exploded");
        }, "crashing");
        crashing.start();
        // join() returns only after the uncaught exception has gone through the handlers on the
        // dying thread, so the flag is set by then.
        crashing.join();
        assertTrue(writtenWhenChained[0]);

        // the next start: the application starts again and uploads the newest crash after 5 s
        AppRun.app().onCreate();
        AppRun.advance(5000);
        AppRun.waitFor("the crash upload", 20000, () -> !AppRun.server().data().crashReports.isEmpty());
        // The newest report is the last in the server's list, since the list may also hold earlier
        // tests' reports.
        Map<String, String> report = AppRun.server().data().crashReports.get(AppRun.server().data().crashReports.size() - 1);
        assertTrue(report.get("exception_message"), report.get("exception_message").contains("IllegalStateException: shelf exploded"));
        assertEquals("1.0.0", report.get("version_name"));
        AppRun.waitFor("the crash file to go", 10000, () -> crashFiles(logDir).length == 0);
    }
}
