/* Stand-in for the WebObjects class com.webobjects.foundation.NSDictionary, written from this project's callers. */
package com.webobjects.foundation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An immutable map of non-null keys to non-null objects, kept in a java.util.LinkedHashMap. It is
 * a java.util.Map whose changing methods are refused; {@link NSMutableDictionary} allows them.
 * Key-value coding answers the entry for the key.
 */
public class NSDictionary<K, V> extends AbstractMap<K, V> implements NSKeyValueCodingAdditions, Cloneable,
        java.io.Serializable {

    @SuppressWarnings("rawtypes")
    public static final NSDictionary EmptyDictionary = new NSDictionary();

    protected LinkedHashMap<K, V> _map;

    public NSDictionary() {
        _map = new LinkedHashMap<K, V>();
    }

    /** A dictionary of one entry. */
    public NSDictionary(V object, K key) {
        this();
        _map.put(NSArray.checked(key), NSArray.checked(object));
    }

    /** A dictionary pairing each object with the key at the same index. */
    public NSDictionary(NSArray<? extends V> objects, NSArray<? extends K> keys) {
        this();
        int n = objects == null ? 0 : objects.count();
        if ((keys == null ? 0 : keys.count()) != n) {
            throw new IllegalArgumentException("NSDictionary: " + n + " objects but "
                    + (keys == null ? 0 : keys.count()) + " keys");
        }
        for (int i = 0; i < n; i++) {
            _map.put(keys.objectAtIndex(i), objects.objectAtIndex(i));
        }
    }

    /** A dictionary pairing each object with the key at the same index of the arrays. */
    public NSDictionary(V[] objects, K[] keys) {
        this(new NSArray<V>(objects), new NSArray<K>(keys));
    }

    public NSDictionary(NSDictionary<? extends K, ? extends V> dictionary) {
        this();
        if (dictionary != null) {
            _map.putAll(dictionary._map);
        }
    }

    // ---- java.util.Map

    public Set<Map.Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(_map).entrySet();
    }

    public V get(Object key) {
        return _map.get(key);
    }

    public boolean containsKey(Object key) {
        return _map.containsKey(key);
    }

    public int size() {
        return _map.size();
    }

    // ---- NSDictionary

    public int count() {
        return _map.size();
    }

    public V objectForKey(Object key) {
        return key == null ? null : _map.get(key);
    }

    public NSArray<K> allKeys() {
        NSArray<K> keys = new NSArray<K>();
        keys._objects.addAll(_map.keySet());
        return keys;
    }

    public NSArray<V> allValues() {
        NSArray<V> values = new NSArray<V>();
        values._objects.addAll(_map.values());
        return values;
    }

    /** The keys whose entry equals the object. */
    public NSArray<K> allKeysForObject(Object object) {
        NSArray<K> keys = new NSArray<K>();
        for (Map.Entry<K, V> e : _map.entrySet()) {
            if (e.getValue().equals(object)) {
                keys._objects.add(e.getKey());
            }
        }
        return keys;
    }

    public Enumeration<K> keyEnumerator() {
        return Collections.enumeration(new ArrayList<K>(_map.keySet()));
    }

    public Enumeration<V> objectEnumerator() {
        return Collections.enumeration(new ArrayList<V>(_map.values()));
    }

    public NSDictionary<K, V> immutableClone() {
        return getClass() == NSDictionary.class ? this : new NSDictionary<K, V>(this);
    }

    public NSMutableDictionary<K, V> mutableClone() {
        return new NSMutableDictionary<K, V>(this);
    }

    public Object clone() {
        return immutableClone();
    }

    /** The property-list text of the dictionary (see NSPropertyListSerialization). */
    public String toString() {
        return NSPropertyListSerialization.stringFromPropertyList(this);
    }

    // ---- key-value coding

    /** The entry for the key. */
    public Object valueForKey(String key) {
        return objectForKey(key);
    }

    /** Refused: the dictionary is immutable. */
    public void takeValueForKey(Object value, String key) {
        throw new UnsupportedOperationException("takeValueForKey: an NSDictionary cannot be changed");
    }

    public Object valueForKeyPath(String keyPath) {
        return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
    }
}
