package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class Preferences extends WOComponent {
    public Preferences(WOContext aContext) {
        super(aContext);
    }
}
