package com.bravelin.whd;

import com.webobjects.foundation.NSData;

/**
 * Logo shown on the login and client pages in place of the standard one.
 */
public class CustomLogo extends MDSGenericRecord {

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
