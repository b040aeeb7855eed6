/* Stand-in for the WebObjects class com.webobjects.appserver.WODirectAction, written from this project's callers. */
package com.webobjects.appserver;

import com.webobjects.foundation.NSKeyValueCoding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A set of actions reached by URL (<code>/wa/&lt;name&gt;</code>): action <code>name</code> is
 * the method <code>nameAction()</code>.
 */
public abstract class WODirectAction implements NSKeyValueCoding {

    private final WORequest _request;
    private WOContext _context;

    public WODirectAction(WORequest aRequest) {
        _request = aRequest;
        WOContext current = WOApplication._currentContext();
        _context = (current != null && current.request() == aRequest) ? current : null;
    }

    public WORequest request() {
        return _request;
    }

    public WOContext context() {
        if (_context == null) {
            WOApplication app = WOApplication.application();
            _context = app != null ? app.createContextForRequest(_request) : new WOContext(_request);
        }
        return _context;
    }

    /** The request's session, made when there is none. */
    public WOSession session() {
        return context().session();
    }

    /** The session the request names if it is still kept, else null (none is made). */
    public WOSession existingSession() {
        WOContext ctx = context();
        if (ctx.hasSession()) {
            return ctx._session();
        }
        String sid = _request.sessionID();
        return sid == null ? null : WOApplication.application().restoreSessionWithID(sid, ctx);
    }

    public WOComponent pageWithName(String aName) {
        return WOApplication.application().pageWithName(aName, context());
    }

    /** The default action: the page "Main". */
    public WOActionResults defaultAction() {
        return pageWithName("Main");
    }

    /**
     * Calls <code>&lt;anActionName&gt;Action()</code>. An unknown action throws an
     * IllegalArgumentException whose cause is the NoSuchMethodException.
     */
    public WOActionResults performActionNamed(String anActionName) {
        Method m;
        try {
            m = getClass().getMethod(anActionName + "Action");
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No direct action '" + anActionName + "' in " + getClass().getName(), e);
        }
        try {
            return (WOActionResults) m.invoke(this);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }
}
