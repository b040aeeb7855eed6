/*
 * Timer task that e-mails approval reminders to clients whose vote on a ticket approval step is
 * still outstanding. run() takes the lock shared with the other daemons, refreshes the daemon
 * editing context and calls sendReminders, which walks the active subscribers and then each
 * subscriber's votes fetched as needing a reminder. A vote with no lastUpdated gets its first
 * reminder at once. Otherwise a reminder goes out only when the approval process's reminder
 * interval has passed and the step is still pending; the interval is counted from lastUpdated on
 * the ticket's business-zone work calendar. Each send stamps lastUpdated first.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.bravelin.whd.util.ApprovalReminderDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ApprovalReminderDaemon extends TimerTask {
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.approval");

    //use lock so we don't overlap with other daemons
    private EOEditingContext _ec;
    private Object _lock;
    
    /**
     * Application schedules this task on its main timer with this value as both first delay and
     * period, that is, every 300,000 ms.
     */
    private static final int _DAEMON_INTERVAL = 5 * 60; // seconds
    
    protected static final int DEFAULT_INTERVAL = 1;
    protected static final int MIN_INTERVAL = 1;

    public ApprovalReminderDaemon(Object lock) {
        _logger.debug("initializing ApprovalReminderDaemon");
        this._lock = lock;
    }

    public static int interval() {
        return _DAEMON_INTERVAL;
    }

    public void run() {
        _logger.debug("Approval Reminder Daemon running...");

        // Holding the shared lock keeps this run from overlapping other daemons that synchronize
        // on the same object; the timer thread waits here until the lock is free.
        synchronized(_lock) {
            _logger.info("Lock has been acquired");
            
            try {
                _ec = null;
                if (DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _ec = DaemonDBManager.mgr.defaultEditingContext();
                    _ec.lock();
                    // Discards cached object snapshots so the fetches below see data changed since
                    // the last run.
                    _ec.invalidateAllObjects();

                    sendReminders();
                } else {
                    _logger.debug("Invalid database connection...");
                }

            } catch (Throwable t) {
                // Throwables are caught so this run fails quietly and the next scheduled run tries
                // again.
                _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString());
            } finally {
                try {
                    if (_ec != null) {
                        // The unlock in finally pairs with the lock taken above, so the editing
                        // context is released even after an error.
                        _ec.unlock();
                    }
                } catch (Throwable t) {
                    _logger.error("ERROR while unlocking editing context: " + t.toString());
                }
            }
        }
    }


    public synchronized void sendReminders() {
        _logger.debug("Checking for clients needing approval reminders...");

        NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "Subscriber", "ActiveSubscribers", null);
        if (subscribersArray != null) {
            for (Subscriber aSubscriber : (NSArray<Subscriber>)subscribersArray) {
                try {
                    // A failure for one subscriber is logged and does not stop reminders for the
                    // remaining subscribers.
                    sendApprovalRemindersForSubscriber(aSubscriber);
                } catch (Throwable t) {
                    _logger.error("An error occurred while checking for client reminders for " + aSubscriber.preference().licenseName() + ": " + t, t);
                }
            }
        }
    }

    private void sendApprovalRemindersForSubscriber(Subscriber aSubscriber) {
        _logger.debug("sendApprovalReminders...");
        NSTimestamp currentTime = new NSTimestamp();
        
        NSArray approvalVotes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "TicketApprovalStepClientVote", "VotesForSubscriberNeedingReminder", new NSDictionary(aSubscriber.id(), "subscriber"));
        _logger.debug("found " + approvalVotes.count());
        for (TicketApprovalStepClientVote aVote : (NSArray<TicketApprovalStepClientVote>)approvalVotes) {
            _logger.debug("aVote: " + aVote);
            // A null lastUpdated means no reminder has been sent for this vote yet.
            if (aVote.lastUpdated() == null) {
                _logger.debug("sending NEW approval reminder");
                _sendApprovalReminder(aVote);
            } else {
                MDSTimePeriod reminderInterval = null;
                if (aVote.ticketApprovalStep() != null) {
                    reminderInterval = aVote.ticketApprovalStep().approvalProcessStep().approvalProcess().reminderIntervalPeriod();
                }

                // A vote with no approval step, a null interval or an interval set to never gets
                // no reminder.
                if ((reminderInterval != null) && (!reminderInterval.isNever())) {
                    NSTimestamp lastClientReminderDate = aVote.lastUpdated();
                    NSTimestamp reminderTime = reminderInterval.timeFromCalendarDate(aVote.jobTicket().techBusinessZone().newWorkCalendarForTimestamp(lastClientReminderDate));
 
                    // A reminder is due when now is at or after reminderTime. With a reminderTime
                    // of 10:00, a run at 10:00 or later sends it, while a run at 09:55 waits for a
                    // later cycle.
                    if (!currentTime.before(reminderTime) && aVote.ticketApprovalStep().isPending()) {
                        _logger.debug("sending DUE approval reminder");
                        _sendApprovalReminder(aVote);
                    }
                    _ec.saveChanges();
                } else {
                    if (aVote.ticketApprovalStep() != null) {
                        _logger.debug("Skipping reminder for vote " + aVote.client().fullName() + " (aproval: '" + aVote.ticketApprovalStep().ticketApproval().approvalProcess().name() + "' has reminders disabled).");
                    } else {
                        _logger.debug("Skipping reminder for vote " + aVote.client().fullName() + " (no approval step).");
                    }
                }
            }
        }
    }

    private void _sendApprovalReminder(TicketApprovalStepClientVote aVote) {
        // Update vote to prevent multiple emails in case of certain failures
        try {
            // lastUpdated is also the base for the next reminder interval, so stamping it before
            // sending restarts the countdown even if the e-mail then fails.
            aVote.setLastUpdated(new NSTimestamp());
            _ec.saveChanges();
        } catch (Exception e) {
            _logger.error("couldn't save lastUpdated date for vote: " + _ec.globalIDForObject(aVote));
            _ec.revert();
            // If the stamp cannot be saved, no e-mail is sent, so a reminder is never delivered
            // without being recorded.
            return;
        }

        try {
            EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new ApprovalReminderDescriptor(aVote, aVote.client().preference()), aVote.client().preference());
            EmailUtils.logEmailResults(emailResults);
        } catch (Exception e) {
            _logger.error("Error while attempting to send approval reminder email: " + e);
        }
        
    }
}
