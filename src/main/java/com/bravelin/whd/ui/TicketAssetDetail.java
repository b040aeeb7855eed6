package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TicketAssetDetail extends WOComponent {
    public TicketAssetDetail(WOContext aContext) {
        super(aContext);
    }
}
