package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TextResponsesPopup extends WOComponent {
    public TextResponsesPopup(WOContext aContext) {
        super(aContext);
    }
}
