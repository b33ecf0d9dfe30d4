/*
 * Reports screen sizes and orientation, mostly from the application context's DisplayMetrics, and
 * derives the reading area height by adding a measured navigation bar height in full-screen mode
 * or subtracting the status bar height otherwise. The navigation bar height is measured once
 * through Display.getRealMetrics and kept in a shared static cache for all later calls. Results
 * are pixels read at call time, so most follow rotation while the cached bar height does not.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import com.zalratec.ReaderApplication;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.utils.TaskUtils;

/**
 * 获取屏幕相关信息
 */
public class ScreenUtils {
    /**
     * -1 means not measured yet; getNavBarHeight fills it on first use and never remeasures, so
     * the value stays for the process unless this field is set back below zero.
     */
    public static int navBarHeightCache = -1;

    public static int dpToPx(float dp) {
        float density = ReaderApplication.getAppContext().getResources().getDisplayMetrics().density;
        // Adds or subtracts 0.5 before truncation so the result rounds half away from zero: 2.5 dp
        // at density 1.5 gives 3.75 + 0.5 = 4.25, then 4; -1 dp gives -1.5 - 0.5 = -2.
        return (int) (dp * density + 0.5f * (dp >= 0 ? 1 : -1));
    }

    public static int getDensityDpi() {
        return ReaderApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
    }

    // 获取适配的最短边 (单位是像素)
    public static int getShortSide() {
        int width = ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        int height = ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        return (width > height) ? height : width;
    }

    //  获得适配的最长边 (单位是像素)
    public static int getLongSide() {
        int width = ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        int height = ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        return (width > height) ? width : height;
    }

    public static int getScreenHeightWithNavBar() {
        int CompletelyHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Below KitKat nothing is added, so the result equals heightPixels.
            CompletelyHeight = getNavBarHeight(ReaderApplication.getAppContext());
        }
        return CompletelyHeight + ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getReadScreenHeight() {
        // Full-screen mode counts the navigation bar into the height: heightPixels 1920 with a 144
        // px bar gives 2064.
        if (ReadSettings.getInstance().isFullScreen()) {
            // 沉浸模式
            int CompletelyHeight = 0;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                CompletelyHeight = getNavBarHeight(ReaderApplication.getAppContext());
            }
            return CompletelyHeight + ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        } else {
            // 非沉浸模式
            return ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;

        }
    }

    public static int getNavBarHeight(Context context) {
        if (navBarHeightCache < 0) {
            // Below KitKat 0 is cached without measuring.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                navBarHeightCache = measureNavBarHeight(context);
            } else {
                navBarHeightCache = 0;
            }
        }
        return navBarHeightCache;
    }

    public static Point getReadViewSize(final Context context) {
        Point viewSize = new Point();
        int screenWidth = ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;

        if (ReadSettings.getInstance().isFullScreen()) {
            // 沉浸模式
            int CompletelyHeight = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                CompletelyHeight = getNavBarHeight(context);
                // A BaseReadViewActivity whose shouldShowSystemUi() returns false gets no bar
                // height added; any other context keeps it.
                if (context instanceof BaseReadViewActivity) {
                    if (!((BaseReadViewActivity) context).shouldShowSystemUi()) {
                        CompletelyHeight = 0;
                    }
                }
            }
            viewSize.x = screenWidth;
            viewSize.y = screenHeight + CompletelyHeight;
        } else {
            // 非沉浸模式
            int notCompletelyHeight = TaskUtils.getStatusBarHeight(context);
            viewSize.x = screenWidth;
            viewSize.y = screenHeight - notCompletelyHeight;
        }
        return viewSize;
    }

    public static boolean isLandscape() {
        // Compares pixel sizes, so a square display counts as not landscape, while isPortrait
        // reads the configuration's orientation instead.
        return getScreenWidth() > ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isPortrait() {
        return ReaderApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isAutoRotationOn() {
        boolean autoRotationOn = false;
        try {
            // ACCELEROMETER_ROTATION is 1 when auto-rotation is on; a missing setting is printed
            // and leaves the result false.
            int flag = (Settings.System.getInt(ReaderApplication.getAppContext().getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION));
            autoRotationOn = (flag == 1);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoRotationOn;
    }

    public static int measureNavBarHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int navBarHeight = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            // getRealMetrics is reached by reflection; any failure is printed and leaves the
            // height 0.
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            // Full display height minus the default display's usable height gives the bar height,
            // for example 2064 - 1920 = 144.
            navBarHeight = displayMetrics.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return navBarHeight;
    }
}
