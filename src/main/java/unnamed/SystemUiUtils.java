/*
 * Toggles full-screen window flags and system UI visibility on activity and dialog windows. Each
 * visibility call reads the decor view's current flags and adds or removes only its own, so flags
 * set elsewhere survive.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar, navigation bar and immersive mode of the reader windows.
 */
public class SystemUiUtils {
    /**
     * Sticky immersive keeps the bars hidden and lets a swipe show them only briefly; the layout
     * flags keep content from shifting when they appear.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void showStatusBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Hides the navigation bar until the user swipes it back in.
     */
    public static void enterImmersive(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | IMMERSIVE_FLAGS);
    }

    public static void exitImmersive(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Clears all four flags, including LAYOUT_STABLE, even when something else set it.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~IMMERSIVE_FLAGS);
    }

    public static void hideNavigationBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Without the immersive flag the navigation bar comes back at the first touch.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * A dialog over the reader follows its full-screen setting, so opening it does not bring the
     * status bar back.
     */
    public static void applyTheme(Dialog dialog) {
        // A dialog has its own window, which does not take the activity's flags, so they are set
        // on it directly; a null window is left alone.
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        if (ReadSettings.getInstance().isFullScreen()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | IMMERSIVE_FLAGS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
