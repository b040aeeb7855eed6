/*
 * Holds the bytes of a logo image as NSData together with the Preference it belongs to; both are
 * read and written as stored values by key, with no checks on the data.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSData;

/**
 * Logo image printed on invoices.
 */
public class BillingLogo extends MDSGenericRecord {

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
