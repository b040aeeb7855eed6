/*
 * Notifies the tech assigned to a deleted ticket with one message addressed to him alone. No mail
 * goes out when the ticket has no assigned tech or when that tech deleted it himself.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;

/**
 * Tells the technician assigned to a ticket, and only him, that another technician deleted it.
 */
public class DeleteToTechOnlyEmailMessageDescriptor extends EmailMessageDescriptor
{
	private JobTicket _aJobTicket;
	private Tech _deletingTech;

	public DeleteToTechOnlyEmailMessageDescriptor(JobTicket aJobTicket, Tech deletingTech)
	{
		_aJobTicket = aJobTicket;
		_deletingTech = deletingTech;
	}

	protected NSArray messages(Preference aPreference)
	{
		Tech owner = _aJobTicket.clientTech();
		// Because equals is used, a tech who deletes his own ticket is not told. A null deleting
		// tech never equals the owner, so the mail is still sent, and the text leaves out the "by"
		// part.
		if (owner == null || owner.equals(_deletingTech)) return NSArray.EmptyArray;
		Message message = newMessage(aPreference, ticketSubject("Deleted", _aJobTicket),
			"Ticket " + _aJobTicket.jobTicketId() + " was deleted"
			+ (_deletingTech == null ? "" : " by " + _deletingTech.fullName()) + ".\n\n" + ticketSummary(_aJobTicket),
			"TicketDeletedMessage");
		addAddress(message.toAddresses, owner.email(), owner.fullName(), aPreference);
		return new NSArray(message);
	}
}
