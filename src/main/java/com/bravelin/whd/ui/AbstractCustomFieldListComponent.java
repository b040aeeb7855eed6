package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class AbstractCustomFieldListComponent extends WOComponent {
    public AbstractCustomFieldListComponent(WOContext aContext) {
        super(aContext);
    }
}
