package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Describes the e-mail of one help-desk event: which messages go out, to whom, with what
 * subject and text. EmailMessageController builds and sends them under the preference's mail
 * settings. Subclasses say what their name says (an alert to the assigned technician, a
 * reminder to an approver...).
 */
public abstract class EmailMessageDescriptor
{
	private static Logger _logger = LoggerUtils.getLogger(EmailMessageDescriptor.class);

	/** One message to send. Addresses are InternetAddresses. */
	public static class Message
	{
		public NSMutableArray toAddresses = new NSMutableArray();
		public NSMutableArray ccAddresses = new NSMutableArray();
		public NSMutableArray bccAddresses = new NSMutableArray();
		public String subject;
		public String plainText;
		/** The HTML version, or null for a plain-text message. */
		public String htmlText;
		/** Name of the mail template the message follows (SMS templates mark SMS messages). */
		public String templateName;

		/** All addresses of the message. */
		public NSArray allRecipients()
		{
			NSMutableArray all = new NSMutableArray(toAddresses);
			all.addObjectsFromArray(ccAddresses);
			all.addObjectsFromArray(bccAddresses);
			return all;
		}
	}

	/** The messages to send; messages without recipients are skipped by the controller. */
	protected abstract NSArray messages(Preference aPreference) throws Exception;

	// Helpers for the subclasses
	/////////////////////////////

	/** Adds "name &lt;email&gt;" to the list when email is not empty; several addresses may be given. */
	protected static void addAddress(NSMutableArray list, String email, String name, Preference aPreference)
	{
		if (MDSUtils.isEmptyOrNullString(email)) return;
		Enumeration addressEnum = MDSUtils.parseEmailAddressesFromDelimitedString(email).objectEnumerator();
		while (addressEnum.hasMoreElements()) {
			String address = (String) addressEnum.nextElement();
			try {
				javax.mail.internet.InternetAddress internetAddress = new javax.mail.internet.InternetAddress(address, name, aPreference.charset());
				if (!_containsAddress(list, internetAddress)) list.addObject(internetAddress);
			} catch (UnsupportedEncodingException e) {
				_logger.error("Unable to encode the name '" + name + "' of " + address + ": " + e);
			}
		}
	}

	private static boolean _containsAddress(NSArray list, javax.mail.internet.InternetAddress address)
	{
		Enumeration e = list.objectEnumerator();
		while (e.hasMoreElements()) {
			if (((javax.mail.internet.InternetAddress) e.nextElement()).getAddress().equalsIgnoreCase(address.getAddress())) return true;
		}
		return false;
	}

	/** The technician of the party, else every technician of its level. */
	protected static NSArray techsOfResponsibleParty(JobTicket.ResponsibleParty party)
	{
		if (party == null) return NSArray.EmptyArray;
		if (party.tech() != null) return new NSArray(party.tech());
		if (party.techGroupLevel() != null && party.techGroupLevel().techs() != null) return party.techGroupLevel().techs();
		return NSArray.EmptyArray;
	}

	/** Adds the technicians of the party to the list. */
	protected static void addResponsibleParty(NSMutableArray list, JobTicket.ResponsibleParty party, Preference aPreference)
	{
		NSArray techs = techsOfResponsibleParty(party);
		for (int i = 0; i < techs.count(); i++) {
			Tech tech = (Tech) techs.objectAtIndex(i);
			addAddress(list, tech.email(), tech.fullName(), aPreference);
		}
	}

	/** "Ticket 42: subject" with the prefix before it when one is given. */
	protected static String ticketSubject(String prefix, JobTicket aJobTicket)
	{
		String subject = EmailMessageDescriptorUtils.subjectTicketLabel() + " " + aJobTicket.jobTicketId()
			+ (MDSUtils.isEmptyOrNullString(aJobTicket.subject()) ? "" : ": " + aJobTicket.subject());
		return MDSUtils.isEmptyOrNullString(prefix) ? subject : prefix + " - " + subject;
	}

