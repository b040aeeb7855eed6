package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DBUpdateProgress extends WOComponent {
    public DBUpdateProgress(WOContext aContext) {
        super(aContext);
    }
}
