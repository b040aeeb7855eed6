package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class PdfReportContainer extends WOComponent {
    public PdfReportContainer(WOContext aContext) {
        super(aContext);
    }
}
