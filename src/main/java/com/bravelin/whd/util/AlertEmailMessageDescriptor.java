package com.bravelin.whd.util;

import com.bravelin.whd.Condition;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

/**
 * Alert about a ticket whose alert condition is true now: to the technicians the condition
 * names (Condition.recipientsForTicket: assigned tech, supervisor, group manager); a repeat
 * alert says so in its subject. A tech with SMS alerts on also gets a short message at his SMS
 * addresses when the ticket's alert level reaches his threshold (repeats only if he asked for
 * repeating alerts).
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
		Condition condition = Condition.conditionOfTicketAtTime(_aJobTicket, new NSTimestamp());
		if (condition == null) return NSArray.EmptyArray;
		String prefix = _isRepeat ? "Repeat Alert" : "Alert";
		Message message = newMessage(aPreference, ticketSubject(prefix, _aJobTicket),
			"Ticket " + _aJobTicket.jobTicketId() + " needs attention.\n\n" + ticketSummary(_aJobTicket),
			"TicketAlertMessage");
		Message sms = newMessage(aPreference, prefix + ": Ticket " + _aJobTicket.jobTicketId(), _aJobTicket.subject(), "TicketAlertSMS");
		Enumeration techEnum = condition.recipientsForTicket(_aJobTicket).objectEnumerator();
		while (techEnum.hasMoreElements()) {
			Tech tech = (Tech) techEnum.nextElement();
			addAddress(message.toAddresses, tech.email(), tech.fullName(), aPreference);
			if (_smsWanted(tech, condition))
				sms.toAddresses.addObjectsFromArray(tech.smsInternetAddresses());
		}
		return new NSArray(new Object[] { message, sms });
	}

	/** SMS on, a threshold reached by the ticket's alert level, and for a repeat, repeating alerts on. */
	private boolean _smsWanted(Tech tech, Condition condition)
	{
		if (!Integer.valueOf(1).equals(tech.smsEnabled()) || tech.smsThresholdAlertLevel() == null)
			return false;
		if (_isRepeat && !Integer.valueOf(1).equals(tech.smsRepeatingAlerts()))
			return false;
		return condition.alert().level() != null
			&& condition.alert().level().intValue() >= tech.smsThresholdAlertLevel().intValue();
	}
}
