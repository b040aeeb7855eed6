/* Stand-in for the WebObjects class com.webobjects.foundation.NSMutableArray, written from this project's callers. */
package com.webobjects.foundation;

import java.util.ArrayList;

/**
 * An NSArray that can be changed, also through the java.util.List methods.
 */
public class NSMutableArray<E> extends NSArray<E> {

    public NSMutableArray() {
        super();
    }

    /** An empty array with room for capacity objects. */
    public NSMutableArray(int capacity) {
        super();
        _objects = new ArrayList<E>(capacity);
    }

    public NSMutableArray(E object) {
        super(object);
    }

    public NSMutableArray(E[] objects) {
        super(objects);
    }

    public NSMutableArray(NSArray<? extends E> array) {
        super(array);
    }

    // ---- java.util.List

    public E set(int index, E object) {
        return _objects.set(index, checked(object));
    }

    public void add(int index, E object) {
        _objects.add(index, checked(object));
        modCount++;
    }

    public E remove(int index) {
        modCount++;
        return _objects.remove(index);
    }

    // ---- NSMutableArray

    public void addObject(E object) {
        add(object);
    }

    @SafeVarargs
    public final void addObjects(E... objects) {
        for (E o : objects) {
            add(o);
        }
    }

    public void addObjectsFromArray(NSArray<? extends E> array) {
        if (array != null) {
            for (E o : new ArrayList<E>(array._objects)) {
                add(o);
            }
        }
    }

    /** Replaces the contents with the objects of the array. */
    public void setArray(NSArray<? extends E> array) {
        ArrayList<E> objects = new ArrayList<E>();
        if (array != null) {
            objects.addAll(array._objects);
        }
        _objects.clear();
        _objects.addAll(objects);
        modCount++;
    }

    public void insertObjectAtIndex(E object, int index) {
        add(index, object);
    }

    /** Removes every occurrence of the object; answers whether there was one. */
    public boolean removeObject(Object object) {
        boolean removed = false;
        while (object != null && _objects.remove(object)) {
            removed = true;
        }
        if (removed) {
            modCount++;
        }
        return removed;
    }

    public E removeObjectAtIndex(int index) {
        return remove(index);
    }

    public void removeObjectsInArray(NSArray<?> array) {
        if (array != null) {
            for (Object o : new ArrayList<Object>(array._objects)) {
                removeObject(o);
            }
        }
    }

    public void removeAllObjects() {
        _objects.clear();
        modCount++;
    }

    public NSArray<E> immutableClone() {
        return new NSArray<E>(this);
    }

    public Object clone() {
        return mutableClone();
    }
}
