/*
 * Popup showing the help text of a label (labelName, dictionaryKey).
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class MDSHelpWindow extends WOComponent {

    public String labelName;
    public String dictionaryKey;
    public String helpText;
    public boolean editMode;

    public MDSHelpWindow(WOContext aContext) {
        super(aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        // A null label or help text is shown as an empty string. Both are HTML-escaped, so any
        // markup in the help text is shown as text. Only labelName and helpText are written into
        // the page.
        aResponse.appendContentString("<html><body><h3>" + MDSUtils.escapeHTML(labelName == null ? "" : labelName)
                + "</h3><p>" + MDSUtils.escapeHTML(helpText == null ? "" : helpText) + "</p></body></html>");
    }
}
