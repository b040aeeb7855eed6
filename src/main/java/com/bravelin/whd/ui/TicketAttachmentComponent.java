/*
 * Base of the file upload panels: the uploaded file's path and flags, the session preference
 * (its attachment size limit) and the editing context (ec binding or the session's).
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

public class TicketAttachmentComponent extends WOComponent {

    /** Path of the file the browser sent. */
    public String aFilePath;
    public boolean fileTooLarge;
    public boolean uploadAttempted;
    public boolean defaultAction;
    private boolean _uploadComplete;

    public TicketAttachmentComponent(WOContext aContext) {
        super(aContext);
    }

    public Preference aPreference() {
        return ((Session) session()).aPreference();
    }

    public EOEditingContext ec() {
        EOEditingContext ec = (EOEditingContext) valueForBinding("ec");
        return ec != null ? ec : session().defaultEditingContext();
    }

    public boolean uploadComplete() {
        return _uploadComplete;
    }

    /** Records the upload's end and passes it to the uploadComplete binding. */
    public void setUploadComplete(boolean value) {
        _uploadComplete = value;
        uploadAttempted = true;
        if (canSetValueForBinding("uploadComplete")) {
            setValueForBinding(Boolean.valueOf(value), "uploadComplete");
        }
    }
}
