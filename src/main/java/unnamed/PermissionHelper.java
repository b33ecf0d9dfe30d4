/*
 * Requests a fixed set of runtime permissions and, when the result falls short, shows a help
 * dialog whose confirm button opens the app's system settings page. requestRequiredPermissions
 * starts a request with request code 0 and sets a pending flag that blocks further requests until
 * onRequestPermissionsResult clears it, so the host activity must forward its permission results
 * to that method. Both static flags are shared by every caller in the process.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;

import com.suku.book.R;

public class PermissionHelper {
    /**
     * The whole set is requested at once; basicPermissions is the subset rechecked after a granted
     * result, and it leaves out camera and fine location.
     */
    static final String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    static final String[] basicPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    private static boolean requestPending = false;
    /**
     * Set after the first dialog is shown and never cleared in this class, so the help dialog
     * appears at most once per process.
     */
    private static boolean helpShown = false;

    public static void requestRequiredPermissions(final Activity activity) {
        if (requestPending)
            return;

        requestPending = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(activity, requiredPermissions)) {
                // Request code 0 is the code onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(activity, requiredPermissions, 0);
            }
        }
    }

    /**
     * Returns false at the first permission not granted; with no permissions passed the loop is
     * skipped and it returns true.
     */
    public static boolean hasPermissions(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(activity, permission) != PermissionChecker.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void onRequestPermissionsResult(final Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Cleared first so a new request can be made whatever the outcome.
        requestPending = false;

        // A result with another request code, or with any denied entry, goes straight to the help
        // dialog; a fully granted result still rechecks basicPermissions against the activity and
        // shows help only if one is still missing.
        if (requestCode == 0 && allGranted(grantResults)) {
            final boolean forced = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermissions(activity, basicPermissions)) {
                    showPermissionHelp(activity, forced);
                }
            }
        } else {
            final boolean forced = true;

            showPermissionHelp(activity, forced);
        }
    }

    /**
     * An empty array counts as all granted, since the loop finds nothing to reject.
     */
    private static boolean allGranted(@NonNull int[] grantResults) {
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static void showPermissionHelp(final Activity activity, final boolean forced) {
        if (helpShown) {
            return;
        }

        MessageDialog helpDialog = new MessageDialog(activity);
        helpDialog.setTitle(R.string.help);
        helpDialog.setMessage(R.string.string_help_text);

        helpDialog.setConfirmButton(R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this package's application details settings screen; NEW_TASK, NO_HISTORY
                // and EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the recent
                // tasks list.
                Intent settingIntent = new Intent();
                settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                settingIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(settingIntent);

                if (!forced) {
                    activity.finish();
                }
            }
        });

        // With forced true a touch outside dismisses the dialog and a cancel button is added; with
        // forced false, dismissing the dialog finishes the activity.
        helpDialog.setCanceledOnTouchOutside(forced);

        if (forced) {
            helpDialog.setNegativeButton(R.string.system_cancel, null);
        } else {
            helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }

        helpDialog.show();
        // Marked only after show(), so an exception while building the dialog leaves it able to
        // show on a later call.
        helpShown = true;
    }
}
