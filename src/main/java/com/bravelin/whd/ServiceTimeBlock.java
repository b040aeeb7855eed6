package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * Block of prepaid service minutes bought for a location, valid until its expiration date.
 */
public class ServiceTimeBlock extends MDSGenericRecord {

    public Number minutes() {
        return (Number)storedValueForKey("minutes");
    }

    public void setMinutes(Number value) {
        takeStoredValueForKey(value, "minutes");
    }

    /** The minutes the block counts for: those charged to it once it has expired, else all its minutes. */
    public Number timeActual() {
        return minutesUsed() != null ? minutesUsed() : minutes();
    }

    public Number minutesUsed() {
        return (Number)storedValueForKey("minutesUsed");
    }

    public void setMinutesUsed(Number value) {
        takeStoredValueForKey(value, "minutesUsed");
    }

    public NSTimestamp startDate() {
        return (NSTimestamp)storedValueForKey("startDate");
    }

    public void setStartDate(NSTimestamp value) {
        takeStoredValueForKey(value, "startDate");
    }

    public NSTimestamp expirationDate() {
        return (NSTimestamp)storedValueForKey("expirationDate");
    }

    public void setExpirationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "expirationDate");
    }

    public Location location() {
        return (Location)storedValueForKey("location");
    }

    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }
}
