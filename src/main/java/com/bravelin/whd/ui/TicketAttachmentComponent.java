package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TicketAttachmentComponent extends WOComponent {
    public TicketAttachmentComponent(WOContext aContext) {
        super(aContext);
    }
}
