package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TechGroupContainer extends WOComponent {
    public TechGroupContainer(WOContext aContext) {
        super(aContext);
    }
}
