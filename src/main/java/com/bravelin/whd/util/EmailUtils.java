package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Mail plumbing shared by the help desk: the SMTP session and sending under a preference's
 * settings, checks of the SMTP server and of incoming mail accounts (IMAP/POP3), and the
 * display and logging of e-mail results.
 */
public class EmailUtils
{
	private static Logger _logger = LoggerUtils.getLogger(EmailUtils.class);

	/**
	 * The recipients as HTML: each the personal name (when it has one and personalNameOnly),
	 * else "Name &lt;address&gt;" or the bare address, separated by commas.
	 */
	public static String recipientNamesToHtmlString(NSArray recipients, boolean personalNameOnly)
	{
		StringBuilder buffer = new StringBuilder();
		if (recipients == null) return "";
		Enumeration recipientEnum = recipients.objectEnumerator();
		while (recipientEnum.hasMoreElements()) {
			Object recipient = recipientEnum.nextElement();
			String text;
			if (recipient instanceof InternetAddress) {
				InternetAddress address = (InternetAddress) recipient;
				String personal = address.getPersonal();
				if (MDSUtils.isEmptyOrNullString(personal)) {
					text = address.getAddress();
				} else if (personalNameOnly) {
					text = personal;
				} else {
					text = personal + " <" + address.getAddress() + ">";
				}
			} else {
				text = String.valueOf(recipient);
			}
			if (buffer.length() > 0) buffer.append(", ");
			buffer.append(MDSUtils.escapeHTML(text));
		}
		return buffer.toString();
	}

	/** Logs who was mailed and every failed delivery. */
	public static void logEmailResults(EmailResults emailResults)
	{
		if (emailResults == null) return;
		if (emailResults.toRecipients().count() > 0) {
			_logger.info("E-mail sent to " + recipientNamesToHtmlString(emailResults.toRecipients(), false));
		}
		Enumeration exEnum = emailResults.exceptions().objectEnumerator();
		while (exEnum.hasMoreElements()) {
			EmailResults.ExceptionData data = (EmailResults.ExceptionData) exEnum.nextElement();
			_logger.error("E-mail to " + recipientNamesToHtmlString(data.recipients, false) + " could not be sent: " + data.exception, data.exception);
		}
	}

	/** A mail session for the preference's SMTP server (host, port, SSL, timeout, authentication). */
	static Session mailSessionForPreference(Preference aPreference)
	{
		Properties props = new Properties();
		String host = aPreference.smtpHostAddress();
		if (host != null) props.setProperty("mail.smtp.host", host);
		if (aPreference.smtpPort() != null) props.setProperty("mail.smtp.port", aPreference.smtpPort().toString());
		String timeoutMillis = String.valueOf(aPreference.smtpTimeout().intValue() * 1000);
		props.setProperty("mail.smtp.connectiontimeout", timeoutMillis);
		props.setProperty("mail.smtp.timeout", timeoutMillis);
		props.setProperty("mail.smtp.auth", aPreference.isSmtpAnonymous() ? "false" : "true");
		if (Integer.valueOf(1).equals(aPreference.smtpUseSsl())) props.setProperty("mail.smtp.ssl.enable", "true");
		return Session.getInstance(props);
	}

	private static Transport _connectedTransport(Session session, Preference aPreference) throws MessagingException
	{
		Transport transport = session.getTransport("smtp");
		if (aPreference.isSmtpAnonymous()) {
			transport.connect();
		} else {
			int port = (aPreference.smtpPort() == null) ? -1 : aPreference.smtpPort().intValue();
			transport.connect(aPreference.smtpHostAddress(), port, aPreference.smtpUsername(), aPreference.smtpPassword());
		}
		return transport;
	}

	/** Sends the message through the preference's SMTP server. */
	static void sendMessage(Message message, Session session, Preference aPreference) throws MessagingException
	{
		Transport transport = _connectedTransport(session, aPreference);
		try {
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}

	/**
	 * Connects to the preference's SMTP server and records the outcome as the preference's SMTP
	 * status; returns null on success, else the reason of the failure.
	 */
	public static String messageForSmtpValidationFailure(Preference aPreference)
	{
		String msg = null;
		try {
			Transport transport = _connectedTransport(mailSessionForPreference(aPreference), aPreference);
			transport.close();
			aPreference.setSmtpStatus(Preference.SMTP_SUCCESS);
		} catch (Exception e) {
			_logger.info("SMTP connection to " + aPreference.smtpHostAddress() + " failed: " + e);
			msg = MDSUtils.escapeHTML(MDSUtils.beautifiedMessageForThrowable(e));
			aPreference.setSmtpStatus(Preference.SMTP_FAILURE);
		}
		return msg;
	}

	/**
	 * Logs in to the incoming mail account (IMAP or POP3, with SSL as the account says) and opens
	 * its inbox; returns null on success, else the reason of the failure.
	 */
	public static String messageForAccountValidationFailure(EmailAccount anAccount)
	{
		String protocol = anAccount.mailTicketsProtocolString();
		if ("unknown_protocol".equals(protocol)) return "Unknown mail protocol " + anAccount.mailTicketsProtocol() + ".";
		if (anAccount.useDirectSsl()) protocol += "s";

		Properties props = new Properties();
		String timeoutMillis = String.valueOf(anAccount.connectionTimeout().intValue() * 1000);
		props.setProperty("mail." + protocol + ".connectiontimeout", timeoutMillis);
		props.setProperty("mail." + protocol + ".timeout", timeoutMillis);
		if (anAccount.useSslBoolean() && !anAccount.useDirectSsl()) props.setProperty("mail." + protocol + ".starttls.enable", "true");

		Store store = null;
		try {
			store = Session.getInstance(props).getStore(protocol);
			store.connect(anAccount.emailHost(), anAccount.port().intValue(), anAccount.userName(), anAccount.password());
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			inbox.close(false);
			return null;
		} catch (Exception e) {
			_logger.info("Connection to mail account " + anAccount.userName() + "@" + anAccount.emailHost() + " failed: " + e);
			return MDSUtils.escapeHTML(MDSUtils.beautifiedMessageForThrowable(e));
		} finally {
			if (store != null) {
				try { store.close(); } catch (MessagingException e) { }
			}
		}
	}
}
