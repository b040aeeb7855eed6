/*
 * Frame of a report as PDF (XSL-FO) output: renders the bodyComponent binding, the report
 * engine's component, as its content.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.AppProperties;
import com.bravelin.widgets.FOComponent;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class PdfReportContainer extends FOComponent {

    public PdfReportContainer(WOContext aContext) {
        super(aContext, AppProperties.fontsFolder());
        setContentType("application/pdf");
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        WOComponent body = (WOComponent) valueForBinding("bodyComponent");
        if (body != null) {
            body.appendToResponse(aResponse, aContext);
        }
        super.appendToResponse(aResponse, aContext);
    }
}
