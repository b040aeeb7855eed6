/*
 * Writes one ticket history entry for each field that an update changed, by comparing a snapshot
 * of the previous values with the ticket's current values. createHistoryEntries runs the due date,
 * status, priority, scheduled time, custom field and problem type checks in a fixed order. Each
 * check adds its entry through JobTicket.createHistoryEntry with the current user. Assignment and
 * deletion entries come from separate public calls. The custom-field pass also sets
 * customFieldsUpdated for the caller.
 */
package com.bravelin.util;

import com.bravelin.whd.CustomField;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.StatusType;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Create ticket history entries for ticket updates.
 */
public class TicketHistoryCreator {

	protected static Logger _logger = LoggerUtils.getLogger(TicketHistoryCreator.class);

	private EOEditingContext _ec;
	private JobTicket _aJobTicket;
	private NSDictionary _prevValuesDict;
	private NSTimestampFormatter _dateTimeFormatter;
	private HelpdeskUser _currentUser;
	
	/**
	 * Reset at the start of each custom-field pass and set true once any custom field entry is
	 * written.
	 */
	public boolean customFieldsUpdated;

	/**
	 * @param previousValues the ticket's values before the update
	 */
	public TicketHistoryCreator(EOEditingContext ec, NSDictionary previousValues, JobTicket ticket, NSTimestampFormatter dateTimeFormatter, HelpdeskUser currentUser) {
		// previousValues must hold the keys read below (dueDate, status, priority,
		// scheduledWorkTime, customFields, problemType, responsibleParty) with the types each
		// method casts them to.
		_ec = ec;
		_prevValuesDict = previousValues;
		_aJobTicket = ticket;
		_dateTimeFormatter = dateTimeFormatter;
		_currentUser = currentUser;
	}
	
