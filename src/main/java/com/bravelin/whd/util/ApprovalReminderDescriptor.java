/*
 * Builds at most one reminder message from a stored vote: messages reads the vote's client and
 * ticket and returns an empty array when either is missing. Otherwise it composes the text from
 * the inherited subject and summary helpers and addresses it to the approver.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.webobjects.foundation.NSArray;

/**
 * Reminder to an approver whose vote on a ticket's approval step is still pending.
 */
public class ApprovalReminderDescriptor extends EmailMessageDescriptor
{
	private TicketApprovalStepClientVote _vote;
	private Preference _preference;

	public ApprovalReminderDescriptor(TicketApprovalStepClientVote vote, Preference aPreference)
	{
		_vote = vote;
		_preference = aPreference;
	}

	protected NSArray messages(Preference aPreference)
	{
		Client approver = _vote.client();
		JobTicket aJobTicket = _vote.jobTicket();
		// A missing approver or ticket gives an empty array, so the caller gets no message.
		if (approver == null || aJobTicket == null) return NSArray.EmptyArray;
		// The message is built with the preference given to the constructor, not the aPreference
		// argument of messages.
		Message message = newMessage(_preference, ticketSubject("Approval Reminder", aJobTicket),
			"Hello " + approver.fullName() + ",\n\nYour approval is requested for the following ticket. "
			+ "Please log in to approve or deny it.\n\n" + ticketSummary(aJobTicket),
			"ApprovalReminderMessage");
		addAddress(message.toAddresses, approver.email(), approver.fullName(), _preference);
		return new NSArray(message);
	}
}
