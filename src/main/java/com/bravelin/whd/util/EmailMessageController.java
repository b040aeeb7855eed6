/*
 * Turns mail descriptions into MIME messages and sends them over SMTP under a preference's
 * settings, reporting the outcome as EmailResults. sendMessagesForDescriptor asks a descriptor for
 * its messages, composes each one as HTML or plain text, and sends them one by one through
 * EmailUtils on a shared session. composeGenericEmail does the same for a single BBCode message
 * with attachments, built from raw address strings. The private helpers derive the sender,
 * reply-to and host name from the preference. Sending errors are recorded in the results, while
 * address and composition errors in composeGenericEmail reach the caller.
 */
package com.bravelin.whd.util;

import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.EmbeddedResourceRegistry;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMailDelivery;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.EmailAttachment;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Builds the messages an EmailMessageDescriptor describes with MDSMailDelivery and sends them
 * through the preference's SMTP server, collecting the outcome in EmailResults.
 */
public class EmailMessageController
{
	private static Logger _logger = LoggerUtils.getLogger(EmailMessageController.class);

	/**
	 * Sends every message of the descriptor. Failures do not escape: each is recorded in the
	 * results with the recipients it was meant for.
	 */
	public static EmailResults sendMessagesForDescriptor(EmailMessageDescriptor descriptor, Preference aPreference)
	{
		EmailResults results = new EmailResults();
		NSArray messages;
		try {
			// Building the messages is guarded too: a failure is recorded with no recipients
			// (ExceptionData stores an empty array) and no message is sent.
			messages = descriptor.messages(aPreference);
		} catch (Exception e) {
			_logger.error("Unable to build the e-mail of " + descriptor.getClass().getName() + ": " + e, e);
			results.addException(e, null);
			return results;
		}

		// One session serves every message, but EmailUtils.sendMessage still connects and closes a
		// transport for each message.
		Session session = EmailUtils.mailSessionForPreference(aPreference);
		Enumeration messageEnum = messages.objectEnumerator();
		while (messageEnum.hasMoreElements()) {
			EmailMessageDescriptor.Message message = (EmailMessageDescriptor.Message) messageEnum.nextElement();
			NSArray recipients = message.allRecipients();
			// A message without any address is skipped silently, so it counts neither as sent nor
			// as failed.
			if (recipients.count() == 0) continue;
			try {
				MDSMimeMessage mimeMessage;
				// A non-null htmlText selects an HTML mail that also carries plainText as its text
				// version.
				if (message.htmlText != null) {
					mimeMessage = MDSMailDelivery.composeHtmlEmail(_fromAddress(aPreference), _replyToAddress(aPreference),
						message.toAddresses, message.ccAddresses, message.bccAddresses, message.subject, message.htmlText,
						message.plainText, aPreference.charset(), aPreference.contentTransferEncodingForPlainTextEmail(),
						aPreference.contentTransferEncodingForHtmlEmail(), _hostName(aPreference), session, true,
						message.templateName, null);
				} else {
					mimeMessage = MDSMailDelivery.composePlainTextEmail(_fromAddress(aPreference), _replyToAddress(aPreference),
						message.toAddresses, message.ccAddresses, message.bccAddresses, message.subject, message.plainText,
						aPreference.charset(), aPreference.contentTransferEncodingForPlainTextEmail(), _hostName(aPreference),
						session, true, message.templateName, null);
				}
				EmailUtils.sendMessage(mimeMessage, session, aPreference);
				// Recipients count as sent only once sendMessage returns. A failing message is
				// recorded below and the loop goes on with the next one, so one results object may
				// hold both sent recipients and failures.
				results.addSentRecipients(recipients);
			} catch (Exception e) {
				_logger.error("Unable to send e-mail '" + message.subject + "': " + e, e);
				results.addException(e, recipients);
			}
		}
		return results;
	}

