package com.bravelin.whd;

import com.webobjects.foundation.NSData;

/**
 * A file to attach to an outgoing mail: its data, its file name and whether it is shown inline.
 */
public class EmailAttachment {

    private NSData _data;
    private String _fileName;
    private boolean _isInline;

    public EmailAttachment(NSData data, String fileName, boolean isInline) {
        _data = data;
        _fileName = fileName;
        _isInline = isInline;
    }

    public NSData data() {
        return _data;
    }

    public String fileName() {
        return _fileName;
    }

    public boolean isInline() {
        return _isInline;
    }

}
