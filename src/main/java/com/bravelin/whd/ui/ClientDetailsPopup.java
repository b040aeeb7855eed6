package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ClientDetailsPopup extends WOComponent {
    public ClientDetailsPopup(WOContext aContext) {
        super(aContext);
    }
}
