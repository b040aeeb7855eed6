package com.bravelin.util;

/**
 * Measures elapsed wall-clock time from its creation or its last restart.
 */
public class MDSTimer {
    private long _startMillis;

    public MDSTimer() {
        _startMillis = System.currentTimeMillis();
    }

    /**
     * Starts timing again from now.
     *
     * @return the milliseconds elapsed since the timer was created or last restarted
     */
    public long restart() {
        long now = System.currentTimeMillis();
        long elapsed = now - _startMillis;
        _startMillis = now;
        return elapsed;
    }
}
