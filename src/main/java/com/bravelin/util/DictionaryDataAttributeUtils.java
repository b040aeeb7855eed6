package com.bravelin.util;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Keeps a dictionary in a data attribute of a record, stored as the dictionary's Java
 * serialization. Plug-ins put their own classes into such dictionaries, so reading and writing
 * use the plug-in's class loader. The caller keeps a snapshots dictionary that remembers, per data
 * key, the bytes its cached dictionary was read from, so that the dictionary is read again only
 * when the stored data changed (e.g. after a refetch or revert).
 */
public class DictionaryDataAttributeUtils {
    private static Logger _logger = LoggerUtils.getLogger(DictionaryDataAttributeUtils.class);

    /**
     * @return the dictionary held in the record's data attribute: the cached dictionary when the
     *         stored data is the one it was read from (or it was not read from data at all), else a
     *         newly read one (empty when there is no data)
     * @throws IllegalArgumentException if the stored data cannot be read as a dictionary
     */
    public static NSMutableDictionary updatedDataDictionary(EOEnterpriseObject eo, String dataKey,
            NSMutableDictionary cachedDictionary, NSMutableDictionary dataSnapshots, ClassLoader classLoader) {
        NSData data = (NSData) eo.valueForKey(dataKey);
        byte[] bytes = data == null ? new byte[0] : data.bytes();
        byte[] snapshot = (byte[]) dataSnapshots.objectForKey(dataKey);

        // A dictionary set by the record's owner before any read has no snapshot yet; it stays.
        if (cachedDictionary != null && (snapshot == null || Arrays.equals(snapshot, bytes))) {
            dataSnapshots.setObjectForKey(bytes, dataKey);
            return cachedDictionary;
        }
        NSMutableDictionary dictionary = bytes.length == 0 ? new NSMutableDictionary() : _readDictionary(bytes, classLoader);
        dataSnapshots.setObjectForKey(bytes, dataKey);
        return dictionary;
    }

    /**
     * Writes the dictionary found under dictKey (read through key-value coding, so the record's
     * accessor brings it up to date first) into the data attribute, if its serialized form
     * differs from the stored data.
     */
    public static void updateDictionaryData(EOEnterpriseObject eo, String dataKey, String dictKey,
            NSMutableDictionary dataSnapshots, ClassLoader classLoader) {
        NSMutableDictionary dictionary = (NSMutableDictionary) eo.valueForKey(dictKey);
        if (dictionary == null) {
            return;
        }
        byte[] bytes = _writeDictionary(dictionary);
        NSData data = (NSData) eo.valueForKey(dataKey);
        if (data == null || !Arrays.equals(data.bytes(), bytes)) {
            _logger.debug("Storing changed " + dictKey + " in " + dataKey);
            eo.takeValueForKey(new NSData(bytes), dataKey);
        }
        dataSnapshots.setObjectForKey(bytes, dataKey);
    }

    private static NSMutableDictionary _readDictionary(byte[] bytes, final ClassLoader classLoader) {
        try {
            ObjectInputStream in = new _ClassLoaderObjectInputStream(new ByteArrayInputStream(bytes), classLoader);
            try {
                Object object = in.readObject();
                if (object instanceof NSMutableDictionary) {
                    return (NSMutableDictionary) object;
                }
                throw new IllegalArgumentException("Stored data holds a " + (object == null ? "null" : object.getClass().getName())
                        + ", not a dictionary.");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read dictionary from data: " + e, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to read dictionary from data: " + e, e);
        }
    }

    private static byte[] _writeDictionary(NSMutableDictionary dictionary) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(dictionary);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to store dictionary as data: " + e, e);
        }
    }

    /** Resolves the classes of the serialized objects through the given class loader. */
    private static class _ClassLoaderObjectInputStream extends ObjectInputStream {
        private ClassLoader _classLoader;

        public _ClassLoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
            super(in);
            _classLoader = classLoader;
        }

        protected Class resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
            if (_classLoader != null) {
                try {
                    return Class.forName(description.getName(), false, _classLoader);
                } catch (ClassNotFoundException e) {
                    // fall back to the default resolution below
                }
            }
            return super.resolveClass(description);
        }
    }
}