	/**
	 * Sends one message written in BBCode (rendered to text, and to HTML when the preference asks
	 * for HTML mail) with the attachments (EmailAttachment) to the given address strings.
	 */
	public static EmailResults composeGenericEmail(String fromEmail, String fromName, NSArray toAddresses, NSArray ccAddresses,
	                                               NSArray bccAddresses, String subject, String message, NSArray attachments,
	                                               String charset, Preference aPreference)
		throws MDSMailDelivery.MailDeliveryException, MessagingException
	{
		InternetAddress from;
		try {
			// The sender's display name is encoded in the given charset; an unsupported charset is
			// rethrown as a MessagingException, which the method declares.
			from = new InternetAddress(fromEmail, fromName, charset);
		} catch (UnsupportedEncodingException e) {
			throw new MessagingException("Unable to encode sender name '" + fromName + "': " + e);
		}
		// Malformed addresses throw AddressException here, before anything is composed or sent.
		NSArray to = _internetAddresses(toAddresses);
		NSArray cc = _internetAddresses(ccAddresses);
		NSArray bcc = _internetAddresses(bccAddresses);

		EmbeddedResourceRegistry registry = null;
		String markers = "";
		if (!MDSUtils.isEmptyOrNullArray(attachments)) {
			registry = new EmbeddedResourceRegistry();
			Enumeration attachmentEnum = attachments.objectEnumerator();
			while (attachmentEnum.hasMoreElements()) {
				EmailAttachment attachment = (EmailAttachment) attachmentEnum.nextElement();
				int id = registry.registerResourceWithPath(attachment.data(), attachment.fileName());
				// Each attachment is registered for embedding and gets a marker carrying the id
				// the registry returned. The markers follow the body in both the HTML and the
				// plain-text version.
				markers += "<@@@WHD_ATTACHMENT_MARKER@@@ id=\"" + id + "\">";
			}
		}

		// A null message is treated as empty text. The plain version is built in both branches
		// because the HTML mail carries it too.
		String plainText = new BBCodeTextFormatter().format(message == null ? "" : message);
		Session session = EmailUtils.mailSessionForPreference(aPreference);
		MDSMimeMessage mimeMessage;
		if (aPreference.useHTMLEmailForClientsBoolean()) {
			String html = "<html><body>" + new BBCodeFormatter().format(message == null ? "" : message) + markers + "</body></html>";
			mimeMessage = MDSMailDelivery.composeHtmlEmail(from, null, to, cc, bcc, subject, html, plainText, charset,
				aPreference.contentTransferEncodingForPlainTextEmail(), aPreference.contentTransferEncodingForHtmlEmail(),
				_hostName(aPreference), session, true, null, registry);
		} else {
			mimeMessage = MDSMailDelivery.composePlainTextEmail(from, null, to, cc, bcc, subject, plainText + markers, charset,
				aPreference.contentTransferEncodingForPlainTextEmail(), _hostName(aPreference), session, true, null, registry);
		}

		EmailResults results = new EmailResults();
		// The result lists every parsed To, CC and BCC address, since the one message goes to all
		// of them at once.
		NSMutableArray recipients = new NSMutableArray(to);
		recipients.addObjectsFromArray(cc);
		recipients.addObjectsFromArray(bcc);
		// Only the send is caught; errors from composing above propagate to the caller.
		try {
			EmailUtils.sendMessage(mimeMessage, session, aPreference);
			results.addSentRecipients(recipients);
		} catch (MessagingException e) {
			_logger.error("Unable to send e-mail '" + subject + "': " + e, e);
			results.addException(e, recipients);
		}
		return results;
	}

	private static NSArray _internetAddresses(NSArray addressStrings) throws AddressException
	{
		NSMutableArray addresses = new NSMutableArray();
		if (addressStrings == null) return addresses;
		Enumeration addressEnum = addressStrings.objectEnumerator();
		while (addressEnum.hasMoreElements()) {
			Object address = addressEnum.nextElement();
			if (address instanceof InternetAddress) {
				addresses.addObject(address);
			} else if (address != null && !MDSUtils.isEmptyOrNullString(address.toString())) {
				addresses.addObject(new InternetAddress(address.toString().trim()));
			}
		}
		return addresses;
	}

	private static InternetAddress _fromAddress(Preference aPreference) throws UnsupportedEncodingException
	{
		// An unsupported charset throws here. In sendMessagesForDescriptor this lands in the
		// per-message catch and fails only that message.
		return new InternetAddress(aPreference.email(), aPreference.emailAccountName(), aPreference.charset());
	}

	/** Replies go to the incoming mail account when it is enabled, so they reach the help desk. */
	private static InternetAddress _replyToAddress(Preference aPreference)
	{
		EmailAccount account = aPreference.emailAccount();
		// With no account, a disabled account, or no mail-tickets address, there is no reply-to
		// and null is returned.
		if (account != null && account.emailEnabledBoolean() && !MDSUtils.isEmptyOrNullString(account.mailTicketsEmail())) {
			return account.replyToInternetAddress();
		}
		return null;
	}

	private static String _hostName(Preference aPreference)
	{
		String host = aPreference.hostAddressAndPortForNonLoginPage();
		// An empty or missing host address falls back to localhost.
		return MDSUtils.isEmptyOrNullString(host) ? "localhost" : host;
	}
}
