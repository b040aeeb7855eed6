package com.bravelin.util;

/**
 * Holds one object, so that inner classes and called methods can hand a result (or a flag such as
 * a stop request) back to their caller.
 */
public class ObjectWrapper<T> {

    private volatile T _object;

    public ObjectWrapper() {
        this(null);
    }

    public ObjectWrapper(T object) {
        _object = object;
    }

    public T object() {
        return _object;
    }

    public void setObject(T object) {
        _object = object;
    }

    public String toString() {
        return String.valueOf(_object);
    }
}
