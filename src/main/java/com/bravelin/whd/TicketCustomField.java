package com.bravelin.whd;


/**
 * Custom field value of a ticket.
 */
public class TicketCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomField.TICKET_TYPE;
    }

}
