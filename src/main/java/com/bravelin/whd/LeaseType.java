/*
 * Record for a lease type with a name, a numeric deleted value and an owning subscriber, each read
 * and written by key through the inherited stored-value calls. The subscriber is kept both as a
 * number and as an object, and the two are set separately.
 */
package com.bravelin.whd;


/**
 * Kind of lease an asset's purchase order can carry.
 */
public class LeaseType extends MDSGenericRecord {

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
}
