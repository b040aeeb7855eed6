package com.bravelin.whd.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Mail about a ticket a client has just created: a receipt to the client (when the preference
 * confirms new tickets) and a notice to the assigned technician (when he wants assignment
 * mail). Recipients chosen by hand replace these rules.
 */
public class ClientCreationEmailMessageDescriptor extends EmailMessageDescriptor
{
	private JobTicket _aJobTicket;
	private Client _client;
	private EmailRecipientSettings _recipients;

	/**
	 * @param recipients recipients chosen by hand, or null for the preference's rules
	 */
	public ClientCreationEmailMessageDescriptor(JobTicket aJobTicket, Client client, EmailRecipientSettings recipients)
	{
		_aJobTicket = aJobTicket;
		_client = client;
		_recipients = recipients;
	}

	protected NSArray messages(Preference aPreference)
	{
		NSMutableArray messages = new NSMutableArray();
		boolean mailClient = (_recipients != null) ? _recipients.sendClientEmail : aPreference.isEmailSentToClientOnClientTicketCreation();
		if (mailClient && _client != null) {
			Message message = newMessage(aPreference, ticketSubject(null, _aJobTicket),
				"Hello " + _client.fullName() + ",\n\nYour request has been received as ticket " + _aJobTicket.jobTicketId()
				+ ".\n\n" + ticketSummary(_aJobTicket),
				"TicketUpdateClientMessage");
			addAddress(message.toAddresses, _client.email(), _client.fullName(), aPreference);
			messages.addObject(message);
		}
		Tech tech = _aJobTicket.clientTech();
		boolean mailTech = (_recipients != null) ? _recipients.sendTechEmail : (tech != null && tech.emailOnTicketAssignmentBoolean());
		if (mailTech && tech != null) {
			Message message = newMessage(aPreference, ticketSubject("New", _aJobTicket),
				"A new ticket" + (_client == null ? "" : " from " + _client.fullName()) + " has been assigned to you.\n\n"
				+ ticketSummary(_aJobTicket),
				"TicketUpdateTechMessage");
			addAddress(message.toAddresses, tech.email(), tech.fullName(), aPreference);
			if (_recipients != null && _recipients.sendGroupManagerEmail && _aJobTicket.groupManager() != null) {
				addAddress(message.ccAddresses, _aJobTicket.groupManager().email(), _aJobTicket.groupManager().fullName(), aPreference);
			}
			messages.addObject(message);
		}
		if (_recipients != null && _recipients.ccAddresses != null && messages.count() > 0) {
			addAddress(((Message) messages.lastObject()).ccAddresses, _recipients.ccAddresses, null, aPreference);
		}
		return messages;
	}
}
