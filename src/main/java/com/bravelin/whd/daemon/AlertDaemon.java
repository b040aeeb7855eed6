package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Condition;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.AlertEmailMessageDescriptor;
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

/**
 * Daemon for checking and executing alerts for approaching or past due tickets.
 */
public class AlertDaemon extends TimerTask {

	/** logging support */
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.alert");
	
	/** master editing context */
	private EOEditingContext _ec;

	/** synchronized lock */
	private Object _lock;

	public AlertDaemon(Object lock) {
		super();
		_lock = lock;
	}

	/**
	 * Main run routine.
	 */
	public void run() {

		_logger.info("Alert Daemon running...");
		// Runs are serialized with every other holder of the shared lock.
		synchronized (_lock) {
			_logger.info("Lock has been acquired");
			
			try {
				_ec = null;
				
				// initialize database objects
				if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
					_logger.error("Invalid database connection...");
					return;
				}

				// get our main editing context
				_ec = DaemonDBManager.mgr.defaultEditingContext();
				_ec.lock();
		
				// Drops cached object state so tickets and reminder dates are read fresh rather
				// than carried over from an earlier run.
				_ec.invalidateAllObjects();
				
				// begin sending alerts
				sendAlerts();

			} catch (Throwable t) {
				_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
			} finally {
				// The unlock runs even when sending fails, so the context is not left locked.
				try {
					if (_ec != null) {
						_ec.unlock();
					}
				} catch (Throwable t) {
					_logger.error("ERROR while unlocking editing context: " + t.toString(), t);						
				}
			}
		}

	}

	/**
	 * Main control method for sending alerts.
	 */
	public synchronized void sendAlerts() {
		_logger.info("Checking for due alerts...");
		NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "Subscriber", "ActiveSubscribers", null);
		if (subscribersArray != null) {
			
	        for (Enumeration subscribersEnumerator = subscribersArray.objectEnumerator(); subscribersEnumerator.hasMoreElements();) {
	        	Subscriber aSubscriber = (Subscriber)subscribersEnumerator.nextElement();
	        	// A failure for one subscriber is logged, and the remaining subscribers are still
	        	// checked.
	        	try {
	        		sendTicketAlertsForPreference(aSubscriber.preference());
	        	} catch (Throwable t) {
	        		_logger.error("An error occurred while checking for due alerts for " + aSubscriber.preference().licenseName() + ": " + t, t);
	        	}
	        }
		}
	}

	/**
	 * Sends ticket alerts for a particular preference.
	 */
	private void sendTicketAlertsForPreference (Preference aPreference) {
		for (Enumeration ticketsEnum = _getAlertableTicketsForPreference(aPreference).objectEnumerator(); ticketsEnum.hasMoreElements();) {
			JobTicket aJobTicket = (JobTicket)ticketsEnum.nextElement();

			// get the current condition of ticket
			Condition curCondition = Condition.conditionOfTicketAtTime(aJobTicket, new NSTimestamp());
			
			// only tickets that currently have a condition get alerts
			if (curCondition != null) {
				WorkCalendar cal = aJobTicket.techBusinessZone().newWorkCalendar();
				
				// get the condition of the ticket at its last alert date. This should be the previous condition of the ticket
				Condition prevCondition = Condition.conditionOfTicketAtTime(aJobTicket, aJobTicket.lastReminderDate());

				// if the current condition is more
				// critical than the previous states we will
				// send a message right away.... else we must
				// check the reminder interval
				if (curCondition.isMoreCriticalThanCondition(prevCondition)) {					
					// An escalation alerts immediately, whatever the reminder interval.
					_updateReminderDateAndSendEmail(_ec, aJobTicket, curCondition, false);
				} else {
					MDSTimePeriod intervalPeriod = aJobTicket.prioritytype().reminderIntervalPeriod();
					if (intervalPeriod != null && !intervalPeriod.isNever()) {
						
						// calculate next reminder date based on alert reminder interval.... if it is now or in the past, send the alert
						cal.setTime(aJobTicket.lastReminderDate());
						NSTimestamp nextReminderTime = intervalPeriod.timeFromCalendarDate(cal);
						if (!new NSTimestamp().before(nextReminderTime)) {
							_updateReminderDateAndSendEmail(_ec, aJobTicket, curCondition, true);
						}						
					}
				}
			}
			
			// save changes
			_ec.saveChanges();
		}
	}

	/**
	 * Updates the last reminder date for ticket and, if saved, sends the alert.
	 */
	private void _updateReminderDateAndSendEmail(EOEditingContext ec, JobTicket aTicket, Condition curCondition, boolean isRepeat) {
		if (!isRepeat) {
			_logger.debug("  Current condition of ticket " + aTicket.jobTicketId() + " is more critical than before. Sending alert.");
		}
		// The reminder date is saved before the email goes out. If the save fails, nothing is sent
		// and the ticket is checked again on the next run. A failed send is not retried until the
		// condition worsens or the interval passes again.
		aTicket.setLastReminderDate(new NSTimestamp());
		boolean successfulSave = false;
		try {
			ec.saveChanges();
			successfulSave = true;
		} catch (Exception e) {
			// discard the unsaved changes
			_logger.error("Error occurred while updating last reminder date for ticket " + aTicket.jobTicketId() + ": " + e, e);
			// Drops the failed change so the per-ticket save below does not attempt it again.
			ec.revert();
		}
		if (successfulSave) {
			_sendAlertsForTicketCondition(aTicket, curCondition, isRepeat);
		}
	}
	
	/**
	 * Retrieves the tickets needing (potential) alerts for a particular preference.
	 */
	private NSArray _getAlertableTicketsForPreference (Preference preference) {
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(preference.subscriberId(), "subscriberId");
		// Bindings for the alertableJobs fetch: the subscriber plus its closed and cancelled
		// status type ids.
		bindings.setObjectForKey(preference.statusTypeClosed().statusTypeId(), "closedStatusTypeId");
		bindings.setObjectForKey(preference.statusTypeCancelled().statusTypeId(), "cancelledStatusTypeId");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "JobTicket", "alertableJobs", bindings);
	}

	/**
	 * Sends alerts for a ticket condition.
	 */
	private void _sendAlertsForTicketCondition(JobTicket aJobTicket, Condition aCondition, boolean isRepeat) {
		try {
			EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new AlertEmailMessageDescriptor(aJobTicket, isRepeat), aJobTicket.preference());						
			EmailUtils.logEmailResults(emailResults);
		} catch (Exception e) {
			_logger.error("Error while attempting to send alert email: " + e, e);
		}
	}
	
}
