/* Stand-in for the WebObjects class com.webobjects.foundation.NSSet, written from this project's callers. */
package com.webobjects.foundation;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * An immutable unordered collection of distinct non-null objects, kept in a
 * java.util.LinkedHashSet. It is a java.util.Set whose changing methods are refused;
 * {@link NSMutableSet} allows them.
 */
public class NSSet<E> extends AbstractSet<E> implements Cloneable, java.io.Serializable {

    protected LinkedHashSet<E> _set;

    public NSSet() {
        _set = new LinkedHashSet<E>();
    }

    /** A set of the distinct objects of the array. */
    public NSSet(NSArray<? extends E> array) {
        this();
        if (array != null) {
            _set.addAll(array._objects);
        }
    }

    public NSSet(NSSet<? extends E> set) {
        this();
        if (set != null) {
            _set.addAll(set._set);
        }
    }

    // ---- java.util.Set

    public Iterator<E> iterator() {
        return Collections.unmodifiableSet(_set).iterator();
    }

    public int size() {
        return _set.size();
    }

    public boolean contains(Object object) {
        return _set.contains(object);
    }

    // ---- NSSet

    public int count() {
        return _set.size();
    }

    public boolean containsObject(Object object) {
        return object != null && _set.contains(object);
    }

    public NSArray<E> allObjects() {
        NSArray<E> objects = new NSArray<E>();
        objects._objects.addAll(_set);
        return objects;
    }

    /** The objects of this set that are not in the other set. */
    public NSSet<E> setBySubtractingSet(NSSet<?> other) {
        NSSet<E> result = new NSSet<E>(this);
        if (other != null) {
            result._set.removeAll(other._set);
        }
        return result;
    }

    public Object clone() {
        return getClass() == NSSet.class ? this : new NSSet<E>(this);
    }
}
