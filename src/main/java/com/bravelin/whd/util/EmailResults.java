package com.bravelin.whd.util;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

/**
 * What happened when the messages of a descriptor were sent: the addresses (InternetAddress) that
 * were mailed and, for every message that failed, the exception with its intended recipients.
 * A new instance stands for "no message sent".
 */
public class EmailResults
{
	/** A message that could not be built or sent. */
	public static class ExceptionData
	{
		public Exception exception;
		/** The InternetAddresses the message was meant for; empty when not known. */
		public NSArray recipients;

		public ExceptionData(Exception exception, NSArray recipients)
		{
			this.exception = exception;
			this.recipients = (recipients == null) ? NSArray.EmptyArray : recipients;
		}
	}

	private NSMutableArray _toRecipients = new NSMutableArray();
	private NSMutableArray _exceptions = new NSMutableArray();

	public EmailResults()
	{
	}

	/** Records the InternetAddresses of a message that was sent. */
	void addSentRecipients(NSArray recipients)
	{
		_toRecipients.addObjectsFromArray(recipients);
	}

	/** Records a message that failed. */
	void addException(Exception e, NSArray recipients)
	{
		_exceptions.addObject(new ExceptionData(e, recipients));
	}

	/** The InternetAddresses that were mailed. */
	public NSArray toRecipients()
	{
		return _toRecipients;
	}

	/** ExceptionData of every message that failed. */
	public NSArray exceptions()
	{
		return _exceptions;
	}

	public boolean encounteredErrors()
	{
		return _exceptions.count() > 0;
	}

	/** A short HTML account of the results: who was mailed and which deliveries failed. */
	public String resultsToHtmlString(boolean personalNameOnly)
	{
		StringBuilder buffer = new StringBuilder();
		if (_toRecipients.count() > 0) {
			buffer.append("An E-Mail was sent to ").append(EmailUtils.recipientNamesToHtmlString(_toRecipients, personalNameOnly)).append(".");
		}
		Enumeration exEnum = _exceptions.objectEnumerator();
		while (exEnum.hasMoreElements()) {
			if (buffer.length() > 0) buffer.append("<br>");
			buffer.append(_exceptionHtml((ExceptionData) exEnum.nextElement(), personalNameOnly));
		}
		return buffer.toString();
	}

	private static String _exceptionHtml(ExceptionData data, boolean personalNameOnly)
	{
		String to = MDSUtils.isEmptyOrNullArray(data.recipients) ? "" : " to " + EmailUtils.recipientNamesToHtmlString(data.recipients, personalNameOnly);
		return "The E-Mail" + to + " could not be sent: " + MDSUtils.escapeHTML(MDSUtils.beautifiedMessageForThrowable(data.exception));
	}

	/** Adds the recipients as an info line and each failure as a warning line to the dialog. */
	public void addResultsToDialogMessage(DialogMessage dialogMessageObject)
	{
		if (_toRecipients.count() > 0) {
			dialogMessageObject.appendMessage("An E-Mail was sent to " + EmailUtils.recipientNamesToHtmlString(_toRecipients, true) + ".", 1, false);
		}
		Enumeration exEnum = _exceptions.objectEnumerator();
		while (exEnum.hasMoreElements()) {
			dialogMessageObject.appendMessage(_exceptionHtml((ExceptionData) exEnum.nextElement(), true), 2, false);
		}
	}
}
