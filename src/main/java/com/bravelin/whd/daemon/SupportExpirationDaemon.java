/*
 * Warns each active subscriber's administrators once when the support period of the subscriber's
 * licence is about to end (within NOTICE_DAYS) or has ended. The notice is stamped in
 * Preference.lastSupportExpNotificationDate before it is mailed, so it goes out once per licence;
 * unlocking the licence settings (LoginPref) clears the stamp for a new key. The licence itself is
 * only read here (HelpDeskLicense); its checks stay where they are. Runs once a day.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The Support Expiration Daemon: tells admins that licence support ends soon.
 */
public class SupportExpirationDaemon extends TimerTask {

    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.supportexpiration");

    /** Seconds between runs: once a day. */
    private static final int _DAEMON_INTERVAL = 24 * 60 * 60;
    /** Days before the support expiration date from which admins are warned. */
    public static final int NOTICE_DAYS = 30;

    private EOEditingContext ec;
    private Object _lock;

    public SupportExpirationDaemon(Object lock) {
        _lock = lock;
    }

    /**
     * A fixed daily interval; unlike the message closer, no property is read.
     */
    public static int interval() {
        return _DAEMON_INTERVAL;
    }

    public void run() {
        synchronized (_lock) {
            try {
                ec = null;
                _logger.info("Running support expiration daemon...");
                if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.warn("Invalid database connection...");
                } else {
                    ec = DaemonDBManager.mgr.defaultEditingContext();
                    ec.lock();
                    ec.invalidateAllObjects();
                    // Runs only while ec is locked and freshly invalidated, as sendNotices relies
                    // on both.
                    this.sendNotices();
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
    public void sendNotices() {
        NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Subscriber", "ActiveSubscribers", null);
        if (subscribers == null) return;
        for (Enumeration subEnum = subscribers.objectEnumerator(); subEnum.hasMoreElements();) {
            Subscriber aSubscriber = (Subscriber)subEnum.nextElement();
            Preference aPreference = aSubscriber.preference();
            try {
                // Any stamp skips the subscriber, whether it came from an earlier warning or from
                // the notice after the end date. So each stamp allows at most one mail until it is
                // cleared.
                if (aPreference.lastSupportExpNotificationDate() != null) continue;
                HelpDeskLicense license;
                // A licence that cannot be read is logged at debug level only, and the subscriber
                // is skipped again on each daily run.
                try {
                    license = HelpDeskLicense.licenseForNameAndKey(aPreference.licenseName(), aPreference.licenseKey());
                } catch (Exception e) {
                    _logger.debug("No valid licence for '" + aPreference.licenseName() + "': " + e);
                    continue;
                }
                if (license == null || license.isDemo()) continue;
                NSTimestamp supportExpDate = license.supportExpDate();
                // The notice window opens 30 days before the end date. The 24L keeps the product
                // in long arithmetic: 30 days is 2,592,000,000 ms, which is more than an int can
                // hold. A null support date throws and is handled by the catch below.
                NSTimestamp noticeDate = new NSTimestamp(supportExpDate.getTime() - NOTICE_DAYS * 24L * 60 * 60 * 1000);
                // Once the window opens it stays open after the end date, so a licence first seen
                // after expiry still gets the expired wording.
                if (new NSTimestamp().before(noticeDate)) continue;

                NSMutableArray recipients = new NSMutableArray();
                NSArray techs = aSubscriber.techs();
                if (techs != null) {
                    for (Enumeration techEnum = techs.objectEnumerator(); techEnum.hasMoreElements();) {
                        Tech aTech = (Tech)techEnum.nextElement();
                        // Recipients are admins whose deleted and inactive flags are not the
                        // Integer 1 (null counts as active) and who have a non-empty e-mail
                        // address.
                        if (aTech.isAdmin() && !new Integer(1).equals(aTech.deleted()) && !new Integer(1).equals(aTech.inactive())
                                && !MDSUtils.isEmptyOrNullString(aTech.email())) {
                            recipients.addObject(aTech.email());
                        }
                    }
                }
                // With no recipients nothing is stamped, so the check repeats on the next daily
                // run.
                if (recipients.count() == 0) {
                    _logger.warn("No admin e-mail address to warn about support expiration for '" + aPreference.licenseName() + "'.");
                    continue;
                }

                // Stamped first, so a failing mail is not resent every day
                aPreference.setLastSupportExpNotificationDate(new NSTimestamp());
                // This save comes before any mail is composed, so a failure in composing or
                // sending leaves the stamp in place.
                ec.saveChanges();

                // Decided at send time and used in the subject, the body and the log line alike.
                boolean expired = supportExpDate.before(new NSTimestamp());
                // The date is shown in the date format of the subscriber's default business zone.
                String dateString = aPreference.defaultBusinessZone().dateFormatter().format(supportExpDate);
                String subject = "Help desk support " + (expired ? "expired on " : "expires on ") + dateString;
                String message = "The support period of the help desk licence '" + aPreference.licenseName() + "' "
                    + (expired ? "ended on " : "ends on ") + dateString + ".\n\n"
                    + "Renew support to keep receiving updates and technical assistance.";
                _logger.info("Warning admins of '" + aPreference.licenseName() + "' that support " + (expired ? "expired" : "expires") + " on " + dateString);
                // Sent from the preference's address and account name, with the admins as
                // recipients and the preference's charset; the results are only logged.
                EmailUtils.logEmailResults(EmailMessageController.composeGenericEmail(
                    aPreference.email(), aPreference.emailAccountName(), recipients, null, null,
                    subject, message, null, aPreference.charset(), aPreference));
            } catch (Throwable t) {
                _logger.error("An error occurred while checking support expiration for '" + aPreference.licenseName() + "': " + t, t);
                // Discards unsaved changes only. A stamp already saved stays, so a failed mail is
                // not retried.
                ec.revert();
            }
        }
    }
}