	private static String _line(String label, Object value)
	{
		return (value == null || "".equals(value.toString())) ? "" : label + ": " + value + "\n";
	}

	/** The ticket's main facts as plain text, with the link to the ticket. */
	protected static String ticketSummary(JobTicket aJobTicket)
	{
		Preference aPreference = aJobTicket.preference();
		StringBuilder text = new StringBuilder();
		text.append(_line(EmailMessageDescriptorUtils.subjectTicketLabel(), aJobTicket.jobTicketId()));
		text.append(_line("Subject", aJobTicket.subject()));
		if (aJobTicket.clientReporter() != null) text.append(_line("Client", aJobTicket.clientReporter().fullName()));
		if (aJobTicket.location() != null) text.append(_line("Location", aJobTicket.location().locationName()));
		if (aJobTicket.problemtype() != null) text.append(_line("Request Type", aJobTicket.problemtype().problemTypeName()));
		if (aJobTicket.prioritytype() != null) text.append(_line("Priority", aJobTicket.prioritytype().priorityTypeName()));
		if (aJobTicket.statustype() != null) text.append(_line("Status", aJobTicket.statustype().statusTypeName()));
		if (aJobTicket.clientTech() != null) text.append(_line("Assigned To", aJobTicket.clientTech().fullName()));
		text.append(_line("Date", _formatted(aJobTicket, aJobTicket.reportDate())));
		if (aJobTicket.dueDate() != null && aPreference.showDueDateInEmailBoolean()) text.append(_line("Due", _formatted(aJobTicket, aJobTicket.dueDate())));
		if (!MDSUtils.isEmptyOrNullString(aJobTicket.questionText())) text.append("\n").append(aJobTicket.questionText()).append("\n");
		text.append("\n").append(aPreference.loginUrlForTicket(aJobTicket)).append("\n");
		return text.toString();
	}

	/** The ticket's notes, newest first; hidden notes only when includeHidden. */
	protected static String notesText(JobTicket aJobTicket, boolean includeHidden, Number limit)
	{
		NSArray notes = aJobTicket.technotes();
		if (MDSUtils.isEmptyOrNullArray(notes)) return "";
		NSMutableArray sorted = new NSMutableArray(notes);
		java.util.Collections.sort(sorted, (a, b) -> {
			NSTimestamp da = ((TechNote) a).date(), db = ((TechNote) b).date();
			if (da == null || db == null) return (da == null) ? ((db == null) ? 0 : 1) : -1;
			return db.compareTo(da);
		});
		StringBuilder text = new StringBuilder("\nNotes:\n");
		int count = 0;
		Enumeration noteEnum = sorted.objectEnumerator();
		while (noteEnum.hasMoreElements()) {
			TechNote note = (TechNote) noteEnum.nextElement();
			if (note.isHidden() && !includeHidden) continue;
			if (limit != null && count >= limit.intValue()) break;
			text.append("\n").append(_formatted(aJobTicket, note.date()));
			if (note.clientTech() != null) text.append(" - ").append(note.clientTech().fullName());
			text.append("\n").append(note.noteText() == null ? "" : note.noteText()).append("\n");
			count++;
		}
		return count == 0 ? "" : text.toString();
	}

	private static String _formatted(JobTicket aJobTicket, NSTimestamp date)
	{
		if (date == null) return null;
		return aJobTicket.techBusinessZone().dateTimeFormatter().format(date);
	}

	/** The plain text as a simple HTML page. */
	protected static String htmlForText(String plainText)
	{
		return "<html><body><p>" + MDSUtils.escapeHTML(plainText).replaceAll("\r?\n", "<br>\n") + "</p></body></html>";
	}

	/** A message with the given subject and text, HTML too when the preference asks for it. */
	protected static Message newMessage(Preference aPreference, String subject, String plainText, String templateName)
	{
		Message message = new Message();
		message.subject = subject;
		message.plainText = plainText;
		message.templateName = templateName;
		if (aPreference.useHTMLEmailForClientsBoolean()) message.htmlText = htmlForText(plainText);
		return message;
	}
}
