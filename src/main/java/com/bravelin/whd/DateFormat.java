package com.bravelin.whd;


/**
 * Date format choice (e.g. "%m/%d/%Y") for business zones and the preference.
 */
public class DateFormat extends MDSGenericRecord {

    /** The strftime-style pattern of this format. */
    public String toString() {
        return format();
    }

    public String format() {
        return (String)storedValueForKey("format");
    }

    public void setFormat(String value) {
        takeStoredValueForKey(value, "format");
    }

    public String displayName() {
        return (String)storedValueForKey("displayName");
    }

    public void setDisplayName(String value) {
        takeStoredValueForKey(value, "displayName");
    }
}
