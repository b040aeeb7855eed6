package com.bravelin.whd.util;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * A MIME message that also knows whether it is a short (SMS) message, so that sending code can
 * treat text-message gateways apart from ordinary mail.
 */
public class MDSMimeMessage extends MimeMessage
{
	private boolean _isSms = false;

	public MDSMimeMessage(Session session)
	{
		super(session);
	}

	public boolean isSms()
	{
		return _isSms;
	}

	public void setIsSms(boolean value)
	{
		_isSms = value;
	}
}
