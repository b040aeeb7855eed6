package com.bravelin.whd;

/**
 * A line of a history list (ticket history, report schedule history) as shown by TicketHistory.
 * The entry types below extend the ones of HistoryEntry (0 to 2).
 */
public interface HistoryEntryProvider {

    /** Type of an entry that records an e-mail sent. */
    public static final Integer EMAIL = new Integer(3);

    /** Type of an entry that records an e-mail that could not be sent or was sent with errors. */
    public static final Integer EMAIL_WITH_ERROR = new Integer(4);

    /** The type of the entry. */
    public Number type();
}
