/*
 * Builds the mail for one ticket update as a list of at most two messages: an optional client
 * message followed by the technician message. The three send decisions are all taken either from
 * the hand-chosen settings or from the ticket's flags, never a mix of both. Addresses are then
 * added to each message's to and cc lists.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Mail of a ticket update: to the client (visible notes only) and to the assigned technician
 * and group manager (all notes), as the ticket's send flags say, or as the recipients chosen by
 * hand say when overridden. The technician who made the update is not mailed about it.
 */
public class TicketUpdateEmailMessageDescriptor extends EmailMessageDescriptor
{
	private JobTicket _aJobTicket;
	private Tech _updatingTech;
	private boolean _overrideRecipients;
	private EmailRecipientSettings _recipients;

	public TicketUpdateEmailMessageDescriptor(JobTicket aJobTicket, Tech updatingTech, boolean overrideRecipients, EmailRecipientSettings recipients)
	{
		_aJobTicket = aJobTicket;
		_updatingTech = updatingTech;
		// Forced to false when recipients is null, so messages() can read _recipients without a
		// null check whenever this is true; for example, (true, null) falls back to the ticket's
		// flags.
		_overrideRecipients = overrideRecipients && recipients != null;
		_recipients = recipients;
	}

	protected NSArray messages(Preference aPreference)
	{
		NSMutableArray messages = new NSMutableArray();
		Integer one = Integer.valueOf(1);
		// A ticket flag counts only when it equals Integer 1, so null or 0 means no mail.
		boolean mailClient = _overrideRecipients ? _recipients.sendClientEmail : one.equals(_aJobTicket.sendClientEmail());
		boolean mailTech = _overrideRecipients ? _recipients.sendTechEmail : one.equals(_aJobTicket.sendTechEmail());
		boolean mailManager = _overrideRecipients ? _recipients.sendGroupManagerEmail : one.equals(_aJobTicket.sendGroupMgrEmail());
		String byLine = (_updatingTech == null) ? "" : " by " + _updatingTech.fullName();

		Client client = _aJobTicket.clientReporter();
		if (mailClient && client != null) {
			Message message = newMessage(aPreference, ticketSubject(null, _aJobTicket),
				"Hello " + client.fullName() + ",\n\nTicket " + _aJobTicket.jobTicketId() + " has been updated" + byLine + ".\n\n"
				+ ticketSummary(_aJobTicket) + notesText(_aJobTicket, false, aPreference.emailNoteLimitForClients()),
				"TicketUpdateClientMessage");
			addAddress(message.toAddresses, client.email(), client.fullName(), aPreference);
			messages.addObject(message);
		}

		// This message is built and added whatever the flags say, so the result always holds it,
		// even with no addresses.
		Message techMessage = newMessage(aPreference, ticketSubject(null, _aJobTicket),
			"Ticket " + _aJobTicket.jobTicketId() + " has been updated" + byLine + ".\n\n"
			+ ticketSummary(_aJobTicket) + notesText(_aJobTicket, true, aPreference.emailNoteLimitForTechs()),
			"TicketUpdateTechMessage");
		Tech tech = _aJobTicket.clientTech();
		// The comparison with _updatingTech uses equals, so a null updater excludes no one.
		if (mailTech && tech != null && !tech.equals(_updatingTech)) {
			addAddress(techMessage.toAddresses, tech.email(), tech.fullName(), aPreference);
		}
		Tech manager = _aJobTicket.groupManager();
		if (mailManager && manager != null && !manager.equals(_updatingTech)) {
			addAddress(techMessage.ccAddresses, manager.email(), manager.fullName(), aPreference);
		}
		// Hand-entered cc addresses go only on the technician message, never on the client's.
		if (_overrideRecipients && _recipients.ccAddresses != null) {
			addAddress(techMessage.ccAddresses, _recipients.ccAddresses, null, aPreference);
		}
		messages.addObject(techMessage);
		return messages;
	}
}
