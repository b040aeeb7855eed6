/* Stand-in for the WebObjects class com.webobjects.foundation.NSNotification, written from this project's callers. */
package com.webobjects.foundation;

/**
 * A named event, with the object it concerns, handed to the methods that observe it.
 */
public class NSNotification implements java.io.Serializable {

    private final String _name;
    private final transient Object _object;

    public NSNotification(String name, Object object) {
        _name = name;
        _object = object;
    }

    public String name() {
        return _name;
    }

    public Object object() {
        return _object;
    }

    public String toString() {
        return "NSNotification " + _name + " (" + _object + ")";
    }
}
