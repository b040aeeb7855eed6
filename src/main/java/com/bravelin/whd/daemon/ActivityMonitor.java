/*
 * Watches whether the daemons still get work done. Every finished e-mail daemon run records
 * activity; when none is recorded for longer than WHDActivityMonitorMaxInactivity seconds (default
 * one hour) the daemons are taken to be hung. Started through Application.main (under a monitor
 * that restarts the program), the monitor then ends the process so it is started afresh;
 * otherwise it only logs the inactivity.
 */
package com.bravelin.whd.daemon;

import com.bravelin.whd.AppProperties;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Ends a hung daemon process that runs under a monitor.
 */
public class ActivityMonitor extends TimerTask {

    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.activitymonitor");

    /** Seconds of inactivity allowed when WHDActivityMonitorMaxInactivity is not set. */
    public static final int DEFAULT_MAX_INACTIVITY = 3600;

    /** Time of the last recorded activity; the start time until the first one. */
    private static volatile long _lastActivity = System.currentTimeMillis();

    private boolean _isRunningInMonitor;

    public ActivityMonitor(boolean isRunningInMonitor) {
        _isRunningInMonitor = isRunningInMonitor;
        _logger.info("Activity monitor allows " + maxInactivity() + " seconds of inactivity (Set using -D"
                     + AppProperties.ACTIVITY_MONITOR_MAX_INACTIVITY + "=<seconds>)"
                     + (isRunningInMonitor ? "." : "; not running in a monitor, so it only logs."));
    }

    /** Called by the daemons when a run has finished. */
    public static void recordActivity() {
        _lastActivity = System.currentTimeMillis();
    }

    public long secondsSinceLastActivity() {
        return (System.currentTimeMillis() - _lastActivity) / 1000;
    }

    /** Allowed inactivity in seconds: WHDActivityMonitorMaxInactivity, else one hour. */
    public int maxInactivity() {
        int max = DEFAULT_MAX_INACTIVITY;
        String value = AppProperties.getProperty(AppProperties.ACTIVITY_MONITOR_MAX_INACTIVITY);
        if (value != null) {
            try {
                max = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                _logger.error("Invalid " + AppProperties.ACTIVITY_MONITOR_MAX_INACTIVITY + " '" + value + "'; using " + DEFAULT_MAX_INACTIVITY + " seconds.");
            }
        }
        return max;
    }

    public boolean isRunningInMonitor() {
        return _isRunningInMonitor;
    }

    /** One line on the activity, for the finger server. */
    public String statusString() {
        return "Activity monitor: last activity " + secondsSinceLastActivity() + " seconds ago (limit " + maxInactivity() + ")"
            + (_isRunningInMonitor ? "" : ", not running in a monitor");
    }

    public void run() {
        try {
            long idle = secondsSinceLastActivity();
            int max = maxInactivity();
            _logger.debug("Daemons idle for " + idle + " seconds.");
            if (max > 0 && idle > max) {
                if (_isRunningInMonitor) {
                    _logger.fatal("No daemon activity for " + idle + " seconds (limit " + max + "). Exiting so the monitor restarts the daemons.");
                    System.exit(1);
                } else {
                    _logger.error("No daemon activity for " + idle + " seconds (limit " + max + ").");
                }
            }
        } catch (Throwable t) {
            _logger.error("Error in activity monitor: " + t, t);
        }
    }
}
