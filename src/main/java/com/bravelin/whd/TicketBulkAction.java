package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Bulk action on tickets; a quick ticket creates a ticket from the stored values instead, and
 * its parent is the problem ticket new incidents are linked to.
 */
public class TicketBulkAction extends BulkAction {

    public Number isQuickTicket() {
        return (Number)storedValueForKey("isQuickTicket");
    }

    public void setIsQuickTicket(Number value) {
        takeStoredValueForKey(value, "isQuickTicket");
    }

    public JobTicket parent() {
        return (JobTicket)storedValueForKey("parent");
    }

    public void setParent(JobTicket value) {
        takeStoredValueForKey(value, "parent");
    }

    public NSArray attachments() {
        return (NSArray)storedValueForKey("attachments");
    }

    public void addToAttachments(TicketAttachment object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "attachments");
    }

    public void removeFromAttachments(TicketAttachment object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "attachments");
    }
}
