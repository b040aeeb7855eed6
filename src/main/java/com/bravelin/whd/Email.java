/*
 * Record accessors for a stored mail: subject, body and date are each read and written directly
 * under the stored key of the same name, cast to the declared type, with no conversion or checks.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * A mail kept by the help desk (task reminders).
 */
public class Email extends MDSGenericRecord {

    public String subject() {
        return (String)storedValueForKey("subject");
    }

    public void setSubject(String value) {
        takeStoredValueForKey(value, "subject");
    }

    public String body() {
        return (String)storedValueForKey("body");
    }

    public void setBody(String value) {
        takeStoredValueForKey(value, "body");
    }

    public NSTimestamp date() {
        return (NSTimestamp)storedValueForKey("date");
    }

    public void setDate(NSTimestamp value) {
        takeStoredValueForKey(value, "date");
    }
}
