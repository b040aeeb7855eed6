package com.bravelin.whd.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Mail about a ticket a technician has just created: a notice to the client (when the ticket's
 * client flag is set) and to the assigned technician when it is someone else and wants
 * assignment mail. Recipients chosen by hand replace these rules.
 */
public class TechCreationEmailMessageDescriptor extends EmailMessageDescriptor
{
	private JobTicket _aJobTicket;
	private Tech _creator;
	private EmailRecipientSettings _recipients;

	/**
	 * @param recipients recipients chosen by hand, or null for the ticket's flags
	 */
	public TechCreationEmailMessageDescriptor(JobTicket aJobTicket, Tech creator, EmailRecipientSettings recipients)
	{
		_aJobTicket = aJobTicket;
		_creator = creator;
		_recipients = recipients;
	}

	protected NSArray messages(Preference aPreference)
	{
		NSMutableArray messages = new NSMutableArray();
		Integer one = Integer.valueOf(1);
		Client client = _aJobTicket.clientReporter();
		boolean mailClient = (_recipients != null) ? _recipients.sendClientEmail : one.equals(_aJobTicket.sendClientEmail());
		if (mailClient && client != null) {
			Message message = newMessage(aPreference, ticketSubject(null, _aJobTicket),
				"Hello " + client.fullName() + ",\n\nTicket " + _aJobTicket.jobTicketId() + " has been created for you"
				+ (_creator == null ? "" : " by " + _creator.fullName()) + ".\n\n" + ticketSummary(_aJobTicket),
				"TicketUpdateClientMessage");
			addAddress(message.toAddresses, client.email(), client.fullName(), aPreference);
			messages.addObject(message);
		}
		Tech tech = _aJobTicket.clientTech();
		boolean mailTech = (_recipients != null) ? _recipients.sendTechEmail
			: (tech != null && !tech.equals(_creator) && tech.emailOnTicketAssignmentBoolean());
		if (mailTech && tech != null) {
			Message message = newMessage(aPreference, ticketSubject("New", _aJobTicket),
				"A new ticket has been assigned to you" + (_creator == null ? "" : " by " + _creator.fullName()) + ".\n\n"
				+ ticketSummary(_aJobTicket),
				"TicketUpdateTechMessage");
			addAddress(message.toAddresses, tech.email(), tech.fullName(), aPreference);
			boolean mailManager = (_recipients != null) ? _recipients.sendGroupManagerEmail : one.equals(_aJobTicket.sendGroupMgrEmail());
			if (mailManager && _aJobTicket.groupManager() != null) {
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
