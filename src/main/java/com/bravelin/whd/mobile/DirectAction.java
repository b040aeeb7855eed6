/*
 * Direct-action entry point whose default action, used when a URL names no action, returns the
 * MobileMain login page.
 */
package com.bravelin.whd.mobile;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WORequest;

public class DirectAction extends er.extensions.appserver.ERXDirectAction {

    public DirectAction(WORequest aRequest) {
        super(aRequest);
    }

    public WOActionResults defaultAction() {
        return pageWithName("MobileMain");
    }
}
