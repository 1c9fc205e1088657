/*
 * Repeats a callback every 500 ms by reposting itself from run() on a Handler. start() and stop()
 * only cancel or reschedule that chain.
 */
package app.jaltalia;

import android.os.Handler;

/**
 * Drives the time label while the position stands still: stop() runs the runnable (the blink) every
 * half second until start() says the position is moving again.
 */
final class PositionTicker implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    /**
     * A Handler made with no arguments uses the creating thread's Looper, so this class must be
     * built on a thread that has one.
     */
    private final Handler handler = new Handler();

    private final Runnable runnable;

    PositionTicker(Runnable runnable) {
        this.runnable = runnable;
    }

    void start() {
        // Removing the pending post ends the chain; nothing runs again until stop().
        handler.removeCallbacks(this);
    }

    void stop() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    @Override
    public void run() {
        runnable.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
