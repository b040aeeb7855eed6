package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class Invoice extends WOComponent {
    public Invoice(WOContext aContext) {
        super(aContext);
    }
}
