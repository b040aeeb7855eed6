/*
 * Drawer of the LDAP connection editor: an empty panel placeholder the editor fills in its own
 * template.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TestComponent extends WOComponent {
    public TestComponent(WOContext aContext) {
        super(aContext);
    }
}
