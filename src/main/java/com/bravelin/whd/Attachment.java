package com.bravelin.whd;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

/**
 * A file attached to a record (ticket attachments and the like).
 */
public interface Attachment {

    public String fileName();
    public void setFileName(String value);
    public NSData fileData();
    public void setFileData(NSData value);
    public void setUploadDate(NSTimestamp value);

}
