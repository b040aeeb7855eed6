/*
 * Mails scheduled reports. For every active subscriber it asks each enabled ReportSchedule's
 * interval settings (IntervalScheduleCalculator, in the subscriber's default business zone)
 * whether a trigger is due. A due schedule has its last trigger date stamped and its next one
 * advanced and saved first, so a failing mail is not resent every run, then
 * ReportSchedule.mailReportsAndAddHistory generates, mails and records the reports.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.IntervalScheduleCalculator;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ReportSchedule;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The Report Schedule Daemon: mails the reports of due report schedules.
 */
public class ReportScheduleDaemon extends TimerTask {

    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.reportschedule");

    /**
     * Editing context of the current run: set in run, used by sendReports, and left null when the
     * database check fails so finally has nothing to unlock.
     */
    private EOEditingContext ec;
    /**
     * Runs of daemons built with the same lock object do not overlap, because each run holds this
     * monitor for its whole duration.
     */
    private Object _lock;

    public ReportScheduleDaemon(Object lock) {
        _lock = lock;
    }

    public void run() {
        synchronized (_lock) {
            try {
                // Cleared at the start of each run, so a run that skips the database does not
                // unlock a context left over from an earlier run.
                ec = null;
                _logger.info("Running report schedule daemon...");
                if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.warn("Invalid database connection...");
                } else {
                    ec = DaemonDBManager.mgr.defaultEditingContext();
                    ec.lock();
                    // Drops cached snapshots, so schedules edited since the last run are read from
                    // the database again.
                    ec.invalidateAllObjects();
                    this.sendReports();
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
    public void sendReports() {
        NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Subscriber", "ActiveSubscribers", null);
        if (subscribers == null) return;
        for (Enumeration subEnum = subscribers.objectEnumerator(); subEnum.hasMoreElements();) {
            Subscriber aSubscriber = (Subscriber)subEnum.nextElement();
            Preference aPreference = aSubscriber.preference();
            // Fetches every schedule of the subscriber, disabled ones included; those are skipped
            // one by one below.
            NSArray schedules = EOUtilities.objectsMatchingKeyAndValue(ec, "ReportSchedule", "subscriber", aSubscriber);
            if (schedules == null) continue;
            for (Enumeration schedEnum = schedules.objectEnumerator(); schedEnum.hasMoreElements();) {
                ReportSchedule aSchedule = (ReportSchedule)schedEnum.nextElement();
                try {
                    if (!aSchedule.enabledBoolean()) continue;
                    // The calculator is anchored at the last trigger date and works in the
                    // subscriber's default business zone, and it decides whether this schedule
                    // fires now.
                    IntervalScheduleCalculator calc = new IntervalScheduleCalculator(aSchedule, aSchedule.lastTriggerDate(), aPreference.defaultBusinessZone());
                    if (!calc.isTriggerDue()) {
                        // A schedule that is not due but has no next trigger date yet gets one
                        // filled in and saved, so its upcoming run is known before it first fires.
                        if (aSchedule.nextTriggerDate() == null) {
                            aSchedule.setNextTriggerDate(calc.nextTriggerDate());
                            ec.saveChanges();
                        }
                        continue;
                    }
                    NSTimestamp now = new NSTimestamp();
                    aSchedule.setLastTriggerDate(now);
                    // A second calculator anchored at the new trigger time gives the next date, so
                    // it follows this run rather than the previous one.
                    aSchedule.setNextTriggerDate(new IntervalScheduleCalculator(aSchedule, now, aPreference.defaultBusinessZone()).nextTriggerDate());
                    ec.saveChanges();

                    _logger.info("Mailing scheduled reports '" + aSchedule.name() + "' for '" + aPreference.licenseName() + "'; next run " + aSchedule.nextTriggerDate());
                    // The returned results may be null, in which case nothing is logged.
                    EmailResults results = aSchedule.mailReportsAndAddHistory(null);
                    if (results != null) EmailUtils.logEmailResults(results);
                } catch (Throwable t) {
                    _logger.error("An error occurred while running report schedule '" + aSchedule.name() + "' for '" + aPreference.licenseName() + "': " + t, t);
                    // Revert discards only unsaved changes in the shared context, so they do not
                    // leak into the next schedule's save. The stamps saved before mailing stay, so
                    // a failed schedule waits for its next trigger date.
                    ec.revert();
                }
            }
        }
    }
}
