/*
 * Holds one status value that assets point to: a name, a deleted flag, a client visibility flag
 * and the owning subscriber, kept both as an id and as a relationship, all read and written by
 * key.
 */
package com.bravelin.whd;


/**
 * Status an asset can have (in use, in repair, retired...).
 */
public class AssetStatus extends MDSGenericRecord {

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

    /**
     * Asset.statusIsVisibleToClient hides an asset's status only when this equals Integer 0; null
     * or a non-zero value lets clients see it.
     */
    public Number isVisibleToClient() {
        return (Number)storedValueForKey("isVisibleToClient");
    }

    public void setIsVisibleToClient(Number value) {
        takeStoredValueForKey(value, "isVisibleToClient");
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
}
