package com.bravelin.whd;


/**
 * Count of one part at one part location.
 */
public class PartLocationPart extends MDSGenericRecord {

    /** Adds to the count; an unset count counts as 0. */
    public void addCount(int amount) {
        setCount(new Integer((count() == null ? 0 : count().intValue()) + amount));
    }

    public Number count() {
        return (Number)storedValueForKey("count");
    }

    public void setCount(Number value) {
        takeStoredValueForKey(value, "count");
    }

    public Part part() {
        return (Part)storedValueForKey("part");
    }

    public void setPart(Part value) {
        takeStoredValueForKey(value, "part");
    }

    public Location partLocation() {
        return (Location)storedValueForKey("partLocation");
    }

    public void setPartLocation(Location value) {
        takeStoredValueForKey(value, "partLocation");
    }
}
