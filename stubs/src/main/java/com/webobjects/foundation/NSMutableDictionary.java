/* Stand-in for the WebObjects class com.webobjects.foundation.NSMutableDictionary, written from this project's callers. */
package com.webobjects.foundation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An NSDictionary that can be changed, also through the java.util.Map methods.
 */
public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {

    public NSMutableDictionary() {
        super();
    }

    /** An empty dictionary with room for capacity entries. */
    public NSMutableDictionary(int capacity) {
        super();
        _map = new LinkedHashMap<K, V>(Math.max(capacity * 2, 16));
    }

    public NSMutableDictionary(V object, K key) {
        super(object, key);
    }

    public NSMutableDictionary(NSArray<? extends V> objects, NSArray<? extends K> keys) {
        super(objects, keys);
    }

    public NSMutableDictionary(NSDictionary<? extends K, ? extends V> dictionary) {
        super(dictionary);
    }

    // ---- java.util.Map

    public Set<Map.Entry<K, V>> entrySet() {
        return _map.entrySet();
    }

    public V put(K key, V value) {
        return _map.put(NSArray.checked(key), NSArray.checked(value));
    }

    public V remove(Object key) {
        return _map.remove(key);
    }

    // ---- NSMutableDictionary

    public void setObjectForKey(V object, K key) {
        put(key, object);
    }

    public V removeObjectForKey(Object key) {
        return key == null ? null : _map.remove(key);
    }

    public void addEntriesFromDictionary(NSDictionary<? extends K, ? extends V> dictionary) {
        if (dictionary != null) {
            _map.putAll(dictionary._map);
        }
    }

    public void removeAllObjects() {
        _map.clear();
    }

    public NSDictionary<K, V> immutableClone() {
        return new NSDictionary<K, V>(this);
    }

    public Object clone() {
        return mutableClone();
    }

    /** Sets the entry for the key; a null value removes it. */
    @SuppressWarnings("unchecked")
    public void takeValueForKey(Object value, String key) {
        if (value == null) {
            removeObjectForKey(key);
        } else {
            setObjectForKey((V) value, (K) key);
        }
    }
}
