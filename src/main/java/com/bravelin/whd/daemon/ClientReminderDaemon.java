/*
 * Sends reminder emails to clients whose open tickets have gone unreminded for longer than their
 * priority type's client-reminder interval. A timer calls run(), which holds the shared lock,
 * checks the database through DaemonDBManager, and locks and refreshes the shared editing context.
 * It then walks the active subscribers and their remindable tickets, and for each due ticket it
 * saves a new reminder date before emailing. Every helper uses the _ec field, so the helpers only
 * work after run has assigned and locked it.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.ClientReminderDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ClientReminderDaemon extends TimerTask {

    /**
     * The local logger.
     */
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.alert");

    /**
     * Assigned from DaemonDBManager on each run; it is the manager's single shared context, so it
     * must stay locked while any helper uses it.
     */
    private EOEditingContext _ec;
    /**
     * Held for the whole run, so runs of any tasks built with the same object never overlap.
     */
    private Object _lock;

    /**
     * Constructor.
     *
     * @param lock  the lock on which the daemon will be active.
     */
    public ClientReminderDaemon(Object lock) {
        _lock = lock;
    }

    public void run() {
        _logger.info("Client Reminder Daemon running...");
        synchronized(_lock) {
            _logger.info("Lock has been acquired");
            try {
                _ec = null;
                // Must come first: the manager may reload models and build a new editing context
                // when the saved connection changes, so the context is fetched only afterwards.
                if (! DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.error("Invalid database connection...");
                } else {
                    _ec = DaemonDBManager.mgr.defaultEditingContext();
                    // Invalidating discards cached snapshots, so this pass sees rows changed
                    // elsewhere since the previous run instead of stale values.
                    _ec.lock();
                    _ec.invalidateAllObjects();
    
                    sendReminders();
                }
            } catch (Throwable t) {
                // Catching Throwable keeps the exception from escaping run; an uncaught exception
                // in a java.util.Timer task would stop that timer's thread and cancel every task
                // scheduled on it.
                _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
            } finally {
                try {
                    if (_ec != null) {
                        // Released in finally, so failures in the subscriber or ticket loops do
                        // not leave the shared context locked.
                        _ec.unlock();
                    }
                } catch(Throwable t) {
                    _logger.error("ERROR while unlocking editing context: " + t.toString(), t);
                }
            }

        }
     
    }
    
    /**
     * Checks each active subscriber for tickets needing client reminders and sends them.
     */
    public synchronized void sendReminders() {
        _logger.info("Checking for clients needing reminders...");
        
        NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "Subscriber", "ActiveSubscribers", null);
        
        if(subscribersArray != null) {
            Subscriber aSubscriber;
            // check each subscriber
            for (Enumeration subscribersEnumerator = subscribersArray.objectEnumerator(); subscribersEnumerator.hasMoreElements();) {
                aSubscriber = (Subscriber)subscribersEnumerator.nextElement();
                // Each subscriber is isolated, so one bad preference or ticket stops only that
                // subscriber's remaining tickets, not the other subscribers.
                try {
                    sendRemindersForPreference(aSubscriber.preference());
                } catch(Throwable t) {
                    _logger.error("An error occurred while checking for client reminders for " + aSubscriber.preference().licenseName() + ": " + t, t);
                }
            }
        }

        return;
    }
    
    /**
     * Checks for tickets that need client reminders, sending email if found.
     *
     * @param aPreference
     */
    private void sendRemindersForPreference(Preference aPreference) {
        // Captured once, so every ticket in this pass is judged against the same instant.
        NSTimestamp currentTime = new NSTimestamp();
        
        // build an array of tickets that are not closed and cancelled
        NSArray ticketsToCheck = this._getRemindableTicketsForPreference(aPreference);

        // step through the remaining tickets, check their last reminder/report date and send a reminder as necessary
        Enumeration ticketsEnum = ticketsToCheck.objectEnumerator();
        while (ticketsEnum.hasMoreElements()) {
            JobTicket aJobTicket = (JobTicket)ticketsEnum.nextElement();
            // get the reminder interval
            MDSTimePeriod reminderInterval = aJobTicket.prioritytype().clientReminderIntervalPeriod();
            // Skipped tickets are neither changed nor saved, so they are checked again on every
            // run.
            if ((reminderInterval == null) || (reminderInterval.isNever())) {
                _logger.debug("  Skipping reminder for ticket " + aJobTicket.jobTicketId() + " (priority type '" + aJobTicket.prioritytype().priorityTypeName() + "' has client reminders disabled).");
            } else {
                NSTimestamp lastClientReminderDate = aJobTicket.lastClientReminderDate();
                // A ticket that was never reminded counts from its report date, so the first
                // reminder falls one interval after it was reported.
                if (lastClientReminderDate == null) {
                    lastClientReminderDate = aJobTicket.reportDate();
                }

                // get the next reminder date
                NSTimestamp reminderTime = reminderInterval.timeFromCalendarDate(aJobTicket.techBusinessZone().newWorkCalendarForTimestamp(lastClientReminderDate));
                _logger.debug("  Ticket " + aJobTicket.jobTicketId() + ": Current date: " + new NSTimestamp() + " Last reminder date: " + lastClientReminderDate + " Next reminder date: " + reminderTime);

                // if the current time is not before the reminder date, the ticket needs a reminder sent
                if (!currentTime.before(reminderTime)) {
                    // A deleted client keeps its old reminder date, so the ticket is logged as
                    // skipped again on each later pass.
                    if (aJobTicket.clientReporter().isDeleted()) {
                        _logger.info("  Skipping reminder for ticket " + aJobTicket.jobTicketId() + " (" + aJobTicket.clientReporter().fullName() + "): client is deleted.");
                    } else {
                        this._updateReminderDateAndSendEmail(_ec, aJobTicket);
                    }
                } else {
                    _logger.debug("Ticket " + aJobTicket.jobTicketId() + " (" + aJobTicket.clientReporter().fullName() + ") does not need a reminder. Last reminder sent " + aJobTicket.lastReminderDate());
                }
                // Saves after every reminder-enabled ticket; this call is not caught here, so a
                // failure ends this subscriber's loop and is logged by sendReminders.
                _ec.saveChanges();
            }
        }

        return;
    }

    /**
     * Update the supplied ticket with a last reminder date and send the email.
     *
     * @param ec Must be locked before calling.
     * @param aTicket The ticket to update and email.
     */
    private void _updateReminderDateAndSendEmail(EOEditingContext ec, JobTicket aTicket) {
        _logger.info("  Sending reminder for ticket " + aTicket.jobTicketId() + " to client " + aTicket.clientReporter().fullName() + "...");
        // The date is set before saving, and the email is sent only after the save succeeds; on
        // failure, revert restores the old date, so the ticket stays due and no mail goes out.
        aTicket.setLastClientReminderDate(new NSTimestamp());
        // Save changes
        boolean successfulSave = false;
        try {
            ec.saveChanges();
            successfulSave = true;
        } catch (Exception e) {
            _logger.error("Error occurred while updating last client-reminder date for ticket " + aTicket.jobTicketId() + ": " + e, e);
            // Revert if error occurred during save
            ec.revert();
        }

        if (successfulSave)
            this._sendClientReminderEmailForTicket(aTicket);

        return;
    }

    /**
     * Return an array of tickets that meets the criteria for:
     *  * Belongs to the preference
     *  * Not closed or cancelled
     *
     * @param aPreference the preference to check for.
     * @return an array of remindable tickets.
     */
    private NSArray _getRemindableTicketsForPreference(Preference aPreference) {
        // Keys must match the variables of the clientRemindableJobs fetch specification; the
        // closed and cancelled status ids let that fetch leave those tickets out.
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(aPreference.subscriberId(), "subscriberId");
        bindings.setObjectForKey(aPreference.statusTypeClosed().statusTypeId(), "closedStatusTypeId");
        bindings.setObjectForKey(aPreference.statusTypeCancelled().statusTypeId(), "cancelledStatusTypeId");

        NSArray tickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "JobTicket", "clientRemindableJobs", bindings);

        return tickets;
    }

    /**
     * Sends a client reminder email for the supplied ticket.
     *
     * @param aJobTicket the ticket.
     */
    private void _sendClientReminderEmailForTicket(JobTicket aJobTicket) {
        try {
            ClientReminderDescriptor emailDescriptor = new ClientReminderDescriptor(aJobTicket);
            EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(emailDescriptor, aJobTicket.preference());
            // Send errors are only logged; the new reminder date is already saved, so a failed
            // email is not retried until the next interval passes.
            EmailUtils.logEmailResults(emailResults);
        } catch (Exception e) {
            _logger.error("Error while attempting to send alert email: " + e, e);
        }
        
        return;
    }

}
