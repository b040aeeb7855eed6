/*
 * Converts dictionaries to stored form and back in two independent ways: Java serialization bytes
 * for plain serializable values, and property-list text for dictionaries that also hold enterprise
 * objects. The text path runs _encode over the value tree, replacing nulls, enterprise objects,
 * timestamps, numbers and booleans with small typed wrapper dictionaries. _decode later walks the
 * parsed property list and turns each wrapper back into its value through _decodeTyped. Enterprise
 * objects are faulted into the editing context the caller passes in.
 */
package com.bravelin.util;

import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSTimestamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Turns dictionaries into stored form and back:
 * <ul>
 * <li>serializable objects (settings dictionaries of strings and numbers) to and from the bytes
 * of Java serialization;</li>
 * <li>dictionaries that also hold enterprise objects (archived fetch specifications) to and from
 * property-list text. Enterprise objects are written as a reference (entity name and primary key)
 * and faulted in again in a given editing context; numbers, timestamps and booleans keep their
 * type through a small typed wrapper.</li>
 * </ul>
 */
public class MDSDictionaryConverter {
    private static Logger _logger = LoggerUtils.getLogger(MDSDictionaryConverter.class);

    /**
     * The presence of this key is what makes _decode treat a dictionary as a typed wrapper rather
     * than as nested data.
     */
    private static final String _TYPE_KEY = "_mdsType";
    private static final String _VALUE_KEY = "value";
    private static final String _ENTITY_KEY = "entityName";
    /**
     * An enterprise-object wrapper holds the primary key under _VALUE_KEY and the entity name
     * under _ENTITY_KEY.
     */
    private static final String _EO_TYPE = "EO";
    /**
     * Property lists cannot hold null, so both null and NullValue are written as this type with an
     * empty value, and both decode to NullValue.
     */
    private static final String _NULL_TYPE = "Null";

