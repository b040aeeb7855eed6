package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ClientTools extends WOComponent {
    public ClientTools(WOContext aContext) {
        super(aContext);
    }
}
