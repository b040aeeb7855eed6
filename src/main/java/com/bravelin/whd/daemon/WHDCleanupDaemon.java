/*
 * Removes temporary records left behind. Files uploaded as attachments are stored at once, before
 * the ticket or FAQ they are meant for is saved; when that edit is abandoned the attachment stays
 * with no owner. Attachments without an owner (no ticket and no bulk action, or no FAQ) that were
 * uploaded more than a day ago are deleted. Runs on the main timer every WHDCleanupInterval
 * seconds (default one hour).
 */
package com.bravelin.whd.daemon;

import com.bravelin.whd.AppProperties;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The Cleanup Daemon: deletes abandoned attachment uploads.
 */
public class WHDCleanupDaemon extends TimerTask {

    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.cleanup");

    public static final int DEFAULT_INTERVAL = 60 * 60;
    public static final int MIN_INTERVAL = 60;
    /** Hours an owner-less upload is kept, so edits in progress keep their attachments. */
    public static final int ORPHAN_AGE_HOURS = 24;

    private EOEditingContext ec;
    private Object _lock;

    public WHDCleanupDaemon(Object lock) {
        _lock = lock;
    }

    /** Seconds between runs: WHDCleanupInterval, else one hour, never below a minute. */
    public static int interval() {
        int interval = DEFAULT_INTERVAL;
        String value = AppProperties.getProperty(AppProperties.CLEANUP_DAEMON_INTERVAL);
        if (value != null) {
            try {
                interval = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                _logger.error("Invalid " + AppProperties.CLEANUP_DAEMON_INTERVAL + " '" + value + "'; using " + DEFAULT_INTERVAL + " seconds.");
            }
        }
        if (interval < MIN_INTERVAL) interval = MIN_INTERVAL;
        return interval;
    }

    public void run() {
        synchronized (_lock) {
            try {
                ec = null;
                _logger.info("Running cleanup daemon...");
                if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.warn("Invalid database connection...");
                } else {
                    ec = DaemonDBManager.mgr.defaultEditingContext();
                    ec.lock();
                    ec.invalidateAllObjects();
                    this.cleanup();
                }
            } catch (Throwable t) {
                _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
            } finally {
                try {
                    if (ec != null) ec.unlock();
                } catch (Throwable t) {
                    _logger.error("ERROR while unlocking editing context: " + t.toString(), t);
                }
            }
        }
    }

    /** Relies on run having locked ec. */
    public void cleanup() {
        NSTimestamp cutoff = new NSTimestamp(System.currentTimeMillis() - ORPHAN_AGE_HOURS * 60L * 60 * 1000);
        _deleteOrphans("TicketAttachment", "jobticket = nil and ticketBulkAction = nil and uploadDate < %@", cutoff);
        _deleteOrphans("FAQAttachment", "faq = nil and uploadDate < %@", cutoff);
    }

    private void _deleteOrphans(String entityName, String format, NSTimestamp cutoff) {
        try {
            EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(format, new NSArray(cutoff));
            NSArray orphans = ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, qualifier, null));
            if (orphans == null || orphans.count() == 0) return;
            for (Enumeration e = orphans.objectEnumerator(); e.hasMoreElements();) {
                ec.deleteObject((EOEnterpriseObject)e.nextElement());
            }
            ec.saveChanges();
            _logger.info("Deleted " + orphans.count() + " abandoned " + entityName + " record(s).");
        } catch (Throwable t) {
            _logger.error("An error occurred while deleting abandoned " + entityName + " records: " + t, t);
            ec.revert();
        }
    }
}
