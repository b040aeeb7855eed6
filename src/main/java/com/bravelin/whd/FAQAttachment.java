/*
 * Persistent record of a file attached to an FAQ, implementing Attachment. Each accessor reads or
 * writes one stored key (file name, data, upload date, content type, owning FAQ) and casts it to
 * the declared type, with no checks or defaults.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

/**
 * File attached to an FAQ.
 */
public class FAQAttachment extends MDSGenericRecord implements Attachment {

    public String fileName() {
        return (String)storedValueForKey("fileName");
    }

    public void setFileName(String value) {
        takeStoredValueForKey(value, "fileName");
    }

    public NSData fileData() {
        return (NSData)storedValueForKey("fileData");
    }

    public void setFileData(NSData value) {
        takeStoredValueForKey(value, "fileData");
    }

    public NSTimestamp uploadDate() {
        return (NSTimestamp)storedValueForKey("uploadDate");
    }

    public void setUploadDate(NSTimestamp value) {
        takeStoredValueForKey(value, "uploadDate");
    }

    public String contentType() {
        return (String)storedValueForKey("contentType");
    }

    public void setContentType(String value) {
        takeStoredValueForKey(value, "contentType");
    }

    public FAQ faq() {
        return (FAQ)storedValueForKey("faq");
    }

    /**
     * Sets this record's side of the link only; addObjectToBothSidesOfRelationshipWithKey is the
     * call that also updates the FAQ's side.
     */
    public void setFaq(FAQ value) {
        takeStoredValueForKey(value, "faq");
    }
}
