package com.bravelin.whd.util;

/**
 * Helpers shared by the e-mail descriptors and the mail templates.
 */
public class EmailMessageDescriptorUtils
{
	/**
	 * The word that names a ticket in mail subjects ("Ticket:123 ..."); the incoming-mail daemon
	 * recognises replies to a ticket by it.
	 */
	public static String subjectTicketLabel()
	{
		return "Ticket";
	}
}
