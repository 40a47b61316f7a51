package com.garriza.jozz;

import android.os.Handler;

/**
 * Runs an action every delay milliseconds on the main thread while running. The caller starts it
 * by posting task and setting running; stop() ends it.
 */
final class BlinkScheduler {

    final Handler handler = new Handler();
    final long delay = 500;
    boolean running;
    final Runnable task;

    BlinkScheduler(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
