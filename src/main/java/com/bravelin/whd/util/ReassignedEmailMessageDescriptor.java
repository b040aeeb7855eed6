package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;

/**
 * Tells the technician a ticket was reassigned to (or the technicians of its new level) when
 * they want reassignment mail, and the former technician, that the ticket changed hands. The
 * technician who made the change is not mailed.
 */
public class ReassignedEmailMessageDescriptor extends EmailMessageDescriptor
{
	private JobTicket _aJobTicket;
	private Tech _currentTech;
	private JobTicket.ResponsibleParty _oldParty;
	private JobTicket.ResponsibleParty _newParty;

	public ReassignedEmailMessageDescriptor(JobTicket aJobTicket, Tech currentTech, JobTicket.ResponsibleParty oldParty, JobTicket.ResponsibleParty newParty)
	{
		_aJobTicket = aJobTicket;
		_currentTech = currentTech;
		_oldParty = oldParty;
		_newParty = newParty;
	}

	protected NSArray messages(Preference aPreference)
	{
		Message message = newMessage(aPreference, ticketSubject("Reassigned", _aJobTicket),
			"Ticket " + _aJobTicket.jobTicketId() + " was reassigned"
			+ (_oldParty == null ? "" : " from " + _oldParty.name()) + (_newParty == null ? "" : " to " + _newParty.name())
			+ (_currentTech == null ? "" : " by " + _currentTech.fullName()) + ".\n\n" + ticketSummary(_aJobTicket),
			"TicketReassignedMessage");
		NSArray newTechs = techsOfResponsibleParty(_newParty);
		for (int i = 0; i < newTechs.count(); i++) {
			Tech tech = (Tech) newTechs.objectAtIndex(i);
			if (!tech.equals(_currentTech) && tech.emailOnTicketReassignmentBoolean()) {
				addAddress(message.toAddresses, tech.email(), tech.fullName(), aPreference);
			}
		}
		Tech oldTech = (_oldParty == null) ? null : _oldParty.tech();
		if (oldTech != null && !oldTech.equals(_currentTech) && oldTech.emailOnTicketReassignmentBoolean()) {
			addAddress(message.ccAddresses, oldTech.email(), oldTech.fullName(), aPreference);
		}
		return new NSArray(message);
	}
}
