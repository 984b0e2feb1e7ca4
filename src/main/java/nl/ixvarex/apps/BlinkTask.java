/*
 * Repeats a Runnable on the main thread every 500 ms: a wrapper runs it and then re-posts itself.
 * start and stop share that one wrapper, so removeCallbacks can find it.
 */
package nl.ixvarex.apps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start() until stop().
 */
public class BlinkTask {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTask(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Ticks at once and then every half second; a running task starts over.
     */
    public void start() {
        // Clearing first keeps a restart from leaving two chains of ticks running at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
