/*
 * Component with no logic of its own; it only turns off automatic binding synchronization.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class MDSAjaxButton extends WOComponent {
    public MDSAjaxButton(WOContext context) {
        super(context);
    }


    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
