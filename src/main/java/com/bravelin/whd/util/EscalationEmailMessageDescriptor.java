/*
 * Builds one escalation mail for a ticket with an "Escalated" subject, a text naming both parties
 * plus the ticket summary, and recipients taken from the new party and the group manager.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSArray;

/**
 * Tells the party a ticket was escalated to (its technician, or every technician of the new
 * level), and the group manager, of the escalation.
 */
public class EscalationEmailMessageDescriptor extends EmailMessageDescriptor
{
	private JobTicket _aJobTicket;
	/**
	 * Either party may be null, and the text then leaves out its "from" or "to" part.
	 */
	private JobTicket.ResponsibleParty _oldParty;
	private JobTicket.ResponsibleParty _newParty;

	public EscalationEmailMessageDescriptor(JobTicket aJobTicket, JobTicket.ResponsibleParty oldParty, JobTicket.ResponsibleParty newParty)
	{
		_aJobTicket = aJobTicket;
		_oldParty = oldParty;
		_newParty = newParty;
	}

	protected NSArray messages(Preference aPreference)
	{
		Message message = newMessage(aPreference, ticketSubject("Escalated", _aJobTicket),
			"Ticket " + _aJobTicket.jobTicketId() + " was escalated"
			+ (_oldParty == null ? "" : " from " + _oldParty.name()) + (_newParty == null ? "" : " to " + _newParty.name())
			+ ".\n\n" + ticketSummary(_aJobTicket),
			"TicketEscalationMessage");
		// A null new party adds no To address. If there is no group manager either, the message
		// has no recipients and the controller skips it.
		addResponsibleParty(message.toAddresses, _newParty, aPreference);
		if (_aJobTicket.groupManager() != null) {
			addAddress(message.ccAddresses, _aJobTicket.groupManager().email(), _aJobTicket.groupManager().fullName(), aPreference);
		}
		return new NSArray(message);
	}
}
