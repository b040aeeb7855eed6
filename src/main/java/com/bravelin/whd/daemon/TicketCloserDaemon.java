/*
 * Closes tickets that have sat in a subscriber's resolved status for longer than that subscriber's
 * auto-close interval, measured in work time. run takes the shared lock, validates the database
 * and refreshes the shared editing context, then sync walks the active preferences and their
 * resolved tickets. Each expired ticket is closed with a history entry and its child tickets are
 * closed too. Tickets are saved one at a time, and the ticket and child emails are sent only after
 * a successful save.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Date;
import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The Ticket Closer Daemon. It transitions a ticket from a resolved state to a closed state after
 * a designated amount of time and sends the resulting emails.
 */
public class TicketCloserDaemon extends TimerTask {

    /**
     * The local logger.
     */
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.ticketcloser");

    /**
     * Instance of the EditingContext
     */
    private EOEditingContext ec;

    /**
     * a lock to restrict 'thread' access to the sync() method of the daemon.
     */
    private Object _lock;

    /**
     * Constructor.
     *
     * @param lock  the lock on which the daemon will be active.
     */
    public TicketCloserDaemon(Object lock) {
        _lock = lock;
    }

    public void run(){
        // Holding the shared lock keeps this run from overlapping any other task synchronized on
        // the same object.
        synchronized (_lock) {
            try {
                ec = null;
                _logger.info("Running ticket closer daemon...");
                // Must precede the context fetch, as a connection change may rebuild the context.
                if (! DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.warn("Invalid database connection...");
                } else {
                    ec = DaemonDBManager.mgr.defaultEditingContext();
                    ec.lock();
                    ec.invalidateAllObjects();
                    this.sync();
                }
            } catch (Throwable t) {
                // Throwable is caught so the failure does not escape run and stop the timer
                // thread.
                _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
            } finally {
                try {
                    if (ec != null) {
                        ec.unlock();
                    }
                } catch(Throwable t) {
                    _logger.error("ERROR while unlocking editing context: " + t.toString(), t);
                }
            }

        }
        return;
    }

    /**
     * Relies on run having assigned and locked the ec field before this is called.
     */
    public void sync(){

        //fetch the preferences of active subscribers
        NSArray preferences = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Preference", "ActiveSubscribers", null);
        Preference aPreference;
        // step through the preferences updating each one
        for (Enumeration objectEnum = preferences.objectEnumerator(); objectEnum.hasMoreElements();) {
            aPreference = (Preference)objectEnum.nextElement();
             // check to see if auto close is enabled for this preference
            MDSTimePeriod autoCloseIntervalPeriod = aPreference.autoCloseIntervalPeriod();
            // A never interval turns auto-close off for that subscriber only; the loop moves on.
            if(autoCloseIntervalPeriod.isNever() ){
                _logger.debug("Auto closing is disabled for '" + aPreference.licenseName() + "'.");
            }else{
                // Each preference is isolated, so an error is logged and the other subscribers are
                // still processed; tickets saved before the error stay closed.
                try {
                    // the time for the ticket to be auto-closed
                    long minutesUntilClose;
                    long minutesAsResolved;

                    // get a list of resolved tickets for the preference
                    _logger.info("Closing resolved tickets for '" + aPreference.licenseName() + "' that have expired...");
                    NSMutableDictionary bindings = new NSMutableDictionary();
                    // Binds the status object itself; the ResolvedTickets fetch specification
                    // chooses the tickets in that status.
                    bindings.setObjectForKey(aPreference.statusTypeResolved(), "statusTypeResolved");
                    NSArray resolvedTickets = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "ResolvedTickets", bindings);
                    JobTicket aTicket;
                    for (Enumeration ticketEnum = resolvedTickets.objectEnumerator(); ticketEnum.hasMoreElements();) {
                        aTicket = (JobTicket)ticketEnum.nextElement();

                        // get the time for this ticket to be auto-closed in minutes (fetch the lastStatusUpdateTime)
                        minutesUntilClose = aPreference.autoCloseIntervalPeriod().minutesFromCalendarDate(aTicket.techBusinessZone().newWorkCalendarForTimestamp(aTicket.lastStatusUpdateTime()));

                        // get the # of minutes that's elapsed for this ticket since it's status was changed to 'Resolved'
                        minutesAsResolved = aTicket.techBusinessZone().newWorkCalendarForTimestamp(aTicket.lastStatusUpdateTime()).minutesOfWorkTimeUntilDate(new Date());
                        _logger.debug("Ticket " + aTicket.jobTicketId() + ": minutesUntilClose = " + minutesUntilClose + ", minutesAsResolved = " + minutesAsResolved);

                        // if the minutes since update is greater than the # minutes until close then close the ticket
                        if (minutesAsResolved >= minutesUntilClose) {
                            aTicket.setStatustype(aPreference.statusTypeClosed());
                            // Sets the close date and survey eligibility in memory; nothing
                            // reaches the database until the save below.
                            aTicket.setCloseDateAndSurveyEligibility();

                            _logger.debug("Closing ticket " + aTicket.jobTicketId() + "...");
                            aTicket.createHistoryEntry(ec, "Status changed automatically from " + aPreference.statusTypeResolved().statusTypeName() + " to " + aPreference.statusTypeClosed().statusTypeName(), null);
                            
                            // Child tickets are closed now and kept, so their emails can be sent
                            // after the save succeeds.
                            NSArray closedChildTickets = aTicket.closeChildTicketsAndAddHistoryEntries(null);

                            // save changes
                            boolean successfulSave = false;
                            // Saved per ticket, so one failure affects only this ticket; revert
                            // undoes its status change, history and child closures, so it stays
                            // resolved, is tried again next run, and sends no email.
                            try {
                                ec.saveChanges();
                                successfulSave = true;
                            } catch(Exception e) {
                                _logger.error("Error occurred while saving change from resolved to closed ticket status: " + e, e);
                                // Revert if error occurred during save
                                ec.revert();
                            }

                            // actual sending of the mail
                            if (successfulSave) {
                                // if the preference overrides auto close mail settings, apply them to the ticket
                                if(new Integer(1).equals(aPreference.autoCloseMailOverride())){
                                    aTicket.setSendTechEmail(aPreference.autoCloseTechEmail());
                                    aTicket.setSendClientEmail(aPreference.autoCloseClientEmail());
                                    aTicket.setSendCarbonCopy(aPreference.autoCloseCcEmail());
                                }
                                // Results for the ticket and for each closed child are logged but
                                // not checked, so send failures do not change the closed status.
                                EmailResults emailResults = aTicket.sendEmail(null);
                                EmailUtils.logEmailResults(emailResults);

                                // send email for child tickets
                                if(!MDSUtils.isEmptyOrNullArray(closedChildTickets)){
                                    for (Enumeration childEnum = closedChildTickets.objectEnumerator(); childEnum.hasMoreElements();) {
                                        EmailUtils.logEmailResults(((JobTicket)childEnum.nextElement()).sendEmail(null));
                                    }

                                }
                            }
                        }
                    }
                } catch(Throwable t) {
                    _logger.error("An error occurred while closing resolved tickets for '" + aPreference.licenseName() + "': " + t, t);
                }

            }
        }

        return;
    }

}
