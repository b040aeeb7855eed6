package com.bravelin.util;

import org.apache.log4j.Logger;

/**
 * Runs a piece of work on its own thread and waits for it at most a given time. The work hands a
 * result back by throwing an ObjectReturnException; any exception it throws is rethrown to the
 * caller of execute(), and a TimeExpiredException is thrown when the time runs out first (the
 * work thread is then interrupted and left to end on its own).
 */
public class ThreadTimer {
    private static Logger _logger = LoggerUtils.getLogger(ThreadTimer.class);

    /** The work to run under a time limit. */
    public static interface Timeable {
        public void executeUntilTimeout() throws Throwable;
    }

    /** Thrown by execute() when the work did not finish in time. */
    public static class TimeExpiredException extends Exception {
        public TimeExpiredException(String message) {
            super(message);
        }
    }

    /** Thrown by the work to hand its result to the caller of execute(). */
    public static class ObjectReturnException extends Exception {
        private Object _object;

        public ObjectReturnException(Object object) {
            super("Returned object");
            _object = object;
        }

        public Object object() {
            return _object;
        }
    }

    private long _timeoutMillis;
    private Timeable _timeable;

    /**
     * @param timeoutMillis the longest wait in milliseconds; 0 or less waits until the work ends
     */
    public ThreadTimer(long timeoutMillis, Timeable timeable) {
        _timeoutMillis = timeoutMillis;
        _timeable = timeable;
    }

    /**
     * Runs the work and waits for it.
     *
     * @throws TimeExpiredException if the time ran out first
     * @throws Throwable whatever the work threw, including an ObjectReturnException
     */
    public void execute() throws Throwable {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] finished = new boolean[1];
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    _timeable.executeUntilTimeout();
                } catch (Throwable t) {
                    synchronized (thrown) {
                        thrown[0] = t;
                    }
                }
                synchronized (thrown) {
                    finished[0] = true;
                }
            }
        }, "ThreadTimer");
        worker.setDaemon(true);
        worker.start();
        worker.join(_timeoutMillis > 0 ? _timeoutMillis : 0);
        synchronized (thrown) {
            if (!finished[0]) {
                _logger.warn("Work did not finish within " + _timeoutMillis + " ms; interrupting it.");
                worker.interrupt();
                throw new TimeExpiredException("Timed out after " + _timeoutMillis + " ms.");
            }
            if (thrown[0] != null) {
                throw thrown[0];
            }
        }
    }
}
