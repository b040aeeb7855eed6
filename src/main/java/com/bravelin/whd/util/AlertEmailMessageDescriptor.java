package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;

/**
 * Alert to the technician assigned to a ticket that has waited too long for an update; a
 * repeat alert says so in its subject.
 */
public class AlertEmailMessageDescriptor extends EmailMessageDescriptor
{
	private JobTicket _aJobTicket;
	private boolean _isRepeat;

	public AlertEmailMessageDescriptor(JobTicket aJobTicket, boolean isRepeat)
	{
		_aJobTicket = aJobTicket;
		_isRepeat = isRepeat;
	}

	protected NSArray messages(Preference aPreference)
	{
		Tech tech = _aJobTicket.clientTech();
		if (tech == null) return NSArray.EmptyArray;
		String prefix = _isRepeat ? "Repeat Alert" : "Alert";
		Message message = newMessage(aPreference, ticketSubject(prefix, _aJobTicket),
			"Ticket " + _aJobTicket.jobTicketId() + " assigned to you needs attention.\n\n" + ticketSummary(_aJobTicket),
			"TicketAlertMessage");
		addAddress(message.toAddresses, tech.email(), tech.fullName(), aPreference);
		return new NSArray(message);
	}
}
