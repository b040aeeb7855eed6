/*
 * Manages one ticket edit from start to finish. It takes a snapshot of the ticket's earlier
 * values, checks the edit against them, applies the bookkeeping that must happen before a save,
 * saves the ticket, sends notifications and can also soft-delete the ticket. The shared state is
 * _prevValuesDict. updatePrevValuesDict fills it. performPreSaveTicketUpdating reads it to find
 * disallowed changes and to build history. saveChanges reads it to pick the reassignment or
 * escalation e-mail and then takes a fresh snapshot. Several paths read the snapshot with no null
 * check, so updatePrevValuesDict must run before performPreSaveTicketUpdating, saveChanges or
 * deleteTicket.
 */
package com.bravelin.util;

import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketPermission;
import com.bravelin.whd.util.DeleteToTechOnlyEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailRecipientSettings;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.EscalationEmailMessageDescriptor;
import com.bravelin.whd.util.ReassignedEmailMessageDescriptor;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketModificationHandler
{
	protected static Logger _logger = LoggerUtils.getLogger(TicketModificationHandler.class);
	private EOEditingContext _ec;
	private JobTicket _aJobTicket;
	private Tech _currentTech;
	private TicketApprovalHandler _ticketApprovalHandler;
	/**
	 * Snapshot of the ticket's values from the last updatePrevValuesDict call, keyed by the *_KEY
	 * constants below. It is null until that method first runs.
	 */
	private NSMutableDictionary _prevValuesDict;

	/**
	 * Keys into _prevValuesDict. Optional values are stored only when non-null, so a missing key
	 * reads back as null.
	 */
	public static final String SCHEDULED_WORK_TIME_KEY = "scheduledWorkTime";
	public static final String STATUS_KEY = "status";
	public static final String PRIORITY_KEY = "priority";
	public static final String DUE_DATE_KEY = "dueDate";
	public static final String TECH_KEY = "tech";
	public static final String TECH_GROUP_KEY = "techGroup";
	public static final String RESPONSIBLE_PARTY_KEY = "responsibleParty";
	public static final String CUSTOM_FIELDS_KEY = "customFields";
	public static final String TECH_GROUP_LEVEL_KEY = "techGroupLevel";
	public static final String PROBLEM_TYPE_KEY = "problemType";

	/**
	 * Passed to EmailUtils.recipientNamesToHtmlString when the dialog lists who was e-mailed.
	 */
	private static final boolean _PERSONAL_NAME_ONLY = true;

	/**
	 * Builds the approval handler on the same editing context, ticket and tech. It does not take
	 * the snapshot, so callers must still call updatePrevValuesDict.
	 */
	public TicketModificationHandler(EOEditingContext ec, JobTicket aJobTicket, Tech currentTech)
	{
		_ec = ec;
		_aJobTicket = aJobTicket;
		_currentTech = currentTech;
		_ticketApprovalHandler = new TicketApprovalHandler(_ec, _aJobTicket, _currentTech);
	}

	/**
	 * Base class for the ticket exceptions. Its message is meant for display in the caller's
	 * DialogMessage.
	 */
	public static class TicketModificationException extends Exception
	{
		public TicketModificationException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	/**
	 * Remembers the ticket's current values so later changes can be detected.
	 */
	public void updatePrevValuesDict()
	{
		// Builds a new dictionary on every call rather than updating the old one. A value that has
		// since become null then drops out instead of staying stale.
		_prevValuesDict = new NSMutableDictionary();

		_prevValuesDict.setObjectForKey(_aJobTicket.statustype(), STATUS_KEY);
		// Stores the priority name string, not the priority object, so comparisons against this
		// key are by name.
		_prevValuesDict.setObjectForKey(_aJobTicket.prioritytype().priorityTypeName(), PRIORITY_KEY);
		_prevValuesDict.setObjectForKey(_aJobTicket.dueDate(), DUE_DATE_KEY);
		_prevValuesDict.setObjectForKey(_aJobTicket.scheduledWorkTimeStr(), SCHEDULED_WORK_TIME_KEY);
		// The guarded puts skip null values, because NSDictionary does not accept null objects.
		if (_aJobTicket.problemtype() != null)
		{
			_prevValuesDict.setObjectForKey(_aJobTicket.problemtype(), PROBLEM_TYPE_KEY);
		}
		
		if (_aJobTicket.clientTech() != null)
		{
			_prevValuesDict.setObjectForKey(_aJobTicket.clientTech(), TECH_KEY);
		}
		if (_aJobTicket.problemtype() != null && _aJobTicket.problemtype().techgroup() != null)
		{
			_prevValuesDict.setObjectForKey(_aJobTicket.problemtype().techgroup(), TECH_GROUP_KEY);
		}
		if (_aJobTicket.techGroupLevel() != null)
		{
			_prevValuesDict.setObjectForKey(_aJobTicket.techGroupLevel(), TECH_GROUP_LEVEL_KEY);
		}
		// saveChanges compares this value with equals() to decide whether to send a reassignment
		// or escalation e-mail.
		_prevValuesDict.setObjectForKey(_aJobTicket.responsibleParty(), RESPONSIBLE_PARTY_KEY);

		// Custom Field handling
		_prevValuesDict.setObjectForKey(CustomFieldUtils.customFieldValueStringDictKeyedByDefId(_aJobTicket.customFieldHandler()), CUSTOM_FIELDS_KEY);
	}

	/**
	 * Exception thrown when the current tech makes a change to a ticket
	 * that they are not permitted to make. */
	public static class IllegalTicketChangeException extends TicketModificationException
	{
		public IllegalTicketChangeException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	/**
	 * Runs the pre-save steps in a fixed order: new-ticket setup, permission checks, history,
	 * closing child tickets, close date, time/cost, lead-tech assignment, notification dates,
	 * updated flag and approval. It returns the child tickets closed here, or null for a new
	 * ticket. That list is meant to go into saveChanges. A disallowed change throws before any
	 * history entry is made.
	 */
	public NSArray performPreSaveTicketUpdating(TechNote initialTechNote, DialogMessage dialogMessageObject, boolean isInitialCreationOfTicket) throws IllegalTicketChangeException
	{
		_logger.debug("TicketModificationHandler.performPreSaveTicketUpdating( initialTechNote = " 
			+ (initialTechNote == null ? "null" : "\"" + initialTechNote.noteText() + "\"") 
			+ ", isInitialCreationOfTicket = " + isInitialCreationOfTicket);
		NSArray closedChildTickets = null;
		// The history creator compares the snapshot with the ticket's current values. It formats
		// dates with the ticket's business-zone formatter.
		TicketHistoryCreator historyCreator = new TicketHistoryCreator(
			_ec, _prevValuesDict, _aJobTicket,
			_aJobTicket.techBusinessZone().dateTimeFormatter(),
			_currentTech);
			
		if (_aJobTicket.isNew())
		{
			_performNewTicketUpdating(initialTechNote);
		}

		// A separate check instead of an else. The permission checks, history and child closing
		// apply only to tickets that already exist.
		if (!_aJobTicket.isNew())
		{
			if (_techPerformedIllegalStatusChange())
			{
				throw new IllegalTicketChangeException("You can only change the status of tickets that belong to you.");
			}

			if (_techPerformedIllegalTicketReassignment())
			{
				// Puts the previous tech back before throwing, so the in-memory ticket does not
				// keep the disallowed assignment. The status check above throws without reverting
				// anything.
				_aJobTicket.setClientTech((Tech)_prevValuesDict.objectForKey(TECH_KEY));
				throw new IllegalTicketChangeException("You may only re-assign tickets to yourself.");
			}

			historyCreator.createHistoryEntries();

			// The returned tickets are e-mailed by saveChanges after the save succeeds.
			closedChildTickets = _aJobTicket.closeChildTicketsAndAddHistoryEntries(_currentTech);
		}

		_setCloseDateValue();
		
		_aJobTicket.updateJobTimeValue();
		_aJobTicket.setLastUpdated(new NSTimestamp());
		_aJobTicket.updateJobCost();
		
		// Runs before makeAssignmentHistoryEntry, so a lead-tech assignment made here is already
		// on the ticket when the assignment history is recorded.
		_assignTicketToLeadTechIfNecessary(dialogMessageObject);

		if (!isInitialCreationOfTicket) {
			historyCreator.makeAssignmentHistoryEntry();		
		}

		_resetStatusNotificationDatesIfDueDateChanged();

		// isReassigned keeps the updated flag for exactly one save, because it is cleared right
		// after in every case.
		if (!_aJobTicket.isReassigned)
		{
			_aJobTicket.resetUpdatedFlag();
		}
		_aJobTicket.isReassigned = false;
		
		// There might be no current tech when executing this method.  If there IS a tech,
		// and it is the same as the client tech already set on the ticket, we don't want to setUpdatedFlag.
		if (isInitialCreationOfTicket && (_currentTech == null || (_currentTech != null && ! MDSUtils.eoEqualsEo(_currentTech, _aJobTicket.clientTech())))) 
		{
			_logger.debug("This is a new ticket for someone other than the current tech (" + (_currentTech == null ? "null" : _currentTech.fullName()) + ").  Setting the updated flag...");
			_aJobTicket.setUpdatedFlag(new Integer(1));
		}
                
		_ticketApprovalHandler.checkForExistingApprovalAndCreateIfNecessary();
		
		return closedChildTickets;
	}

	/* BEGIN METHODS PERTAINING TO saving changes to db */

	public void saveChanges(DialogMessage dialogMessageObject, boolean sendEmail, boolean isInitialCreationOfTicket, NSArray closedChildTickets)
	{
		// Same as the full overload but with no recipient override.
		saveChanges(dialogMessageObject, sendEmail, isInitialCreationOfTicket, closedChildTickets, false, null);
	}
	
	/**
	 * Saves, reports success, sends the ticket e-mail and any reassignment/escalation e-mail,
	 * e-mails closed children, then clears escalation and re-snapshots. Any exception is caught
	 * and shown as an error in the dialog, so callers never see it thrown. Steps after the failing
	 * one are skipped, including the re-snapshot.
	 */
	public void saveChanges(DialogMessage dialogMessageObject, boolean sendEmail, boolean isInitialCreationOfTicket, NSArray closedChildTickets, boolean overrideRecipients, EmailRecipientSettings emailRecipientsOverride)
	{
		try
		{
			_logger.debug("TicketModificationHandler.saveChanges(): Saving changes to ec: " + _ec + "...");
		
			MDSDatabaseUtils.saveChangesToDatabase(_ec);
			// Invalidates the saved ticket so its values are read back from the database on next
			// access.
			MDSDatabaseUtils.invalidateObject(_aJobTicket);
			
			dialogMessageObject.appendMessage("Ticket " + _aJobTicket.jobTicketId() + " was saved successfully.", 1, false);

			if (sendEmail) {
				EmailResults emailResults = _aJobTicket.sendEmail(_currentTech, overrideRecipients, emailRecipientsOverride);
				emailResults.addResultsToDialogMessage(dialogMessageObject);
			}
			
			if (!isInitialCreationOfTicket)
			{
				// Send E-Mail notifications for Re-assignment and Escalation
				JobTicket.ResponsibleParty oldResponsibleParty = (JobTicket.ResponsibleParty)_prevValuesDict.objectForKey(RESPONSIBLE_PARTY_KEY);
				JobTicket.ResponsibleParty newResponsibleParty = _aJobTicket.responsibleParty();

				// Both branches need the responsible party to have changed. isEscalated picks the
				// reassignment or escalation descriptor. The snapshot must hold a non-null
				// responsible party for the equals call.
				if (!oldResponsibleParty.equals(newResponsibleParty) && !_aJobTicket.isEscalated())
				{
					ReassignedEmailMessageDescriptor descriptor = new ReassignedEmailMessageDescriptor(_aJobTicket, _currentTech, oldResponsibleParty, newResponsibleParty);
					EmailResults emailResults2 = EmailMessageController.sendMessagesForDescriptor(descriptor, _aJobTicket.preference());
					NSArray recipients = emailResults2.toRecipients();
					// The dialog mentions the e-mail only when at least one recipient was reached.
					if (! MDSUtils.isEmptyOrNullArray(recipients))
					{
						dialogMessageObject.appendMessage("An E-Mail was sent to " + EmailUtils.recipientNamesToHtmlString(recipients, _PERSONAL_NAME_ONLY) + " to notify of ticket reassignment.", 1, false); 
					}
				}
				else if (!oldResponsibleParty.equals(newResponsibleParty) && _aJobTicket.isEscalated())
				{
					EscalationEmailMessageDescriptor descriptor = new EscalationEmailMessageDescriptor(_aJobTicket, oldResponsibleParty, newResponsibleParty);
					EmailResults emailResults2 = EmailMessageController.sendMessagesForDescriptor(descriptor, _aJobTicket.preference());
					NSArray recipients = emailResults2.toRecipients();
					if (! MDSUtils.isEmptyOrNullArray(recipients))
					{
						dialogMessageObject.appendMessage("An E-Mail was sent to " + EmailUtils.recipientNamesToHtmlString(recipients, _PERSONAL_NAME_ONLY) + " to notify of ticket escalation.", 1, false);
					}
				}
			}

			if (! MDSUtils.isEmptyOrNullArray(closedChildTickets))
			{
				Enumeration ticketsEnum = closedChildTickets.objectEnumerator();
				while (ticketsEnum.hasMoreElements())
				{
					// Each closed child sends its own e-mail, and its results are added to the
					// dialog under that child's id.
					JobTicket aChildTicket = (JobTicket)ticketsEnum.nextElement();
					dialogMessageObject.appendMessage("Closed child ticket " + aChildTicket.jobTicketId() + ":", 1, false);
					EmailResults emailResults = aChildTicket.sendEmail(_currentTech);
					emailResults.addResultsToDialogMessage(dialogMessageObject);
				}
			}
			
			// Clears the escalation flag after the e-mails, so a later save without a new
			// escalation sends a reassignment e-mail instead.
			_aJobTicket.setIsEscalated(false); // Reset is escalated
			// Re-snapshots, so the next edit in the same session is compared against what was just
			// saved.
			updatePrevValuesDict();
		}
		catch(Exception ex)
		{
			_logger.error("ERROR while saving ticket: " + ex, ex);
			dialogMessageObject.displayErrorMessage("There was a problem saving ticket " + ((_aJobTicket == null) ? "null" : "" + _aJobTicket.jobTicketId()) + ": " + MDSUtils.escapeHTML(ex.toString()));
		}
	}
	/* END METHODS PERTAINING TO saving changes to db */

	/************************* BEGIN CODE RELATED TO DELETING THE TICKET *************************/
	public static class NoTechTicketDeleteException extends TicketModificationException
	{
		public NoTechTicketDeleteException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	/**
	 * Soft-deletes the ticket by setting deleted to 1. It also unlinks child tickets, marks any
	 * survey response deleted, records a delete history entry, saves and may e-mail the owning
	 * tech. Any failure, including the permission failure, is caught here and shown as a level-3
	 * dialog message.
	 */
	public void deleteTicket(DialogMessage dialogMessageObject) throws NoTechTicketDeleteException
	{
		try
		{
			// TEST FOR NOT HAVING TICKET DELETE PERMISSION
			if (!Integer.valueOf(1).equals(_currentTech.allowTechTicketDelete()))
			{
				// Only an allowTechTicketDelete value of exactly 1 grants deletion. Null or any
				// other number refuses it.
				throw new NoTechTicketDeleteException("Sorry, you do not have permission to delete tickets.");
			}

			_aJobTicket.setDeleted(Integer.valueOf(1));
			if (_aJobTicket.childTickets() != null)
			{
				for (Enumeration enumerator = new NSArray(_aJobTicket.childTickets()).objectEnumerator(); enumerator.hasMoreElements();)
				{
					JobTicket aChildTicket = (JobTicket)enumerator.nextElement();
					// Removes each child from the relationship and clears its parent link, so
					// children survive as stand-alone tickets.
					_aJobTicket.removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
					aChildTicket.setParent(null);
				}
			}
			if (_aJobTicket.surveyResponse() != null)
			{
				_aJobTicket.surveyResponse().setDeleted(Integer.valueOf(1));
			}
			// Create the Delete History Entry using the "ad hoc" instantiation of the TicketHistoryCreator...
			TicketHistoryCreator historyCreator = new TicketHistoryCreator(_ec, _prevValuesDict, _aJobTicket, _aJobTicket.techBusinessZone().dateTimeFormatter(), _currentTech);
			historyCreator.makeDeleteTicketHistoryEntry();

			MDSDatabaseUtils.saveChangesToDatabase(_ec);
			MDSDatabaseUtils.invalidateObject(_aJobTicket);

			dialogMessageObject.appendMessage("The ticket was deleted successfully.", 1, false);

			// Send E-Mail notification to the Tech that "owned" the ticket if needed...
			if (new Integer(1).equals(_aJobTicket.preference().emailDeleteConfirmation()))
			{
				// Sent only when the ticket's preference emailDeleteConfirmation equals 1.
				EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new DeleteToTechOnlyEmailMessageDescriptor(_aJobTicket, _currentTech), _aJobTicket.preference());
				emailResults.addResultsToDialogMessage(dialogMessageObject);
			}
		}
		catch(Exception ex)
		{
			_logger.error("Problem deleting ticket " + ex);
			dialogMessageObject.appendMessage("There was a problem deleting the ticket: " + MDSUtils.beautifiedMessageForThrowable(ex), 3, false);
		}
	}
	/************************* END CODE RELATED TO DELETING THE TICKET *************************/

	public static class TicketDetailNotProvidedException extends TicketModificationException
	{
		public TicketDetailNotProvidedException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	public static class AssetInfoNotProvidedException extends TicketModificationException
	{
		public AssetInfoNotProvidedException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	public static class ClientInfoNotProvidedException extends TicketModificationException
	{
		public ClientInfoNotProvidedException(String msgForDialogMessageObj)
		{
			super(msgForDialogMessageObj);
		}
	}

	/**
	 * Checks required values in a fixed order and throws on the first one missing. Request type,
	 * sub-type leaf, room, detail and client come before the permission-defined fields. Example: a
	 * ticket with a non-leaf type and no room reports only the sub-type.
	 */
	public void checkForRequiredValues(TicketPermission ticketPermission, NSDictionary translationDict) throws TicketDetailNotProvidedException, AssetInfoNotProvidedException, ClientInfoNotProvidedException
	{
		if (_aJobTicket.problemtype() == null)
		{
			throw new TicketDetailNotProvidedException("You must assign a Request Type.");
		}

		// A type counts as complete only if it is a leaf for this client, tech, location and
		// department. The call passes false as its last argument.
		if (_aJobTicket.problemtype() != null && ! _aJobTicket.problemtype().isLeafForClient(_aJobTicket.clientReporter(), _currentTech, _aJobTicket.location(), _aJobTicket.department(), false)) 
		{
			throw new TicketDetailNotProvidedException("You must choose a Sub-Request Type.");
		}
		
		if (_needsRoom())
		{
			throw new TicketDetailNotProvidedException("You must supply a Room.");

		}
		
		// Only a null question text counts as missing here.
		if (new Integer(1).equals(_aJobTicket.problemtype().descriptionRequired())
			&& _aJobTicket.questionText() == null)
		{
			throw new TicketDetailNotProvidedException("You must include a Request Detail.");
		}

		if (_aJobTicket.clientReporter() == null && _aJobTicket.preference().ticketClientRequired().equals(new Integer(1)))
		{
			throw new ClientInfoNotProvidedException("You must assign a Client.");
		}
		
		try {
			// Maps the permission layer's exception to TicketDetailNotProvidedException and keeps
			// its message, so callers handle one type.
			ticketPermission.validateRequiredFields(_currentTech, _aJobTicket, translationDict);
		} catch (Permission.RequiredAttributeNotProvidedException e) {
			throw new TicketDetailNotProvidedException(e.getMessage());
		}
	}
	
	/**
	 * Grants edit rights if any one of four holds: admin, unassigned ticket, editOthersTickets
	 * equal to 1, or the tech is the assignee. editOthersTickets is unboxed, so it must be
	 * non-null when the first two fail.
	 */
	public static boolean techHasEditPermissions(Tech currentTech, JobTicket aJobTicket)
	{
		return currentTech.isAdmin()
				|| !aJobTicket.isAssigned()
				|| currentTech.editOthersTickets().intValue() == 1 // Do we have edit others' permission?
				|| MDSUtils.eoEqualsEo(aJobTicket.clientTech(), currentTech);
	}
	
	/**
	 * useRooms is treated as on unless it is exactly 0, so null means on. A room is then demanded
	 * only when requireRoom is 1 and the ticket has none.
	 */
	private boolean _needsRoom(){
		Preference preference = _aJobTicket.preference();
		boolean useRooms = !new Integer(0).equals(preference.useRooms());
		if (useRooms) {
			if (new Integer(1).equals(preference.requireRoom()) && _aJobTicket.room() == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All three must hold: not an admin, status differs from the snapshot, and no edit permission.
	 */
	private boolean _techPerformedIllegalStatusChange()
	{
		// If the current tech is an administrator they should be able to set the status to any value - closed or otherwise.
		return !_currentTech.isAdmin()							// The current tech is not an admin
				&& !_aJobTicket.statustype().equals(_prevValuesDict.objectForKey(STATUS_KEY))	// The tickets status has changed
				&& !techHasEditPermissions(_currentTech, _aJobTicket); // The current tech is not assigned to ticket and does not have edit authorization
	}

	/**
	 * A closed status sets the close date only when the status object differs from the snapshot. A
	 * ticket saved again while already closed keeps its original close date. Any non-closed status
	 * always clears the date.
	 */
	private void _setCloseDateValue()
	{
		if (_aJobTicket.statustype().isClosedStatusType())
		{
			if (_aJobTicket.statustype() != _prevValuesDict.objectForKey(STATUS_KEY))
			{
				_aJobTicket.setCloseDateAndSurveyEligibility();
			}
		}
		else if (!_aJobTicket.statustype().isClosedStatusType())
		{
			_aJobTicket.setCloseDate(null);
		}
	}

	/**
	 * Falls back to the problem type's lead tech only when the ticket has no tech and the problem
	 * type has no tech group. Otherwise normal assignment is left alone.
	 */
	private void _assignTicketToLeadTechIfNecessary(DialogMessage dialogMessageObject)
	{
		if (_aJobTicket.problemtype() == null) {
			// Without a problem type there is no lead tech to assign
			return;
		}
		if (_aJobTicket.clientTech() == null && _aJobTicket.problemtype().techgroup() == null)
		{
			Tech leadTech = _aJobTicket.leadTech();
			_aJobTicket.setClientTech(leadTech);
			String assignedToLeadTechMessage =
				"There is no tech group for problem type \"" + _aJobTicket.problemtype().problemTypeName() + "." +
				"\" Assigned the ticket to " + leadTech.fullName() + " (the lead technician for this problem type).<br><br>";
			dialogMessageObject.appendMessage(assignedToLeadTechMessage, 1, false);
		}

	}

	/**
	 * Setup for new tickets only: department, service-time flag, assignment, reminder date, tax
	 * rates and the handling of the initial note.
	 */
	private void _performNewTicketUpdating(TechNote initialTechNote)
	{
		_aJobTicket.setDepartmentFromAssetOrClient();
		
		_setInitialServiceTimeEnabledFlag();
		
		// A ticket created already closed goes to the creator and gets a history entry and a close
		// date. Otherwise an unassigned ticket goes through assignJob.
		if (MDSUtils.eoEqualsEo(_aJobTicket.statustype(), _aJobTicket.preference().statusTypeClosed()))
		{
			// Marked closed when created, automatically assign to the creator
			_aJobTicket.setClientTech(_currentTech);
			_aJobTicket.createHistoryEntry(
				_ec,
				"New ticket status was " + _aJobTicket.statustype().statusTypeName() +
					" at creation. Automatically assigned to creator " + _aJobTicket.clientTech().firstInitialAndLastName(),
				null,
				HistoryEntry.TECH_ASSIGNMENT);
			_aJobTicket.setCloseDateAndSurveyEligibility();
		}
		else if (_aJobTicket.clientTech() == null)
		{
			_aJobTicket.assignJob();
		}

		_aJobTicket.setLastReminderDate(new NSTimestamp());

		_aJobTicket.updateTaxRates();

		if (initialTechNote != null)
		{
			// If the initialTechNote is empty, that is, its note text is empty and its time spent value is 0, just delete it
			if (MDSUtils.isEmptyOrNullString(initialTechNote.noteText()) && (initialTechNote.billingMinutes().intValue() == 0))
			{
				// A note with empty text and 0 billing minutes is deleted from the editing context
				// instead of being saved.
				_ec.deleteObject(initialTechNote);
			}
			else
			{
				initialTechNote.updateNoteCost();

				if (_aJobTicket.firstResponseDate() == null)
				{
					// The first real note sets the first-response date only if none is recorded
					// yet.
					_aJobTicket.setAndLogFirstResponseDate(new NSTimestamp());
				}
				// Flags the ticket as updated when the note's author is not the assigned tech.
				if (!initialTechNote.clientTech().equals(_aJobTicket.clientTech())
					|| _aJobTicket.clientTech() == null)
				{
					_aJobTicket.setUpdatedFlag(new Integer(1));
				}
			}
		}

	}

	/**
	 * Applies only to non-admins without reassign permission. A change of tech group level never
	 * counts as illegal. Otherwise, clearing the tech or moving it to anyone other than the
	 * current tech is illegal. Example: previous tech A and unchanged level. Tech C setting B
	 * gives true. C setting C gives false.
	 */
	private boolean _techPerformedIllegalTicketReassignment()
	{
		if (!_currentTech.isAdmin() && !_allowTechReassign())
		{
			Tech prevTech = (Tech)_prevValuesDict.objectForKey(TECH_KEY);
			TechGroupLevel prevLevel = (TechGroupLevel)_prevValuesDict.objectForKey(TECH_GROUP_LEVEL_KEY);
			TechGroupLevel currentLevel = _aJobTicket.techGroupLevel();
			if (!MDSUtils.eoEqualsEo(prevLevel, currentLevel))
			{
				return false;
			}

			if (
				(_aJobTicket.clientTech() == null && prevTech != null)
					|| (_aJobTicket.clientTech() != null
						&& !_aJobTicket.clientTech().equals(prevTech) 
						&& !MDSUtils.eoEqualsEo(_aJobTicket.clientTech(), _currentTech)
				))
			{
				return true;
			}
		}
		return false;
	}

	// If the due date lies further ahead than a status notification interval,
	// reset the ticket's Yellow and Red notification dates.
	private void _resetStatusNotificationDatesIfDueDateChanged()
	{
		// Converts the hour settings to milliseconds. For example, a yellow value of 24 gives 24 ×
		// 3600 × 1000 = 86,400,000 ms.
		long reminderIntervalYellow = _aJobTicket.preference().statusYellow().intValue() * 3600L * 1000L;
		long reminderIntervalRed = _aJobTicket.preference().statusRed().intValue() * 3600L * 1000L;
		long currentTime = new NSTimestamp().getTime();

		long cutOffTime = currentTime + reminderIntervalYellow;
		// If the due date is more than the yellow interval from now, the yellow notification date
		// is cleared so it can be sent again. Red is handled the same way with its own interval.
		// dueDate must be non-null.
		if (cutOffTime < _aJobTicket.dueDate().getTime())
		{
			// reset the Yellow Border Notification date
			_aJobTicket.setStatusYellowNotificationDate(null);
		}
		cutOffTime = currentTime + reminderIntervalRed;
		if (cutOffTime < _aJobTicket.dueDate().getTime())
		{
			// reset the Red Border Notification date
			_aJobTicket.setStatusRedNotificationDate(null);
		}
	}

	private boolean _allowTechReassign()
	{
		// Only exactly 1 allows reassignment. Null or other values deny it.
		return new Integer(1).equals(_currentTech.allowTechReassign());
	}
	
	private void _setInitialServiceTimeEnabledFlag()
	{
		// Service time is enabled (1) only when the ticket has a location with time blocks and
		// service time enabled. Otherwise it is 0, including when there is no location.
		if (_aJobTicket.location() == null) {
			_aJobTicket.setServiceTimeEnabled(new Integer(0));
		}
		else {
			if (_aJobTicket.location().hasTimeBlocksAndServiceTimeEnabled())
			{
				_aJobTicket.setServiceTimeEnabled(new Integer(1));
			}
			else {
				_aJobTicket.setServiceTimeEnabled(new Integer(0));
			}
		}
	}
}
