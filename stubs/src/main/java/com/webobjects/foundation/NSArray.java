/* Stand-in for the WebObjects class com.webobjects.foundation.NSArray, written from this project's callers. */
package com.webobjects.foundation;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.RandomAccess;

/**
 * An immutable ordered list of non-null objects, kept in a java.util.ArrayList. It is a
 * java.util.List whose changing methods are refused; {@link NSMutableArray} allows them.
 * Key-value coding maps a key over the elements, and the operators <code>@count</code>,
 * <code>@sum</code>, <code>@avg</code>, <code>@min</code> and <code>@max</code> aggregate.
 */
public class NSArray<E> extends AbstractList<E> implements NSKeyValueCodingAdditions, RandomAccess, Cloneable,
        java.io.Serializable {

    /** Index answered when an object is not in the array. */
    public static final int NotFound = -1;

    @SuppressWarnings("rawtypes")
    public static final NSArray EmptyArray = new NSArray();

    protected ArrayList<E> _objects;

    public NSArray() {
        _objects = new ArrayList<E>();
    }

    public NSArray(E object) {
        this();
        _objects.add(checked(object));
    }

    public NSArray(E[] objects) {
        this();
        if (objects != null) {
            for (E o : objects) {
                _objects.add(checked(o));
            }
        }
    }

    public NSArray(NSArray<? extends E> array) {
        this();
        if (array != null) {
            _objects.addAll(array._objects);
        }
    }

    static <T> T checked(T object) {
        if (object == null) {
            throw new IllegalArgumentException("Attempt to insert null into an NSArray");
        }
        return object;
    }

    // ---- java.util.List

    public E get(int index) {
        return _objects.get(index);
    }

    public int size() {
        return _objects.size();
    }

    // ---- NSArray

    public int count() {
        return _objects.size();
    }

    public E objectAtIndex(int index) {
        return _objects.get(index);
    }

    public E lastObject() {
        return _objects.isEmpty() ? null : _objects.get(_objects.size() - 1);
    }

    public Object[] objects() {
        return _objects.toArray();
    }

    public boolean containsObject(Object object) {
        return object != null && _objects.contains(object);
    }

    public int indexOfObject(Object object) {
        return object == null ? NotFound : _objects.indexOf(object);
    }

    /** The index of the first element that is the very object (==), or NotFound. */
    public int indexOfIdenticalObject(Object object) {
        for (int i = 0; i < _objects.size(); i++) {
            if (_objects.get(i) == object) {
                return i;
            }
        }
        return NotFound;
    }

    /** The first element of this array that the other array also contains, or null. */
    public E firstObjectCommonWithArray(NSArray<?> other) {
        if (other != null) {
            for (E o : _objects) {
                if (other.containsObject(o)) {
                    return o;
                }
            }
        }
        return null;
    }

    public Enumeration<E> objectEnumerator() {
        return Collections.enumeration(new ArrayList<E>(_objects));
    }

    public NSArray<E> arrayByAddingObjectsFromArray(NSArray<? extends E> array) {
        NSMutableArray<E> result = new NSMutableArray<E>(this);
        if (array != null) {
            result.addObjectsFromArray(array);
        }
        return result.immutableClone();
    }

    public NSArray<E> subarrayWithRange(NSRange range) {
        NSArray<E> result = new NSArray<E>();
        result._objects.addAll(_objects.subList(range.location(), range.location() + range.length()));
        return result;
    }

    public String componentsJoinedByString(String separator) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < _objects.size(); i++) {
            if (i > 0) {
                b.append(separator);
            }
            b.append(_objects.get(i));
        }
        return b.toString();
    }

    /** Splits a string at each occurrence of the separator (an empty string gives one empty part). */
    public static NSArray<String> componentsSeparatedByString(String string, String separator) {
        NSMutableArray<String> parts = new NSMutableArray<String>();
        if (string == null) {
            return parts;
        }
        if (separator == null || separator.length() == 0) {
            parts.addObject(string);
            return parts;
        }
        int start = 0;
        int found;
        while ((found = string.indexOf(separator, start)) >= 0) {
            parts.addObject(string.substring(start, found));
            start = found + separator.length();
        }
        parts.addObject(string.substring(start));
        return parts;
    }

    /** A new array sorted by the comparator; a comparator failure is passed on. */
    public NSArray<E> sortedArrayUsingComparator(final NSComparator comparator) throws NSComparator.ComparisonException {
        ArrayList<E> sorted = new ArrayList<E>(_objects);
        try {
            sorted.sort(new Comparator<E>() {
                public int compare(E a, E b) {
                    try {
                        return comparator.compare(a, b);
                    } catch (NSComparator.ComparisonException e) {
                        throw new WrappedComparisonException(e);
                    }
                }
            });
        } catch (WrappedComparisonException e) {
            throw (NSComparator.ComparisonException) e.getCause();
        }
        NSArray<E> result = new NSArray<E>();
        result._objects = sorted;
        return result;
    }

    private static class WrappedComparisonException extends RuntimeException {
        WrappedComparisonException(NSComparator.ComparisonException e) {
            super(e);
        }
    }

    public NSArray<E> immutableClone() {
        return getClass() == NSArray.class ? this : new NSArray<E>(this);
    }

    public NSMutableArray<E> mutableClone() {
        return new NSMutableArray<E>(this);
    }

    public Object clone() {
        return immutableClone();
    }

    /** The property-list text of the array (see NSPropertyListSerialization). */
    public String toString() {
        return NSPropertyListSerialization.stringFromPropertyList(this);
    }

    // ---- key-value coding

    /**
     * An operator key (<code>@count</code>, <code>@sum.key</code>, <code>@avg.key</code>,
     * <code>@min.key</code>, <code>@max.key</code>) aggregates; any other key gives the array of
     * each element's value for the key (null values as NSKeyValueCoding.NullValue).
     */
    public Object valueForKey(String key) {
        if (key != null && key.startsWith("@")) {
            int dot = key.indexOf('.');
            String op = dot < 0 ? key.substring(1) : key.substring(1, dot);
            String rest = dot < 0 ? null : key.substring(dot + 1);
            return _operate(op, rest);
        }
        NSMutableArray<Object> values = new NSMutableArray<Object>(count());
        for (E o : _objects) {
            Object v = NSKeyValueCoding.Utility.valueForKey(o, key);
            values.addObject(v == null ? NSKeyValueCoding.NullValue : v);
        }
        return values;
    }

    /** Sets the value for the key on every element. */
    public void takeValueForKey(Object value, String key) {
        for (E o : _objects) {
            NSKeyValueCoding.Utility.takeValueForKey(o, value, key);
        }
    }

    public Object valueForKeyPath(String keyPath) {
        if (keyPath == null) {
            return null;
        }
        if (keyPath.startsWith("@")) {
            return valueForKey(keyPath);
        }
        int dot = keyPath.indexOf('.');
        if (dot < 0) {
            return valueForKey(keyPath);
        }
        Object values = valueForKey(keyPath.substring(0, dot));
        return NSKeyValueCodingAdditions.Utility.valueForKeyPath(values, keyPath.substring(dot + 1));
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        for (E o : _objects) {
            NSKeyValueCodingAdditions.Utility.takeValueForKeyPath(o, value, keyPath);
        }
    }

    private List<Object> _values(String keyPath) {
        List<Object> values = new ArrayList<Object>();
        for (E o : _objects) {
            Object v = keyPath == null ? o : NSKeyValueCodingAdditions.Utility.valueForKeyPath(o, keyPath);
            if (v != null && v != NSKeyValueCoding.NullValue) {
                values.add(v);
            }
        }
        return values;
    }

    private static BigDecimal _decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object _operate(String op, String keyPath) {
        if (op.equals("count")) {
            return Integer.valueOf(count());
        }
        List<Object> values = _values(keyPath);
        if (op.equals("sum") || op.equals("avg")) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object v : values) {
                sum = sum.add(_decimal(v));
            }
            if (op.equals("sum")) {
                return sum;
            }
            return values.isEmpty() ? null : sum.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64);
        }
        if (op.equals("min") || op.equals("max")) {
            Object best = null;
            for (Object v : values) {
                if (best == null) {
                    best = v;
                    continue;
                }
                int c = (v instanceof Number && best instanceof Number && v.getClass() != best.getClass())
                        ? _decimal(v).compareTo(_decimal(best)) : ((Comparable) v).compareTo(best);
                if (op.equals("min") ? c < 0 : c > 0) {
                    best = v;
                }
            }
            return best;
        }
        throw new NSKeyValueCoding.UnknownKeyException("Unknown array operator @" + op, this, "@" + op);
    }
}
