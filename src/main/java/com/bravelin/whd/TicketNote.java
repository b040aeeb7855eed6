package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * A note on a ticket, written by a tech (TechNote) or a client (ClientNote).
 */
public interface TicketNote {

    public String noteText();
    public NSTimestamp date();
    public JobTicket jobticket();

}
