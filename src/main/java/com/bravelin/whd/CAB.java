/*
 * Holds a change advisory board's name, deleted flag, owning subscriber and member clients as
 * stored attributes read and written by key. Membership changes go through addToClients and
 * removeFromClients, so the board's list and the client's side of the relationship change
 * together.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Change advisory board: a named group of clients who vote on an approval step.
 */
public class CAB extends MDSGenericRecord {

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

    public NSArray clients() {
        return (NSArray)storedValueForKey("clients");
    }

    /**
     * Also sets the inverse side on the client if the model defines one, so both lists stay in
     * step without a second call.
     */
    public void addToClients(Client object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "clients");
    }

    public void removeFromClients(Client object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "clients");
    }
}
