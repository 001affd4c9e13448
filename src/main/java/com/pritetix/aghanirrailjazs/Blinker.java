/*
 * Runs a caller's Runnable on the main looper again and again. start posts the loop at once, and
 * each pass runs the tick and reposts itself PERIOD_MS later. stop removes the pending post.
 */
package com.pritetix.aghanirrailjazs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every half second until stopped.
 */
public class Blinker {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Keeps a second start from posting a second loop.
     */
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
