/*
 * Log entry of one inventory change at a location: the part, the tech, the date, the count, a note
 * and whether the inventory was zeroed. The zeroed flag is stored as a number, with a boolean
 * getter and setter wrapped around it.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * Record of parts added to (or zeroed at) a part location by a tech.
 */
public class PartAdd extends MDSGenericRecord {

    public String note() {
        return (String)storedValueForKey("note");
    }

    public void setNote(String value) {
        takeStoredValueForKey(value, "note");
    }

    public Number count() {
        return (Number)storedValueForKey("count");
    }

    public void setCount(Number value) {
        takeStoredValueForKey(value, "count");
    }

    public Number wasInventoryZeroed() {
        return (Number)storedValueForKey("wasInventoryZeroed");
    }

    public void setWasInventoryZeroed(Number value) {
        takeStoredValueForKey(value, "wasInventoryZeroed");
    }

    public boolean wasInventoryZeroedBoolean() {
        // Any non-zero value reads as true; null reads as false, so an unset flag means not
        // zeroed.
        return wasInventoryZeroed() != null && wasInventoryZeroed().intValue() != 0;
    }

    public void setWasInventoryZeroedBoolean(boolean value) {
        // Always stores 1 or 0, so a value written here reads back the same through
        // wasInventoryZeroedBoolean.
        setWasInventoryZeroed(new Integer(value ? 1 : 0));
    }

    public NSTimestamp addDate() {
        return (NSTimestamp)storedValueForKey("addDate");
    }

    public void setAddDate(NSTimestamp value) {
        takeStoredValueForKey(value, "addDate");
    }

    public Part part() {
        return (Part)storedValueForKey("part");
    }

    public void setPart(Part value) {
        takeStoredValueForKey(value, "part");
    }

    /**
     * A general Location record, the same type PartLocationPart uses for its part location.
     */
    public Location location() {
        return (Location)storedValueForKey("location");
    }

    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }

    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }
}
