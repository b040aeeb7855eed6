package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TicketDetailsTab extends WOComponent {
    public TicketDetailsTab(WOContext aContext) {
        super(aContext);
    }
}
