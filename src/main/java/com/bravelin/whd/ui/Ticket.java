package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class Ticket extends WOComponent {
    public Ticket(WOContext aContext) {
        super(aContext);
    }
}