	/**
	 * Create and attach all history entries generated from this ticket
	 * update.
	 */
	public void createHistoryEntries() {
		// The call order sets the order in which entries are added to the ticket.
		_makeDueDateHistoryEntry();
		_makeStatusHistoryEntry();
		_makePriorityHistoryEntry();
		_makeScheduledWorkTimeHistoryEntry();
		_makeCustomFieldHistoryEntries();
		_makeProblemTypeHistoryEntry();
	}
	
	
	public void makeCustomFieldHistoryEntries() {
		_makeCustomFieldHistoryEntries();
	}
	
	
	public void makeAssignmentHistoryEntry() {
		String msg;
		// The snapshot must contain a responsibleParty, since equals is called on it directly.
		JobTicket.ResponsibleParty oldResponsibleParty = (JobTicket.ResponsibleParty) _prevValuesDict.objectForKey("responsibleParty");
		JobTicket.ResponsibleParty newResponsibleParty = _aJobTicket.responsibleParty();
		// Escalated tickets are skipped because escalation records its own entry. For example, a
		// move from A to B writes "Assigned to B from A", and a null old name writes just
		// "Assigned to B".
		if (!oldResponsibleParty.equals(newResponsibleParty) && !_aJobTicket.isEscalated()) {
			String oldResponsiblePartyName = oldResponsibleParty.name();
			msg = new StringBuilder("Assigned to ").append(newResponsibleParty.name())
									.append(oldResponsiblePartyName == null ? "" : new StringBuilder(" from ").append(oldResponsiblePartyName).toString())
									.toString();
			_aJobTicket.createHistoryEntry(_ec, msg, _currentUser, HistoryEntry.TECH_ASSIGNMENT);
			_aJobTicket.isReassigned = true;
			_aJobTicket.setUpdatedFlag(new Integer(3));
		}
	}
	
	
	/**
	 * Generate a history entry for due date changes, if applicable.
	 */
	private void _makeDueDateHistoryEntry() {
		String msg;
		NSTimestamp prevDueDate = (NSTimestamp) _prevValuesDict.objectForKey("dueDate");
		// If due date didn't change, no need for a history entry
		if (!_aJobTicket.dueDate().equals( prevDueDate ) ) {
			// A due date equal to NSTimestamp.DistantFuture means the due date was set to
			// never, which is logged as "to Never" instead of a formatted time.
			if (NSTimestamp.DistantFuture.equals(_aJobTicket.dueDate())) {
				msg = new StringBuilder("Due date was changed from ").append(_dateTimeFormatter.format(prevDueDate)).append(" to Never").toString();
				_aJobTicket.createHistoryEntry(_ec,msg,_currentUser);
			} else {
				msg = new StringBuilder("Due date changed from ").append(_dateTimeFormatter.format(prevDueDate))
										.append(" to ").append(_dateTimeFormatter.format(_aJobTicket.dueDate())).toString();
				_aJobTicket.createHistoryEntry(_ec,msg,_currentUser);
			}
		}
	}

	
	/**
	 * Generate a history entry for status type changes, if applicable.
	 */
	private void _makeStatusHistoryEntry() {
		String msg;
		StatusType prevStatusType = (StatusType) _prevValuesDict.objectForKey("status");
		// If status didn't change, no need for history entry
		if (!_aJobTicket.statustype().equals( prevStatusType ) ) {
			msg = new StringBuilder("Status changed from ").append(prevStatusType.statusTypeName()).append(" to ")
												.append(_aJobTicket.statustype().statusTypeName()).toString();
			_aJobTicket.createHistoryEntry(_ec,msg,_currentUser);
		}
	}

	
	/**
	 * Generate a history entry for priority changes, if applicable.
	 */
	private void _makePriorityHistoryEntry() {
		String msg;
		// The snapshot stores the priority's name rather than the object, so the names are
		// compared.
		String prevPriorityTypeName = (String) _prevValuesDict.objectForKey("priority");
		// If priority didn't change, no need for history entry
		if (!_aJobTicket.prioritytype().priorityTypeName().equals( prevPriorityTypeName )) {
			msg = new StringBuilder("Priority changed from ").append(prevPriorityTypeName).append(" to ")
												.append(_aJobTicket.prioritytype().priorityTypeName()).toString();
			_aJobTicket.createHistoryEntry(_ec,msg,_currentUser);
		}
	}

	
	/**
	 * Create a history entry for each changed custom field.
	 */
	private void _makeCustomFieldHistoryEntries() {
		// Previous custom values are keyed by field definition id. A missing map is treated as
		// empty, so every current value is compared against "None".
		NSDictionary prevValuesDict = (NSDictionary) _prevValuesDict.objectForKey("customFields");
		if (prevValuesDict == null) {
			prevValuesDict = new NSDictionary();
		}
		customFieldsUpdated = false;
		
		NSArray customFields = _aJobTicket.customFieldHandler().customFieldsPaddedHeavy();
		Enumeration objEnum = customFields.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			CustomField aCustomField = (CustomField) objEnum.nextElement();
			String fromStr = (String) prevValuesDict.objectForKey(aCustomField.definition().id());
			String toStr = aCustomField.toString();
			// Empty and null both become "None", so clearing a field that was already blank writes
			// no entry.
			if (MDSUtils.isEmptyOrNullString(fromStr)) {
				fromStr = "None";
			}
			if (MDSUtils.isEmptyOrNullString(toStr)) {
				toStr = "None";
			}
			if (!fromStr.equals(toStr)) {
				String msg = aCustomField.definition().label();
				// Multiline fields only note that they changed. Other fields show both values,
				// each cut to 80 characters by MDSUtils.cutoffString.
				if (aCustomField.definition().isMultilineStringType()) {
					msg += " changed";
				} else {
					msg += (" changed from " + MDSUtils.cutoffString(fromStr, 80) + " to " + MDSUtils.cutoffString(toStr, 80));
				}
				_aJobTicket.createHistoryEntry(_ec, msg, _currentUser);
				customFieldsUpdated = true;
			}
		}
	}

	
	public void makeDeleteTicketHistoryEntry() {
		// The current user's full name goes into the text, and the same user is passed with the
		// entry.
		String msg = new StringBuilder("Deleted by ").append(_currentUser.fullName()).toString();
		_aJobTicket.createHistoryEntry(_ec, msg, _currentUser);
	}
	
	//Create (and attach) scheduled work time changes to ticket history
	private void _makeScheduledWorkTimeHistoryEntry(){
		String oldScheduledWorkTimeStr = (String) _prevValuesDict.objectForKey("scheduledWorkTime");
		String newScheduledWorkTimeStr = _aJobTicket.scheduledWorkTimeStr();
		// The formatted schedule strings are compared, and the entry names only the new value.
		if (!oldScheduledWorkTimeStr.equals(newScheduledWorkTimeStr)){
			_aJobTicket.createHistoryEntry(_ec, new StringBuilder("Scheduled Date set to ").append(newScheduledWorkTimeStr).toString(), _currentUser);
		}
	}
	
	//Create (and attach) problem type changes to ticket history
	private void _makeProblemTypeHistoryEntry(){
		ProblemType prevProblemType = (ProblemType) _prevValuesDict.objectForKey("problemType");
		// No entry is written when the snapshot holds no previous problem type.
		if (!_aJobTicket.problemtype().equals( prevProblemType ) && prevProblemType != null){
			_aJobTicket.createHistoryEntry(_ec, new StringBuilder("Problem Type changed from ").append(prevProblemType.detailDisplayName()).append(" to ").append(_aJobTicket.problemtype().detailDisplayName()).toString(), _currentUser);
		}
	}
	
}
