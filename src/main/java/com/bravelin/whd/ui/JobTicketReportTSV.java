package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class JobTicketReportTSV extends WOComponent {
    public JobTicketReportTSV(WOContext aContext) {
        super(aContext);
    }
}
