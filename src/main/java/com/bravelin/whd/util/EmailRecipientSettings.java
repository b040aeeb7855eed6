package com.bravelin.whd.util;

/**
 * Recipients chosen by hand for one ticket e-mail, used instead of the ticket's own send flags
 * when a ticket is saved with the recipients overridden.
 */
public class EmailRecipientSettings
{
	/** Mail the client who reported the ticket. */
	public boolean sendClientEmail;

	/** Mail the assigned technician. */
	public boolean sendTechEmail;

	/** Mail the manager of the ticket's tech group. */
	public boolean sendGroupManagerEmail;

	/** Further addresses, separated by commas, semicolons or spaces; may be null. */
	public String ccAddresses;

	public EmailRecipientSettings(boolean sendClientEmail, boolean sendTechEmail, boolean sendGroupManagerEmail, String ccAddresses)
	{
		this.sendClientEmail = sendClientEmail;
		this.sendTechEmail = sendTechEmail;
		this.sendGroupManagerEmail = sendGroupManagerEmail;
		this.ccAddresses = ccAddresses;
	}
}
