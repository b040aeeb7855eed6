package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DetailComponent extends WOComponent {
    public DetailComponent(WOContext aContext) {
        super(aContext);
    }
}
