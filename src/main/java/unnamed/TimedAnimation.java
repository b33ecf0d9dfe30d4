/*
 * Runs a frame-by-frame animation. start records the start time, notifies the listener and runs a
 * tick that divides elapsed time by duration, maps it through the interpolator (linear unless set)
 * and passes it to applyProgress. The tick reposts itself through MainThreadPoster until progress
 * reaches 1, then calls finish. stop ends it early: clearing running halts the next tick.
 */
package unnamed;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zalratec.widget.MainThreadPoster;

public abstract class TimedAnimation {
    AnimationListener listener = null;
    Interpolator interpolator = null;
    boolean running = false;
    private AnimationTick tick = null;
    /**
     * The 1 ms default means the first tick nearly always reaches progress 1 unless setDuration is
     * called.
     */
    long duration = 1;
    long startTime = 0;

    public TimedAnimation() {
        this.running = false;
    }

    protected abstract void applyProgress(float progress);

    public void start() {
        running = true;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        if (listener != null)
            listener.onAnimationStart(this);
        if (tick == null)
            tick = new AnimationTick();
        tick.run();
    }

    /**
     * Returning when not running keeps finish, and so the end callback, from running twice.
     */
    public void stop() {
        if (!running)
            return;
        running = false;
        finish();
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    private Interpolator getInterpolator() {
        if (interpolator == null)
            interpolator = new LinearInterpolator();
        return interpolator;
    }

    protected void finish() {
        if (listener != null)
            listener.onAnimationEnd(this);
    }

    interface AnimationListener {
        void onAnimationStart(TimedAnimation animation);

        void onAnimationEnd(TimedAnimation animation);
    }

    // 逐帧推进动画，直到进度达到 1
    private final class AnimationTick implements Runnable {
        @Override
        public void run() {
            if (running) {
                long millisTime = AnimationUtils.currentAnimationTimeMillis();
                // Progress is not clamped: 330 ms into a 300 ms animation passes 1.1 to
                // applyProgress before finishing.
                float progress = (float) (millisTime - startTime) / duration;
                applyProgress(getInterpolator().getInterpolation(progress));
                if (progress >= 1) {
                    running = false;
                    finish();
                } else
                    MainThreadPoster.post(this);
            }
        }
    }
}
