/*
 * Record for an approver role with a name, a deleted value and an owning subscriber, plus a
 * to-many list of the role's per-location assignments. Plain fields go through the inherited keyed
 * get and set calls. The assignment list changes one entry at a time through helpers that act on
 * both ends of the relationship.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * An approver role per location (e.g. "Site Manager"); each location names a client for it.
 */
public class LocationApproverType extends MDSGenericRecord {

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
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

    public NSArray locationApproverTypeLocations() {
        return (NSArray)storedValueForKey("locationApproverTypeLocations");
    }

    /**
     * Goes through the two-sided helper so the added entry's side of the link is updated too, not
     * only this list.
     */
    public void addToLocationApproverTypeLocations(LocationApproverTypeLocation object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "locationApproverTypeLocations");
    }

    public void removeFromLocationApproverTypeLocations(LocationApproverTypeLocation object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "locationApproverTypeLocations");
    }
}
