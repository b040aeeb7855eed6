/*
 * Page component whose only code is construction from its request context.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ShiftClickToggleAllScript extends WOComponent {

    public ShiftClickToggleAllScript(WOContext context) {
        super(context);
    }

}
