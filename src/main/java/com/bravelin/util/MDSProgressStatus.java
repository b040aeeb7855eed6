package com.bravelin.util;

/**
 * Progress of a long-running task, shared between the worker thread that updates it and the page
 * that displays it: a status text and a current count out of a stop count (0 when the total is not
 * known, which displays as an indeterminate progress bar).
 */
public class MDSProgressStatus {
    public volatile String statusStr = "";
    public volatile int currentCount = 0;
    public volatile int stopCount = 0;

    public void setStatus(String value) {
        statusStr = value;
    }

    public void setStatusCurrentCount(int value) {
        currentCount = value;
    }

    public void setStatusStopCount(int value) {
        stopCount = value;
    }

    /**
     * @return the current count as a whole percentage of the stop count, 0 to 100; 0 while the
     *         stop count is not known
     */
    public int currentPercentage() {
        int stop = stopCount;
        if (stop <= 0) {
            return 0;
        }
        int percentage = (int) ((long) currentCount * 100L / stop);
        return Math.max(0, Math.min(100, percentage));
    }
}