    /** The Java serialization bytes of the object; null gives null. */
    public static NSData dataForSerializableObject(Object object) {
        // Returns early, so a null object is never cast and never written.
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // An object that is not Serializable fails here with a ClassCastException. A
            // serializable object holding a non-serializable member fails inside writeObject with
            // an IOException, which is reported as IllegalArgumentException.
            out.writeObject((Serializable)object);
            // Closing flushes the block data ObjectOutputStream buffers; reading the bytes before
            // this could give a truncated stream.
            out.close();
            return new NSData(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + object.getClass().getName() + ": " + e, e);
        }
    }

    /** The object that the bytes of dataForSerializableObject describe; null or empty data give null. */
    public static Object serializableObjectFromData(NSData data) {
        // Empty data is treated like null, so a zero-length stored value reads back as null
        // instead of failing in the stream header.
        if (data == null || data.length() == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data.bytes()));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Stored data cannot be read back: " + e, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Stored data names an unknown class: " + e, e);
        }
    }

    /** Property-list text of the dictionary, enterprise objects written as references. */
    public static String stringFromEOObjectDictionary(NSDictionary dict) {
        return NSPropertyListSerialization.stringFromPropertyList(_encode(dict));
    }

    /**
     * The dictionary that stringFromEOObjectDictionary wrote, with its enterprise objects as
     * instances of the editing context.
     */
    public static NSDictionary eoObjectDictionaryFromString(String string, EOEditingContext ec) {
        Object plist = NSPropertyListSerialization.propertyListFromString(string);
        Object decoded = _decode(plist, ec);
        // A property list whose top level is not a dictionary, such as a bare array or string,
        // gives an empty dictionary instead of failing.
        return (decoded instanceof NSDictionary) ? (NSDictionary)decoded : new NSDictionary();
    }

    /**
     * Recursive: dictionaries and arrays are rebuilt with each member encoded, and dictionary keys
     * become strings. Values of types not handled below come back from decoding as plain strings.
     */
    private static Object _encode(Object value) {
        if (value == null || value == NSKeyValueCoding.NullValue) {
            return _typed(_NULL_TYPE, "");
        }
        if (value instanceof EOEnterpriseObject) {
            EOEnterpriseObject eo = (EOEnterpriseObject)value;
            // An object outside any editing context has no global ID, and an unsaved one has only
            // a temporary ID with no primary key, so neither can be written as a reference.
            EOGlobalID gid = (eo.editingContext() == null) ? null : eo.editingContext().globalIDForObject(eo);
            if (gid == null || gid.isTemporary()) {
                throw new IllegalArgumentException("Cannot store a reference to an unsaved " + eo.entityName());
            }
            // For example, a saved object with key value 42 becomes {_mdsType=EO, value="42",
            // entityName=<its entity>}.
            NSMutableDictionary ref = _typed(_EO_TYPE, String.valueOf(gid.keyValue()));
            ref.setObjectForKey(gid.entityName(), _ENTITY_KEY);
            return ref;
        }
        if (value instanceof NSDictionary) {
            NSMutableDictionary result = new NSMutableDictionary();
            NSDictionary dict = (NSDictionary)value;
            for (Enumeration keys = dict.keyEnumerator(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                result.setObjectForKey(_encode(dict.objectForKey(key)), key.toString());
            }
            return result;
        }
        if (value instanceof NSArray) {
            NSMutableArray result = new NSMutableArray();
            for (Enumeration objects = ((NSArray)value).objectEnumerator(); objects.hasMoreElements(); ) {
                result.addObject(_encode(objects.nextElement()));
            }
            return result;
        }
        // Strings and data are native property-list types and are written as they are, without a
        // wrapper.
        if (value instanceof String || value instanceof NSData) {
            return value;
        }
        if (value instanceof NSTimestamp) {
            // Stored as milliseconds from getTime, so a timestamp with getTime() of 1000 becomes
            // {_mdsType=Timestamp, value="1000"}.
            return _typed("Timestamp", Long.toString(((NSTimestamp)value).getTime()));
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Double
                || value instanceof BigDecimal || value instanceof Boolean) {
            // The class's simple name serves as the type tag, and these names match the tags
            // _decodeTyped tests. For example, Integer 7 becomes {_mdsType=Integer, value="7"}.
            return _typed(value.getClass().getSimpleName(), value.toString());
        }
        if (value instanceof Number) {
            // Other Number types, such as Float or Short, come back as BigDecimal. For example,
            // Float 1.5 is stored as BigDecimal "1.5".
            return _typed("BigDecimal", value.toString());
        }
        _logger.warn("Storing " + value.getClass().getName() + " value as its string: " + value);
        return value.toString();
    }

    private static NSMutableDictionary _typed(String type, String value) {
        NSMutableDictionary dict = new NSMutableDictionary();
        dict.setObjectForKey(type, _TYPE_KEY);
        dict.setObjectForKey(value, _VALUE_KEY);
        return dict;
    }

    /**
     * Strings, data and any other property-list leaves come back unchanged. Plain dictionaries
     * keep their keys as parsed.
     */
    private static Object _decode(Object plist, EOEditingContext ec) {
        if (plist instanceof NSDictionary) {
            NSDictionary dict = (NSDictionary)plist;
            String type = (String)dict.objectForKey(_TYPE_KEY);
            if (type != null) {
                return _decodeTyped(type, (String)dict.objectForKey(_VALUE_KEY), dict, ec);
            }
            NSMutableDictionary result = new NSMutableDictionary();
            for (Enumeration keys = dict.keyEnumerator(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                result.setObjectForKey(_decode(dict.objectForKey(key), ec), key);
            }
            return result;
        }
        if (plist instanceof NSArray) {
            NSMutableArray result = new NSMutableArray();
            for (Enumeration objects = ((NSArray)plist).objectEnumerator(); objects.hasMoreElements(); ) {
                result.addObject(_decode(objects.nextElement(), ec));
            }
            return result;
        }
        return plist;
    }

    private static Object _decodeTyped(String type, String value, NSDictionary dict, EOEditingContext ec) {
        if (_NULL_TYPE.equals(type)) return NSKeyValueCoding.NullValue;
        if (_EO_TYPE.equals(type)) {
            String entityName = (String)dict.objectForKey(_ENTITY_KEY);
            Object key;
            try {
                // Numeric keys are tried as Integer first, so "42" faults the row with key 42. A
                // key that does not parse as an int is used as the string itself.
                key = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                key = value;
            }
            return EOUtilities.objectWithPrimaryKeyValue(ec, entityName, key);
        }
        if ("Timestamp".equals(type)) return new NSTimestamp(Long.parseLong(value));
        if ("Integer".equals(type)) return Integer.valueOf(value);
        if ("Long".equals(type)) return Long.valueOf(value);
        if ("Double".equals(type)) return Double.valueOf(value);
        if ("Boolean".equals(type)) return Boolean.valueOf(value);
        if ("BigDecimal".equals(type)) return new BigDecimal(value);
        // Reached for a tag that _encode never writes.
        throw new IllegalArgumentException("Unknown stored value type " + type);
    }
}
