package com.bravelin.whd.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Mail of a client's update of a ticket: a receipt to the client when the preference confirms
 * client updates, and a notice to the techs that the ticket's level sends client updates to (the
 * assigned tech, the level's techs always or while the ticket is unassigned, the group manager),
 * when the level mails its techs on client updates. Techs who want no mail on client updates
 * after creation are left out.
 */
public class ClientUpdateEmailMessageDescriptor extends EmailMessageDescriptor
{
	private JobTicket _aJobTicket;
	private Client _client;

	public ClientUpdateEmailMessageDescriptor(JobTicket aJobTicket, Client client)
	{
		_aJobTicket = aJobTicket;
		_client = client;
	}

	protected NSArray messages(Preference aPreference)
	{
		NSMutableArray messages = new NSMutableArray();
		if (_client != null && aPreference.isEmailSentToClientOnClientTicketUpdates()) {
			Message message = newMessage(aPreference, ticketSubject(null, _aJobTicket),
				"Hello " + _client.fullName() + ",\n\nYour update of ticket " + _aJobTicket.jobTicketId() + " has been received.\n\n"
				+ ticketSummary(_aJobTicket) + notesText(_aJobTicket, false, aPreference.emailNoteLimitForClients()),
				"TicketUpdateClientMessage");
			addAddress(message.toAddresses, _client.email(), _client.fullName(), aPreference);
			messages.addObject(message);
		}

		TechGroupLevel level = _aJobTicket.techGroupLevel();
		if (level == null || !level.isEmailSentToTechsOnClientTicketUpdates()) return messages;
		Message techMessage = newMessage(aPreference, ticketSubject(null, _aJobTicket),
			"Ticket " + _aJobTicket.jobTicketId() + " has been updated" + (_client == null ? "" : " by " + _client.fullName()) + ".\n\n"
			+ ticketSummary(_aJobTicket) + notesText(_aJobTicket, true, aPreference.emailNoteLimitForTechs()),
			"TicketUpdateTechMessage");
		Tech tech = _aJobTicket.clientTech();
		if (tech != null && level.sendClientUpdateToTechBoolean()) _addTech(techMessage.toAddresses, tech, aPreference);
		if (level.techs() != null && (level.sendClientUpdateToLevelTechsBoolean() || (tech == null && level.sendClientUpdateToLevelTechsIfUnassignedBoolean()))) {
			for (int i = 0; i < level.techs().count(); i++) _addTech(techMessage.toAddresses, (Tech) level.techs().objectAtIndex(i), aPreference);
		}
		Tech manager = _aJobTicket.groupManager();
		if (manager != null && level.sendClientUpdateToGroupMgrBoolean()) _addTech(techMessage.ccAddresses, manager, aPreference);
		messages.addObject(techMessage);
		return messages;
	}

	/** Adds the tech unless his client-update setting is "Never" or "Ticket creation only". */
	private static void _addTech(NSMutableArray list, Tech tech, Preference aPreference)
	{
		Number setting = tech.__emailOnClientUpdate();
		if (Preference.NO_EMAIL_ON_CLIENT_UPDATES.equals(setting) || Preference.EMAIL_ON_TICKET_CREATION_ONLY.equals(setting)) return;
		addAddress(list, tech.email(), tech.fullName(), aPreference);
	}
}
