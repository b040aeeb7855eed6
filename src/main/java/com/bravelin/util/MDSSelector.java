package com.bravelin.util;

import com.webobjects.appserver.WOComponent;
import com.webobjects.foundation.NSSelector;

/**
 * A method bound to the object it is called on (and its arguments), to be called later, e.g. as
 * the listener a progress page calls when it is done.
 */
public class MDSSelector {

    private final Object _object;
    private final NSSelector _selector;
    private final Object[] _arguments;

    public MDSSelector(Object object, NSSelector selector) {
        this(object, selector, null);
    }

    public MDSSelector(Object object, NSSelector selector, Object[] arguments) {
        _object = object;
        _selector = selector;
        _arguments = (arguments == null) ? new Object[0] : arguments;
    }

    /**
     * A selector that reads the component's binding when invoked, so the action bound there (in
     * the parent component) runs at that moment.
     */
    public static MDSSelector selectorForBinding(WOComponent component, String bindingName) {
        return new MDSSelector(component, new NSSelector("valueForBinding", new Class[] { String.class }),
                               new Object[] { bindingName });
    }

    public Object object() {
        return _object;
    }

    public NSSelector selector() {
        return _selector;
    }

    /** Calls the method on the object and returns its result. */
    public Object invoke() {
        return _selector.invoke(_object, _arguments);
    }

    public String toString() {
        return "<MDSSelector " + _selector + " on " + _object + ">";
    }
}
