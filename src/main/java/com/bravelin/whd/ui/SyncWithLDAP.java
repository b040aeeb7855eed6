package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class SyncWithLDAP extends WOComponent {
    public SyncWithLDAP(WOContext aContext) {
        super(aContext);
    }
}
