/*
 * Repeats a caller's runnable on the main looper. start() schedules the first run one interval
 * ahead, and each run then posts itself again. stop() clears the flag and removes any pending
 * post, which ends the chain; start() ignores repeat calls while running.
 */
package com.mivorio.dev442089.app499692;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second while started. */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    /**
     * The handler is bound to the main looper, so the runnable always runs on the UI thread
     * whichever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    Blinker(final Runnable runnable) {
        blink = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(blink, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(blink);
    }
}
