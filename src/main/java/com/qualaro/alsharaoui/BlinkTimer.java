package com.qualaro.alsharaoui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running. The owner posts task once and
 * sets running; stop() ends the chain.
 */
final class BlinkTimer {

    final Handler handler = new Handler(Looper.getMainLooper());

    long interval = 500L;

    boolean running;

    final Runnable task;

    BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
