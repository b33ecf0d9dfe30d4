/*
 * Wraps one screen wake lock that is not reference-counted. Each start first releases any hold, so
 * a new call replaces the old timeout instead of stacking, and a single stop() ends any hold.
 */
package com.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while reading. start(ms) holds the screen on for that long after the last
 * reset, then lets the system turn it off as usual; startDefault() holds it until stop().
 */
public class SleepTimer {
    private final PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public SleepTimer(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE keeps the screen on a little longer after release instead of turning it
        // off at once.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, tag);
        wakeLock.setReferenceCounted(false);
    }

    public void start(long timeoutMillis) {
        stop();
        // The timed acquire releases the lock by itself after timeoutMillis.
        wakeLock.acquire(timeoutMillis);
    }

    public void startDefault() {
        stop();
        wakeLock.acquire();
    }

    public void stop() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
