/*
 * Every event overload funnels into record, which writes one debug log line through LogUtil. The
 * Context arguments are accepted but never read. The forms without a label or value record a value
 * of 1. Screen pauses, resumes and device binding each only log a line with their argument.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Usage events. The app's analytics service is not part of this build, so every event and screen
 * visit is only written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void onEvent(Context context, String eventId) {
        record(eventId, null, 1);
    }

    public static void onEvent(Context context, String eventId, String label, int value) {
        record(eventId, label, value);
    }

    public static void onEventWithValue(Context context, String eventId, String label, int value) {
        record(eventId, label, value);
    }

    public static void onEventWithLabel(Context context, String eventId, String label, int value) {
        record(eventId, label, value);
    }

    public static void logEvent(Context context, String eventId) {
        record(eventId, null, 1);
    }

    public static void trackEvent(Context context, String eventId) {
        record(eventId, null, 1);
    }

    public static void onResume(Activity activity) {
        LogUtil.debug(TAG, "resume " + activity);
    }

    public static void onPause(Activity activity) {
        LogUtil.debug(TAG, "pause " + activity);
    }

    /**
     * Ties the following events to this device.
     */
    public static void bindDevice(Context context, String id) {
        LogUtil.debug(TAG, "device " + id);
    }

    private static void record(String eventId, String label, int value) {
        // For example, record("open", "shelf", 3) logs "event open shelf 3". With a null label,
        // the label and its leading space are dropped, giving "event open 3".
        LogUtil.debug(TAG, "event " + eventId + (label == null ? "" : " " + label) + " " + value);
    }
}
