package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class PluginSelectionComponent extends WOComponent {
    public PluginSelectionComponent(WOContext aContext) {
        super(aContext);
    }
}
