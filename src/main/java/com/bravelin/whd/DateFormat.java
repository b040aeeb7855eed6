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

    /** How the format shows to users, e.g. "mm/dd/yy". */
    public String displayString() {
        return (String)storedValueForKey("displayString");
    }

    public void setDisplayString(String value) {
        takeStoredValueForKey(value, "displayString");
    }
}
