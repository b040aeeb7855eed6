/* Stand-in for the WebObjects class com.webobjects.appserver.WOComponent, written from this project's callers. */
package com.webobjects.appserver;

import com.webobjects.appserver._private.WODynamicGroup;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSValidation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A page or a part of a page. It takes part in the three request phases
 * (takeValuesFromRequest, invokeAction, appendToResponse). No template is read or rendered: the
 * template is empty, so a response holds only what the component's own code writes. Bindings are
 * the values its creator gave it (none for a page made by pageWithName).
 */
public class WOComponent extends WOElement implements WOActionResults, NSKeyValueCodingAdditions, NSValidation, Cloneable {

    private WOContext _context;
    private WOComponent _parent;
    protected final NSMutableDictionary<String, Object> _keyAssociations = new NSMutableDictionary<String, Object>();

    public WOComponent(WOContext aContext) {
        _context = aContext;
    }

    // environment

    /** The context of the request this component currently takes part in. */
    public WOContext context() {
        return _context;
    }

    public WOSession session() {
        return _context == null ? null : _context.session();
    }

    public boolean hasSession() {
        return _context != null && _context.hasSession();
    }

    public WOApplication application() {
        return WOApplication.application();
    }

    public WOComponent pageWithName(String aName) {
        return application().pageWithName(aName, context());
    }

    /** The component this one is nested in, or null for a page. */
    public WOComponent parent() {
        return _parent;
    }

    /** The component's name: its class name. */
    public String name() {
        return getClass().getName();
    }

    public String toString() {
        return "<" + getClass().getName() + ">";
    }

    // life cycle

    /** Called when the component starts taking part in a request. */
    public void awake() {
    }

    /** Called when the component is done with a request. */
    public void sleep() {
    }

    /** Makes the component belong to the context and wakes it once for it. */
    public void ensureAwakeInContext(WOContext aContext) {
        if (_context != aContext) {
            _context = aContext;
            awake();
        }
    }

    /** Whether one instance may be shared; stateful unless a subclass says otherwise. */
    public boolean isStateless() {
        return false;
    }

    /** Clears the state of a stateless component after use. */
    public void reset() {
    }

    /** Whether the component's fields follow its bindings of the same names. */
    public boolean synchronizesVariablesWithBindings() {
        return true;
    }

    // request phases

    /** The component's template: no templates are read, so it is the empty group. */
    public WOElement template() {
        return WODynamicGroup.EmptyGroup();
    }

    /** The content given between the component's tags in its parent's template: empty here. */
    public WOElement _childTemplate() {
        return WODynamicGroup.EmptyGroup();
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        template().takeValuesFromRequest(aRequest, aContext);
    }

    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        return template().invokeAction(aRequest, aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        template().appendToResponse(aResponse, aContext);
    }

    /** Renders the component as the page of its context into a new response. */
    public WOResponse generateResponse() {
        WOContext ctx = context();
        if (ctx == null) {
            ctx = new WOContext(null);
            _context = ctx;
        }
        WOResponse response = new WOResponse();
        ctx._setResponse(response);
        ctx._setPageComponent(this);
        WOComponent previous = ctx.component();
        ctx._setCurrentComponent(this);
        try {
            appendToResponse(response, ctx);
        } finally {
            ctx._setCurrentComponent(previous);
        }
        return response;
    }

    // bindings

    public boolean hasBinding(String aBindingName) {
        return _keyAssociations.containsKey(aBindingName);
    }

    public boolean canGetValueForBinding(String aBindingName) {
        return hasBinding(aBindingName);
    }

    public boolean canSetValueForBinding(String aBindingName) {
        return hasBinding(aBindingName);
    }

    public NSArray<String> bindingKeys() {
        return _keyAssociations.allKeys();
    }

    /** The value bound to the binding, or null when it is not bound. */
    public Object valueForBinding(String aBindingName) {
        Object v = _keyAssociations.objectForKey(aBindingName);
        return v == NSKeyValueCoding.NullValue ? null : v;
    }

    /** Sets the value of a bound binding; an unbound binding is left unbound. */
    public void setValueForBinding(Object aValue, String aBindingName) {
        if (hasBinding(aBindingName)) {
            _keyAssociations.setObjectForKey(aValue == null ? NSKeyValueCoding.NullValue : aValue, aBindingName);
        }
    }

    /** Gives the component these bindings (name to value), as its creator does. */
    public void _setBindings(NSDictionary bindings) {
        _keyAssociations.removeAllObjects();
        if (bindings != null) {
            _keyAssociations.addEntriesFromDictionary(bindings);
        }
    }

    /** Nests this component in the given one, as its creator does. */
    public void _setParent(WOComponent aParent) {
        _parent = aParent;
    }

    /** Calls the parent's action method of that name; null without a parent. */
    public Object performParentAction(String anActionName) {
        WOComponent parent = parent();
        if (parent == null || anActionName == null) {
            return null;
        }
        WOContext ctx = context();
        WOComponent previous = ctx == null ? null : ctx.component();
        if (ctx != null) {
            ctx._setCurrentComponent(parent);
        }
        try {
            return parent.valueForKey(anActionName);
        } finally {
            if (ctx != null) {
                ctx._setCurrentComponent(previous);
            }
        }
    }

    // key-value coding

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    public Object valueForKeyPath(String keyPath) {
        return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
    }

    /**
     * Validates a value for a key with the component's <code>validateKey(value)</code> method
     * when it has one (its result is the value to use); otherwise the value is returned as is.
     */
    public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException {
        String name = "validate" + (key.isEmpty() ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1));
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                try {
                    Object result = m.invoke(this, value);
                    return m.getReturnType() == void.class ? value : result;
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    if (t instanceof NSValidation.ValidationException) {
                        throw (NSValidation.ValidationException) t;
                    }
                    throw new NSValidation.ValidationException(String.valueOf(t.getMessage()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return value;
    }

    /**
     * Validates the value for the last key of the path on the object the path leads to and sets
     * it; a validation failure goes to validationFailedWithException and the value is not set.
     */
    public Object validateTakeValueForKeyPath(Object value, String keyPath) throws NSValidation.ValidationException {
        int dot = keyPath.lastIndexOf('.');
        Object target = dot < 0 ? this : valueForKeyPath(keyPath.substring(0, dot));
        String key = dot < 0 ? keyPath : keyPath.substring(dot + 1);
        Object validated = value;
        try {
            if (target instanceof NSValidation) {
                validated = ((NSValidation) target).validateValueForKey(value, key);
            }
        } catch (NSValidation.ValidationException e) {
            validationFailedWithException(e, value, keyPath);
            return value;
        }
        takeValueForKeyPath(validated, keyPath);
        return validated;
    }

    /** Called when a value taken from the request fails validation; ignores it by default. */
    public void validationFailedWithException(Throwable aThrowable, Object aValue, String aKeyPath) {
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
