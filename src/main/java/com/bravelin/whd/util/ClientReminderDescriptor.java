/*
 * Sends one reminder to the ticket's reporting client, or none when the ticket has no reporter.
 * The body is the ticket summary followed by notesText called with false and the preference's
 * client note limit.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSArray;

/**
 * Reminder to the client of a ticket that is waiting for him.
 */
public class ClientReminderDescriptor extends EmailMessageDescriptor
{
	private JobTicket _aJobTicket;

	public ClientReminderDescriptor(JobTicket aJobTicket)
	{
		_aJobTicket = aJobTicket;
	}

	protected NSArray messages(Preference aPreference)
	{
		// The recipient is read from the ticket at send time, so the reminder goes to whoever is
		// the reporter then.
		Client client = _aJobTicket.clientReporter();
		if (client == null) return NSArray.EmptyArray;
		Message message = newMessage(aPreference, ticketSubject("Reminder", _aJobTicket),
			"Hello " + client.fullName() + ",\n\nThis is a reminder that the following ticket is awaiting your response.\n\n"
			+ ticketSummary(_aJobTicket) + notesText(_aJobTicket, false, aPreference.emailNoteLimitForClients()),
			"ClientReminderMessage");
		addAddress(message.toAddresses, client.email(), client.fullName(), aPreference);
		return new NSArray(message);
	}
}
