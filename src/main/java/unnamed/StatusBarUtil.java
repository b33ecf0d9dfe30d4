/*
 * Sets an activity's status bar colour from a resource and adjusts the decor view's system UI
 * flags to match. A transparent colour lets the layout extend under the bar, and on Android M and
 * later the icon tint follows darkIcons.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of an activity from a colour resource.
 */
public class StatusBarUtil {

    /**
     * Light icons, like applyStatusBarColor.
     */
    public static void setStatusBarColor(Activity activity, int colorResId) {
        setStatusBarColor(activity, colorResId, false);
    }

    /**
     * With darkIcons the status bar icons are drawn dark, for a light colour; a fully transparent
     * colour also lets the content draw under the status bar.
     */
    public static void setStatusBarColor(Activity activity, int colorResId, boolean darkIcons) {
        // Window.setStatusBarColor exists only from Lollipop on, and a resource id of 0 names no
        // colour, so both cases return with nothing changed.
        if (activity == null || colorResId == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        int color = ContextCompat.getColor(activity, colorResId);
        // The colour shows only when translucent status is off and the window draws its own system
        // bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // The unsigned shift leaves just the alpha byte: 0x00FFFFFF gives 0, which is transparent,
        // while 0xFF000000 gives 255, where a signed shift would give -1.
        if ((color >>> 24) == 0) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        decor.setSystemUiVisibility(flags);
    }

    public static void applyStatusBarColor(Activity activity, int colorResId) {
        setStatusBarColor(activity, colorResId, false);
    }
}
