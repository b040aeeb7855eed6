package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DownloadErrorPage extends WOComponent {
    public DownloadErrorPage(WOContext aContext) {
        super(aContext);
    }
}
