/*
 * Repeats a callback on the main looper every 500 ms. The repeat runnable runs tick and then posts
 * itself again, so ticks continue until stop removes it. start first removes any pending post.
 */
package com.mivorio.dev712412.app984435;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms until stopped; the players blink the elapsed time
 * with it while paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after tick means a slow tick delays the next one instead of overlapping
            // it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; calling it again while running does not add a second series. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
