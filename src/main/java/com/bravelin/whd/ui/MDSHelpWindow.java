package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class MDSHelpWindow extends WOComponent {
    public MDSHelpWindow(WOContext aContext) {
        super(aContext);
    }
}
