/*
 * Holds one billable rate: a name, a BigDecimal amount, travel and default flags as numbers, a
 * deleted flag and its subscriber, plus a to-many relationship to Location records. Each value is
 * read and written by key, and locations change through methods that also update the inverse side
 * on each Location.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import java.math.BigDecimal;

/**
 * Hourly rate that a tech note is billed at; travel rates are taxed only when the preference says so.
 */
public class BillingRate extends MDSGenericRecord {

    /**
     * name() and setName() use the stored key rateName rather than name, so key-value code asking
     * for name goes through these methods while storage and fetches use rateName.
     */
    public String name() {
        return (String)storedValueForKey("rateName");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "rateName");
    }

    /**
     * A BigDecimal keeps exact decimal digits, so an amount such as 42.50 is not rounded through a
     * double.
     */
    public BigDecimal rateValue() {
        return (BigDecimal)storedValueForKey("rateValue");
    }

    public void setRateValue(BigDecimal value) {
        takeStoredValueForKey(value, "rateValue");
    }

    /**
     * Stored as numbers rather than booleans, so callers must decide how null and values other
     * than 0 or 1 count.
     */
    public Number isTravel() {
        return (Number)storedValueForKey("isTravel");
    }

    public void setIsTravel(Number value) {
        takeStoredValueForKey(value, "isTravel");
    }

    public Number isDefault() {
        return (Number)storedValueForKey("isDefault");
    }

    public void setIsDefault(Number value) {
        takeStoredValueForKey(value, "isDefault");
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

    public NSArray locations() {
        return (NSArray)storedValueForKey("locations");
    }

    /**
     * Also sets the inverse relationship on the Location, so both sides agree after one call.
     */
    public void addToLocations(Location object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "locations");
    }

    public void removeFromLocations(Location object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "locations");
    }
}
