/*
 * Drives the app under Robolectric from its launcher intent, adopting each activity or service the
 * app starts next. start() builds an activity, records its controller and runs the paused main
 * looper's due work. followActivity() and followService() take the intents the app queued on the
 * shadow application. The two waits differ in one way: waitFor runs due work without moving the
 * looper clock, while runUntil moves that clock step by step. texts() and screenshot() read what a
 * screen shows.
 */
package testharness;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric the way a user reaches it: the launcher intent of the manifest,
 * then whatever activity or service the app itself starts. The README's "Build and test" part tells how
 * the harness fits together.
 *
 * The main looper is PAUSED (Robolectric's default): nothing posted to it runs, and its clock
 * (SystemClock and System.currentTimeMillis in app code) does not move, until a helper here idles it.
 * The app's own threads (splash init, WorkerThread, MainService) and the server run in real time.
 */
public final class AppRun {
    /**
     * Every activity controller start() made since the last launch(); launch() clears it, so
     * controller() only finds activities of the current run.
     */
    private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

    private AppRun() {
    }

    /**
     * Every access goes through FreshProcess.afterAppCreated, so it runs on each call and must
     * bear being called many times.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        FreshProcess.afterAppCreated();
        return app;
    }

    /** The stand-in server (started on first use). */
    public static StubServer server() {
        return StubServers.get();
    }

    /** Starts the server, then the manifest's launcher activity with its launcher intent. */
    public static Activity launch() {
        // Called for its effect alone: the server is running before the app sends its first
        // request.
        server();
        activities.clear();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // getLaunchIntentForPackage gives null when the manifest has no MAIN/LAUNCHER activity.
        if (intent == null) {
            throw new AssertionError("the manifest has no MAIN/LAUNCHER activity");
        }
        return start(intent);
    }

    /** Creates, starts and resumes the activity the intent's component names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        ComponentName c = intent.getComponent();
        // An implicit intent is resolved through the package manager and the component written
        // back, so the intent names its class afterwards; if nothing resolves, c stays null and
        // getClassName throws.
        if (c == null) {
            c = intent.resolveActivity(app().getPackageManager());
            intent.setComponent(c);
        }
        try {
            Class<T> type = (Class<T>) Class.forName(c.getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible;
            // idle() then runs what those steps posted.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity class " + c.getClassName(), e);
        }
    }

    /** The controller of an activity started through this class (to pause, stop or destroy it). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> c : activities) {
            // Compared by identity, so only the exact instance start() returned is found.
            if (c.get() == activity) {
                return (ActivityController<T>) c;
            }
        }
        throw new IllegalArgumentException("not started by AppRun: " + activity);
    }

    /** The next activity intent the app started (null if none); not yet created. */
    public static Intent nextStartedActivity() {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // followed at most once.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Creates the next activity the app started; fails if it started none. */
    public static <T extends Activity> T followActivity() {
        Intent next = nextStartedActivity();
        if (next == null) {
            throw new AssertionError("the app started no activity");
        }
        return start(next);
    }

    /**
     * Creates the service of the next service intent the app started and runs onStartCommand;
     * returns its controller (get() is the service; destroy() stops it).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> followService() {
        Intent next = shadowOf(app()).getNextStartedService();
        if (next == null) {
            throw new AssertionError("the app started no service");
        }
        try {
            // Assumes the app started the service with an explicit component.
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, as a first
            // start would.
            ServiceController<T> controller = Robolectric.buildService(type, next).create().startCommand(0, 1);
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no service class " + next.getComponent(), e);
        }
    }

    /** Runs what is due on the main looper now, without moving its clock. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock forward by ms, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits in real time (up to timeoutMs) for the condition, running the main looper's due work
     * without moving its clock; fails on timeout. For work done on the app's own threads.
     */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // Deadline on the monotonic nanoTime clock: 20000 ms becomes 20,000,000,000 ns.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            // Due looper work runs before each check, so results that app threads post to the main
            // thread are delivered.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is always checked once after the last idle, even when the deadline has
            // already passed.
            if (System.nanoTime() > end) {
                dumpThreads();
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            // A 20 ms real pause keeps the loop from spinning while app threads work.
            sleep(20);
        }
    }

    /**
     * Moves the main looper's clock in steps of stepMs (with a short real pause per step so the
     * app's threads can work) until the condition holds; returns the looper time that passed.
     * Fails after timeoutMs of real time.
     */
    public static long runUntil(String what, long stepMs, long timeoutMs, BooleanSupplier condition) {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        long passed = 0;
        // Due work runs before the first check; if the condition already holds, the result is 0.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                dumpThreads();
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            sleep(20);
            // With stepMs 100 and the condition true after 30 steps, 3000 ms of looper time is
            // returned, while about 0.6 s of real sleep passed.
            advance(stepMs);
            passed += stepMs;
        }
        return passed;
    }

    /**
     * The texts of the TextViews (and subclasses: buttons, edit fields) under root that are shown
     * on the screen (visible and, once laid out, inside the window: not on a pager's off-screen
     * page), in layout order.
     */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        // Root width stands for "laid out": before layout every visible rect would be empty, so
        // the on-screen test is skipped.
        collectTexts(root, out, root.getWidth() > 0);
        return out;
    }

    private static void collectTexts(View v, List<String> out, boolean laidOut) {
        // An invisible or gone view prunes its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // getGlobalVisibleRect is false for a view wholly outside the window, such as a pager's
        // off-screen page.
        if (laidOut && !v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are trimmed, and blank ones are left out.
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), out, laidOut);
            }
        }
    }

    /**
     * Draws the activity's window into a PNG file (real pixels need @GraphicsMode(NATIVE) on the
     * test class). Returns the file.
     */
    public static File screenshot(Activity activity, File png) throws IOException {
        idle();
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        // A window not yet laid out is measured and laid out at the display size, since a bitmap
        // cannot be created with zero width or height.
        if (w == 0 || h == 0) {
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The absolute form gives a bare file name a parent directory too.
        File parent = png.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Prints the stacks of the threads that run app code (com.zalratec, unnamed, com.login, com.utils) to stderr. */
    public static void dumpThreads() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StringBuilder b = new StringBuilder();
            boolean app = false;
            for (StackTraceElement el : e.getValue()) {
                String c = el.getClassName();
                // A thread counts as an app thread if any frame of its stack is in one of these
                // packages.
                app |= c.startsWith("com.zalratec.") || c.startsWith("unnamed.") || c.startsWith("com.login.") || c.startsWith("com.utils.");
                b.append("\n\tat ").append(el);
            }
            if (app) {
                System.err.println("thread \"" + e.getKey().getName() + "\" " + e.getKey().getState() + b);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; callers keep looping until their condition or deadline.
            Thread.currentThread().interrupt();
        }
    }
}
