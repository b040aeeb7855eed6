package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMailDelivery;
import com.bravelin.util.TranslationDictionary;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;

import org.apache.log4j.Logger;

/**
 * The account e-mails of the help desk: the notice of a new client account and the mails that
 * carry a reset password. The texts are the preference's templates, in the user's language.
 * A failed delivery is thrown, so callers can tell the user.
 */
public class EmailMessages
{
	private static Logger _logger = LoggerUtils.getLogger(EmailMessages.class);

	/** A single plain-text message to one user. */
	private static class _UserMessageDescriptor extends EmailMessageDescriptor
	{
		private HelpdeskUser _user;
		private String _subject;
		private String _text;

		_UserMessageDescriptor(HelpdeskUser aUser, String subject, String text)
		{
			_user = aUser;
			_subject = subject;
			_text = text;
		}

		protected NSArray messages(Preference aPreference)
		{
			Message message = new Message();
			message.subject = _subject;
			message.plainText = _text;
			addAddress(message.toAddresses, (String) ((NSKeyValueCoding) _user).valueForKey("email"), _user.fullName(), aPreference);
			return new NSArray(message);
		}
	}

	private static NSDictionary _dictionary(TranslationDictionary translationDict)
	{
		return (translationDict == null) ? LocalizationUtils.defaultTranslationDictionary() : translationDict.dictWithSubstitutions();
	}

	private static void _send(Preference aPreference, HelpdeskUser aUser, String subject, String text) throws MDSMailDelivery.MailDeliveryException
	{
		EmailResults results = EmailMessageController.sendMessagesForDescriptor(new _UserMessageDescriptor(aUser, subject, text), aPreference);
		if (results.encounteredErrors()) {
			Exception e = ((EmailResults.ExceptionData) results.exceptions().objectAtIndex(0)).exception;
			throw new MDSMailDelivery.MailDeliveryException(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		if (results.toRecipients().count() == 0) {
			throw new MDSMailDelivery.MailDeliveryException("No e-mail address is known for " + aUser.fullName() + ".");
		}
		_logger.info("Sent '" + subject + "' to " + EmailUtils.recipientNamesToHtmlString(results.toRecipients(), false));
	}

	/** Mails the user's login id and (new) password. */
	public static void sendPasswordResetMessage(Preference aPreference, HelpdeskUser aUser, NSDictionary translationDict) throws MDSMailDelivery.MailDeliveryException
	{
		_send(aPreference, aUser, aPreference.defaultPageTitle() + " Account Information", aPreference.passwordResetMessageForUser(aUser, translationDict));
	}

	public static void sendPasswordResetMessage(Preference aPreference, HelpdeskUser aUser, TranslationDictionary translationDict) throws MDSMailDelivery.MailDeliveryException
	{
		sendPasswordResetMessage(aPreference, aUser, _dictionary(translationDict));
	}

	/** Mails a client the password he has just changed himself. */
	public static void sendPasswordResetByClientMessage(Preference aPreference, Client aClient, NSDictionary translationDict) throws MDSMailDelivery.MailDeliveryException
	{
		_send(aPreference, aClient, aPreference.defaultPageTitle() + " Account Information", aPreference.passwordResetByClientMessageForUser(aClient, false, translationDict));
	}

	/** Mails a new client his account details, when the preference mails new accounts. */
	public static void sendNewClientMessageIfEnabled(Preference aPreference, Client aClient, NSDictionary translationDict) throws MDSMailDelivery.MailDeliveryException
	{
		if (!Integer.valueOf(1).equals(aPreference.emailOnAccountCreation())) return;
		_send(aPreference, aClient, aPreference.defaultPageTitle() + " Account", aPreference.accountCreationMessageForClient(aClient, false, translationDict));
	}

	public static void sendNewClientMessageIfEnabled(Preference aPreference, Client aClient, TranslationDictionary translationDict) throws MDSMailDelivery.MailDeliveryException
	{
		sendNewClientMessageIfEnabled(aPreference, aClient, _dictionary(translationDict));
	}
}
