package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events. Every event is logged and counted per id and per "id:label"; screen time is
 * summed per activity between onResume and onPause. The counts live for the process and can be
 * read back with getEventCount / getPageMillis.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final Map<String, Integer> eventCounts = new HashMap<>();
    private static final Map<String, Long> pageMillis = new HashMap<>();
    private static final Map<String, Long> resumedAt = new HashMap<>();
    private static String deviceId = null;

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
        if (activity == null) {
            return;
        }
        synchronized (Analytics.class) {
            resumedAt.put(activity.getClass().getName(), SystemClock.elapsedRealtime());
        }
    }

    public static void onPause(Activity activity) {
        if (activity == null) {
            return;
        }
        String page = activity.getClass().getName();
        synchronized (Analytics.class) {
            Long start = resumedAt.remove(page);
            if (start != null) {
                long total = pageMillis.containsKey(page) ? pageMillis.get(page) : 0L;
                pageMillis.put(page, total + SystemClock.elapsedRealtime() - start);
            }
        }
    }

    /**
     * Ties the following events to this device.
     */
    public static void bindDevice(Context context, String id) {
        deviceId = id;
        LogUtil.debug(TAG, "device " + id);
    }

    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * The summed value of an event id, or of "id:label" when a label is given.
     */
    public static synchronized int getEventCount(String eventId, String label) {
        Integer count = eventCounts.get(label == null ? eventId : eventId + ":" + label);
        return count == null ? 0 : count;
    }

    public static synchronized long getPageMillis(String activityClassName) {
        Long millis = pageMillis.get(activityClassName);
        return millis == null ? 0L : millis;
    }

    private static synchronized void record(String eventId, String label, int value) {
        if (eventId == null) {
            return;
        }
        add(eventId, value);
        if (label != null) {
            add(eventId + ":" + label, value);
        }
        LogUtil.debug(TAG, "event " + eventId + (label == null ? "" : " " + label) + " " + value);
    }

    private static void add(String key, int value) {
        Integer count = eventCounts.get(key);
        eventCounts.put(key, (count == null ? 0 : count) + value);
    }
}
