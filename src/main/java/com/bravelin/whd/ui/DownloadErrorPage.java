/*
 * Page shown when a download cannot be made: a heading and the error.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class DownloadErrorPage extends WOComponent {

    public String headingMessage;
    public String errorMessage;

    public DownloadErrorPage(WOContext aContext) {
        super(aContext);
    }

    /**
     * The page markup is written by hand after the template's own output.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        // Both texts are HTML-escaped before they go into the heading and the paragraph, so markup
        // inside an error message is shown as plain text.
        aResponse.appendContentString("<html><body><h2>" + MDSUtils.escapeHTML(headingMessage)
                + "</h2><p>" + MDSUtils.escapeHTML(errorMessage) + "</p></body></html>");
    }
}
