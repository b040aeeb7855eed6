package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TicketListPrintView extends WOComponent {
    public TicketListPrintView(WOContext aContext) {
        super(aContext);
    }
}
