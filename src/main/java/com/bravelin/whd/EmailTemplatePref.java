/*
 * Holds the display positions of the sections of an email template, plus a flag for showing the
 * recipients section, all read and written by key through the inherited stored-value methods. The
 * recipients position is the only getter that falls back to a default. An in-memory new flag sits
 * beside the stored values, and setToDefaultValues fills the four positions 1 to 4.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;

import org.apache.log4j.Logger;

public class EmailTemplatePref extends MDSGenericRecord {

	private static Logger _logger = LoggerUtils.getLogger(EmailTemplatePref.class);
	
	public EmailTemplatePref() {
		super();
	}

	
	public Number clientInfoDisplayOrder() {
		return (Number) storedValueForKey("clientInfoDisplayOrder");
	}

	public void setClientInfoDisplayOrder(Number value) {
		takeStoredValueForKey(value, "clientInfoDisplayOrder");
	}

	public Number ticketInfoDisplayOrder() {
		return (Number) storedValueForKey("ticketInfoDisplayOrder");
	}

	public void setTicketInfoDisplayOrder(Number value) {
		takeStoredValueForKey(value, "ticketInfoDisplayOrder");
	}

	public Number notesDisplayOrder() {
		return (Number) storedValueForKey("notesDisplayOrder");
	}

	public void setNotesDisplayOrder(Number value) {
		takeStoredValueForKey(value, "notesDisplayOrder");
	}

	public Number recipientsDisplayOrder() {
		// A missing stored value is replaced by DEFAULT_RECIPIENTS_DISPLAY_ORDER, so this getter
		// never returns null, unlike the other position getters; each call logs the result at
		// debug level.
		Number recipientsDisplayOrder = (Number) storedValueForKey("recipientsDisplayOrder");
		if ( recipientsDisplayOrder == null )
			recipientsDisplayOrder = DEFAULT_RECIPIENTS_DISPLAY_ORDER;
		
		_logger.debug( "EmailTemplatePref.recipientsDisplayOrder(): returning " + recipientsDisplayOrder );
		return recipientsDisplayOrder;
	}

	public void setRecipientsDisplayOrder(Number value) {
		takeStoredValueForKey(value, "recipientsDisplayOrder");
	}

	/**
	 * Shared by the getter's fallback and setToDefaultValues, so an unset record and a reset
	 * record report the same position.
	 */
	public static final Integer DEFAULT_RECIPIENTS_DISPLAY_ORDER = new Integer( 4 );
	
	public Number showRecipientsSection() {
		return (Number) storedValueForKey("showRecipientsSection");
	}

	public void setShowRecipientsSection(Number value) {
		takeStoredValueForKey(value, "showRecipientsSection");
	}

	/**
	 * Kept only in this object, not through takeStoredValueForKey, so it is not among the record's
	 * stored values and starts false on every instance.
	 */
	private boolean _isNew = false;

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(final boolean value) {
		_isNew = value;
	}

	/**
	 * Assigns positions 1, 2, 3 and the default 4 to client info, ticket info, notes and
	 * recipients; showRecipientsSection is left as it is.
	 */
	public void setToDefaultValues() {
		setClientInfoDisplayOrder(new Integer(1));
		setTicketInfoDisplayOrder(new Integer(2));
		setNotesDisplayOrder(new Integer(3));
		setRecipientsDisplayOrder(DEFAULT_RECIPIENTS_DISPLAY_ORDER);
	}
	

}
