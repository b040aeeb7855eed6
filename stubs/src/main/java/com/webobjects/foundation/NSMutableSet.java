/* Stand-in for the WebObjects class com.webobjects.foundation.NSMutableSet, written from this project's callers. */
package com.webobjects.foundation;

import java.util.Iterator;

/**
 * An NSSet that can be changed, also through the java.util.Set methods.
 */
public class NSMutableSet<E> extends NSSet<E> {

    public NSMutableSet() {
        super();
    }

    // ---- java.util.Set

    public Iterator<E> iterator() {
        return _set.iterator();
    }

    public boolean add(E object) {
        return _set.add(NSArray.checked(object));
    }

    public boolean remove(Object object) {
        return _set.remove(object);
    }

    // ---- NSMutableSet

    public void addObject(E object) {
        add(object);
    }

    public void addObjectsFromArray(NSArray<? extends E> array) {
        if (array != null) {
            _set.addAll(array._objects);
        }
    }

    public void unionSet(NSSet<? extends E> other) {
        if (other != null) {
            _set.addAll(other._set);
        }
    }

    public Object clone() {
        NSMutableSet<E> copy = new NSMutableSet<E>();
        copy._set.addAll(_set);
        return copy;
    }
}
