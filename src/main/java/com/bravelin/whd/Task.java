/*
 * Schedules a series of ticket templates for a client. sortedTaskElements orders the elements by
 * their elementOrder key, and runTask opens the ticket of the first element and then, for
 * scheduled runs, moves nextRunDate on. The interval count and unit feed an MDSTimePeriod, and the
 * new date is computed on a work calendar from the subscriber's default business zone. A scheduled
 * run whose period is not NEVER therefore needs the subscriber, its preference and that zone to be
 * set. The remaining getters and setters read or write values stored under their own keys.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSTimePeriod;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * A scheduled series of ticket templates (task elements) run for a client at a set interval.
 */
public class Task extends MDSGenericRecord {

    /** The elements in order. */
    public NSArray sortedTaskElements() {
        // A null relationship is treated as empty, so both the sort and the element count in
        // runTask work on an array rather than null.
        NSArray elements = taskElements() == null ? NSArray.EmptyArray : taskElements();
        // Sorts a new array ascending by elementOrder; the stored relationship keeps its own
        // order.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(elements,
            new NSArray(new EOSortOrdering("elementOrder", EOSortOrdering.CompareAscending)));
    }

    /**
     * Creates the ticket of the first element for the task's client and, unless run by hand,
     * moves the next run date on by the task's interval (no next run for a NEVER interval).
     */
    public void runTask(boolean isManualRun, Tech runningTech) {
        NSArray elements = sortedTaskElements();
        // With no elements no ticket is created, yet a scheduled run still moves the next run date
        // on.
        if (elements.count() > 0) {
            ((TaskElement) elements.objectAtIndex(0)).createTicket(client());
        }
        // A manual run leaves nextRunDate alone, so running by hand does not shift the schedule.
        if (!isManualRun) {
            // A null count becomes 0 and a null unit becomes NEVER, so a task with no unit stored
            // gets a null next run date after its next scheduled run.
            MDSTimePeriod period = new MDSTimePeriod(runInterval() == null ? new Integer(0) : new Integer(runInterval().intValue()),
                runIntervalUnit() == null ? MDSTimePeriod.NEVER : new Integer(runIntervalUnit().intValue()));
            if (period.isNever()) {
                setNextRunDate(null);
            } else {
                // The period is applied to the previously scheduled date rather than to the time
                // of the run; only when no date is set yet does it start from now.
                NSTimestamp from = nextRunDate() == null ? new NSTimestamp() : nextRunDate();
                setNextRunDate(period.timeFromCalendarDate(subscriber().preference().defaultBusinessZone().newWorkCalendarForTimestamp(from)));
            }
        }
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public NSTimestamp nextRunDate() {
        return (NSTimestamp)storedValueForKey("nextRunDate");
    }

    public void setNextRunDate(NSTimestamp value) {
        takeStoredValueForKey(value, "nextRunDate");
    }

    public Number runInterval() {
        return (Number)storedValueForKey("runInterval");
    }

    public void setRunInterval(Number value) {
        takeStoredValueForKey(value, "runInterval");
    }

    public Number runIntervalUnit() {
        return (Number)storedValueForKey("runIntervalUnit");
    }

    public void setRunIntervalUnit(Number value) {
        takeStoredValueForKey(value, "runIntervalUnit");
    }

    public Number enabled() {
        return (Number)storedValueForKey("enabled");
    }

    public void setEnabled(Number value) {
        takeStoredValueForKey(value, "enabled");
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

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }

    public NSArray taskElements() {
        return (NSArray)storedValueForKey("taskElements");
    }

    public void addToTaskElements(TaskElement object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "taskElements");
    }

    public void removeFromTaskElements(TaskElement object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "taskElements");
    }
}
