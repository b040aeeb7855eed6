/* Stand-in for the WebObjects class com.webobjects.foundation.NSKeyValueCodingAdditions, written from this project's callers. */
package com.webobjects.foundation;

/**
 * Key-value coding over key paths: dot-separated keys followed one after another
 * ("client.location.name").
 */
public interface NSKeyValueCodingAdditions extends NSKeyValueCoding {

    public static final String KeyPathSeparator = ".";

    Object valueForKeyPath(String keyPath);

    void takeValueForKeyPath(Object value, String keyPath);

    /** Key-path helpers for any object (see {@link NSKeyValueCoding.Utility} for single keys). */
    public static class Utility {
        public static Object valueForKeyPath(Object object, String keyPath) {
            if (object == null || keyPath == null) {
                return null;
            }
            if (object instanceof NSKeyValueCodingAdditions) {
                return ((NSKeyValueCodingAdditions) object).valueForKeyPath(keyPath);
            }
            return DefaultImplementation.valueForKeyPath(object, keyPath);
        }

        public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
            if (object == null || keyPath == null) {
                return;
            }
            if (object instanceof NSKeyValueCodingAdditions) {
                ((NSKeyValueCodingAdditions) object).takeValueForKeyPath(value, keyPath);
            } else {
                DefaultImplementation.takeValueForKeyPath(object, value, keyPath);
            }
        }
    }

    /**
     * Follows a key path one key at a time with {@link NSKeyValueCoding.Utility}; a null on the
     * way gives null (reading) or does nothing (writing). An NSArray met on the way answers the
     * rest of the path itself (mapping over its elements, or an @operator).
     */
    public static class DefaultImplementation {
        public static Object valueForKeyPath(Object object, String keyPath) {
            Object current = object;
            String rest = keyPath;
            while (current != null) {
                if (current != object && current instanceof NSKeyValueCodingAdditions) {
                    return ((NSKeyValueCodingAdditions) current).valueForKeyPath(rest);
                }
                int dot = rest.indexOf('.');
                if (dot < 0) {
                    return NSKeyValueCoding.Utility.valueForKey(current, rest);
                }
                current = NSKeyValueCoding.Utility.valueForKey(current, rest.substring(0, dot));
                rest = rest.substring(dot + 1);
            }
            return null;
        }

        public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
            int dot = keyPath.lastIndexOf('.');
            if (dot < 0) {
                NSKeyValueCoding.Utility.takeValueForKey(object, value, keyPath);
                return;
            }
            Object target = Utility.valueForKeyPath(object, keyPath.substring(0, dot));
            if (target != null) {
                NSKeyValueCoding.Utility.takeValueForKey(target, value, keyPath.substring(dot + 1));
            }
        }
    }
}
