/*
 * Record for a manufacturer with a short name and a full name, a deleted value, an owning
 * subscriber and a to-many list of models. Fields are read and set by key. Models change one at a
 * time through the two-sided helpers, which also update each model's side of the link.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Maker of asset models.
 */
public class Manufacturer extends MDSGenericRecord {

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    /**
     * Kept apart from name(), and nothing here fills one from the other, so either may be null
     * while the other is set.
     */
    public String fullName() {
        return (String)storedValueForKey("fullName");
    }

    public void setFullName(String value) {
        takeStoredValueForKey(value, "fullName");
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

    public NSArray models() {
        return (NSArray)storedValueForKey("models");
    }

    public void addToModels(Model object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "models");
    }

    public void removeFromModels(Model object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "models");
    }
}
