package com.bravelin.whd;

import com.webobjects.foundation.NSData;

/**
 * Logo image embedded in e-mails sent by the help desk.
 */
public class EmailLogo extends MDSGenericRecord {

    public NSData imageData() {
        return (NSData)storedValueForKey("imageData");
    }

    public void setImageData(NSData value) {
        takeStoredValueForKey(value, "imageData");
    }

    public Preference preference() {
        return (Preference)storedValueForKey("preference");
    }

    public void setPreference(Preference value) {
        takeStoredValueForKey(value, "preference");
    }
}
