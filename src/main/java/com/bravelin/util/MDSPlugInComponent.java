package com.bravelin.util;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Base of the components that plug-ins (discovery engines, reports) contribute. Their values come
 * through valueForBinding, so bindings are not pushed into instance variables.
 */
public abstract class MDSPlugInComponent extends WOComponent {

    public MDSPlugInComponent(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
