/*
 * Ticket priority record: a name, a display order, a soft-delete flag, and reminder intervals for
 * techs and for clients, each kept as a count and a unit, plus its alerts and tickets. The period
 * methods turn each count and unit pair into an MDSTimePeriod, reading a missing value as 0.
 * reverseSortedAlerts gives the alerts by descending level for code that wants the highest level
 * first.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSTimePeriod;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * Ticket priority with its alert levels and reminder intervals.
 */
public class PriorityType extends MDSGenericRecord {

    /** Interval between repeated tech alerts. */
    public MDSTimePeriod reminderIntervalPeriod() {
        // Example: a reminder interval of 2 and a null unit give MDSTimePeriod(2, 0).
        return new MDSTimePeriod(_int(reminderInterval()), _int(reminderIntervalUnit()));
    }

    /** Interval between client reminders; a NEVER unit turns them off. */
    public MDSTimePeriod clientReminderIntervalPeriod() {
        return new MDSTimePeriod(_int(clientReminderInterval()), _int(clientReminderIntervalUnit()));
    }

    private static Integer _int(Number n) {
        // Converts any Number, such as a BigDecimal from the database, to an Integer by
        // truncation, so 2.7 becomes 2. A null becomes 0, so the period constructors never get
        // null.
        return n == null ? new Integer(0) : new Integer(n.intValue());
    }

    /** The alerts, highest level first. */
    public NSArray reverseSortedAlerts() {
        // A null relationship counts as empty, so the sort always gets an array.
        NSArray list = alerts() == null ? NSArray.EmptyArray : alerts();
        // Returns a new sorted array; the relationship's own array is not reordered.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(list,
            new NSArray(new EOSortOrdering("level", EOSortOrdering.CompareDescending)));
    }

    public Number priorityTypeId() {
        return (Number)storedValueForKey("priorityTypeId");
    }

    public void setPriorityTypeId(Number value) {
        takeStoredValueForKey(value, "priorityTypeId");
    }

    public String priorityTypeName() {
        return (String)storedValueForKey("priorityTypeName");
    }

    public void setPriorityTypeName(String value) {
        takeStoredValueForKey(value, "priorityTypeName");
    }

    public Number displayOrder() {
        return (Number)storedValueForKey("displayOrder");
    }

    public void setDisplayOrder(Number value) {
        takeStoredValueForKey(value, "displayOrder");
    }

    public Number reminderInterval() {
        return (Number)storedValueForKey("reminderInterval");
    }

    public void setReminderInterval(Number value) {
        takeStoredValueForKey(value, "reminderInterval");
    }

    public Number reminderIntervalUnit() {
        return (Number)storedValueForKey("reminderIntervalUnit");
    }

    public void setReminderIntervalUnit(Number value) {
        takeStoredValueForKey(value, "reminderIntervalUnit");
    }

    public Number clientReminderInterval() {
        return (Number)storedValueForKey("clientReminderInterval");
    }

    public void setClientReminderInterval(Number value) {
        takeStoredValueForKey(value, "clientReminderInterval");
    }

    /**
     * Forms the client reminder period together with clientReminderInterval.
     */
    public Number clientReminderIntervalUnit() {
        return (Number)storedValueForKey("clientReminderIntervalUnit");
    }

    public void setClientReminderIntervalUnit(Number value) {
        takeStoredValueForKey(value, "clientReminderIntervalUnit");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray alerts() {
        return (NSArray)storedValueForKey("alerts");
    }

    public void addToAlerts(Alert object) {
        // Goes through both sides, so the alert's side of the relationship is set as well.
        addObjectToBothSidesOfRelationshipWithKey(object, "alerts");
    }

    public void removeFromAlerts(Alert object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "alerts");
    }

    public NSArray jobtickets() {
        return (NSArray)storedValueForKey("jobtickets");
    }

    public void addToJobtickets(JobTicket object) {
        // Goes through both sides, so the ticket's side of the relationship is set as well.
        addObjectToBothSidesOfRelationshipWithKey(object, "jobtickets");
    }

    public void removeFromJobtickets(JobTicket object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "jobtickets");
    }
}
