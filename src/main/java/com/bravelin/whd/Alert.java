package com.bravelin.whd;

import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * Alert level of a priority type; its conditions (not updated, not assigned...) trigger it.
 */
public class Alert extends MDSGenericRecord {

    /** Base of the CSS class names that draw this alert's level, e.g. "alertLevel2". */
    public String cssBase() {
        return "alertLevel" + (level() == null ? 0 : level().intValue());
    }

    /** The conditions, most critical (highest display order) first. */
    public NSArray reverseSortedConditions() {
        NSArray conds = conditions() == null ? NSArray.EmptyArray : conditions();
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(conds,
            new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareDescending)));
    }

    public Number level() {
        return (Number)storedValueForKey("level");
    }

    public void setLevel(Number value) {
        takeStoredValueForKey(value, "level");
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public PriorityType priorityType() {
        return (PriorityType)storedValueForKey("priorityType");
    }

    public void setPriorityType(PriorityType value) {
        takeStoredValueForKey(value, "priorityType");
    }

    public NSArray conditions() {
        return (NSArray)storedValueForKey("conditions");
    }

    public void addToConditions(Condition object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "conditions");
    }

    public void removeFromConditions(Condition object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "conditions");
    }
}
