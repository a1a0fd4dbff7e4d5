/*
 * Wraps one Runnable in a single Timer so that at most one delayed run is pending: each tryIn
 * cancels the earlier task and schedules a new one, and the Runnable runs on the Timer's
 * background thread.
 */
package com.tapfortap.sdk;

import java.util.Timer;
import java.util.TimerTask;

class RolloverTimerTask {
    private final Timer timer;
    private final Runnable runnable;
    private TimerTask timerTask;

    RolloverTimerTask(final Runnable runnable) {
        this.runnable = runnable;
        timer = new Timer();
    }

    void stopTimerTask() {
        if (timerTask != null)
            timerTask.cancel();
        timerTask = null;
    }

    /**
     * True when no run is pending: the task was stopped, or its one run has come.
     */
    boolean isStopped() {
        if (timerTask == null)
            return true;
        return timerTask.scheduledExecutionTime() <= System.currentTimeMillis();
    }

    /**
     * Calling this again restarts the delay: tryIn(500), then tryIn(1000) 200 ms later, gives one
     * run about 1200 ms after the first call.
     */
    void tryIn(long milliseconds) {
        stopTimerTask();
        timerTask = getTimerTask();
        timer.schedule(timerTask, milliseconds);
    }

    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
    }
}
