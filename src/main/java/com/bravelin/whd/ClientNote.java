/*
 * Stores a note that a client adds to a job ticket and presents it through the TicketNote
 * interface with fixed values: never a tech note, never hidden, zero billing minutes and no date
 * override. The date is stamped at the first validateForSave after insertion. The text helpers
 * collapse whitespace, put a placeholder in place of an empty note, and cut long text to 140
 * characters.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSTimestamp;

import java.text.Format;

public class ClientNote 
	extends MDSGenericRecord 
	implements TicketNote {

	/**
	 * Maximum length of htmlShortDescription, including the three-dot suffix.
	 */
	public static final int CHARS_IN_UPDATE_MESSAGE = 140;
	
	private boolean _isNew = false;

	public void awakeFromInsertion(EOEditingContext ed) {
		super.awakeFromInsertion(ed);
		_isNew = true;
	}

	public void validateForSave() {
		super.validateForSave();
		if (_isNew) {
			// Only the first save after insertion sets the date, so later edits keep the original
			// timestamp; awakeFromInsertion sets the flag this reads.
			setDate(new NSTimestamp());
		}
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	//
	// FAQ-formatted methods
	//

	public String faqFormattedNoteTextForHtmlWithJavascript() {
		// Both FAQ methods fetch the shared formatter from the application under the key
		// bbCodeFormatter and format the raw note text the same way.
		Format bbCodeFormatter = (Format) WOApplication.application().valueForKey("bbCodeFormatter");
		return bbCodeFormatter.format(noteText());
	}

	public String faqFormattedNoteTextForHtml() {
		Format bbCodeFormatter = (Format) WOApplication.application().valueForKey("bbCodeFormatter");
		return bbCodeFormatter.format(noteText());
	}

	public Number id() {
		return (Number) storedValueForKey("id");
	}
	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}
	
	public Number jobTicketId() {
		return (Number) storedValueForKey("jobTicketId");
	}
	public void setJobTicketId(Number value) {
		takeStoredValueForKey(value, "jobTicketId");
	}

	public String noteText() {
		return (String) storedValueForKey("noteText");
	}
	
	public String htmlShortDescription() {
		String msg = htmlFullText();
		if (msg != null) {
			if (htmlFullText().length() > ClientNote.CHARS_IN_UPDATE_MESSAGE) {
				// A 200-character text becomes its first 137 characters plus "...", exactly 140;
				// text of 140 characters or fewer is returned whole. msg is never null here,
				// because htmlFullText substitutes a placeholder.
				msg = msg.substring(0, ClientNote.CHARS_IN_UPDATE_MESSAGE - 3) + "...";
			}
		}
		return msg;
	}
	
	public String htmlFullText() {
		String msg = noteText();
		if (MDSUtils.isEmptyOrNullString(msg)) {
			msg = "[Empty note]";
		} else {
			// Each run of spaces, tabs or line breaks becomes one space, so a multi-line note
			// displays on a single line.
			msg = msg.replaceAll("\\s+", " ");
		}
		return msg;
	}
	
	public void setNoteText(String value) {
		takeStoredValueForKey(value, "noteText");
	}
	
	public NSTimestamp date() {
		return (NSTimestamp) storedValueForKey("date");
	}
	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}
	
	public Number clientId() {
		return (Number) storedValueForKey("clientId");
	}
	public void setClientId(Number value) {
		takeStoredValueForKey(value, "clientId");
	}
	
	public JobTicket jobticket() {
		return (JobTicket)storedValueForKey("jobticket");
	}
	public void setJobticket(JobTicket value) {
		takeStoredValueForKey(value, "jobticket");
	}
	
	public Client client() {
		return (Client)storedValueForKey("client");
	}
	public void setClient(Client value) {
		takeStoredValueForKey(value, "client");
	}
	
	//
	// TicketNote implementation
	//
	
	public String creator() {
		// Returns an empty string, not null, when no client is linked.
		if (client() != null) {
			return client().lastFirst();
		} else {
			return "";
		}
	}
	
	public NSTimestamp creationDate() {
		return date();
	}
	
	public String hiddenSymbol() {
		return "/helpdesk/checkmark2.gif";
	}

	public boolean isTechNote() {
		return false;
	}
	
	public boolean isHidden() {
		return false;
	}
	
	public Number billingMinutes() {
		return new Integer(0);
	}

	public Number dateOverride() {
		return null;
	}
	
	public EOEnterpriseObject creatorObject() {
		return client();
	}
	
}
