/* Stand-in for the WebObjects class com.webobjects.foundation.NSKeyValueCoding, written from this project's callers. */
package com.webobjects.foundation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key-value coding: reading and writing an object's properties by name.
 */
public interface NSKeyValueCoding {

    /** Stands for null inside collections that cannot hold null. */
    public static final Null NullValue = new Null();

    Object valueForKey(String key);

    void takeValueForKey(Object value, String key);

    /** The class of {@link NSKeyValueCoding#NullValue}. */
    public static final class Null implements java.io.Serializable {
        private Null() {
        }

        public String toString() {
            return "<null>";
        }
    }

    /** Thrown when an object has neither accessor, field nor stored value for a key. */
    public static class UnknownKeyException extends RuntimeException {
        private final transient Object _object;
        private final String _key;

        public UnknownKeyException(String message, Object object, String key) {
            super(message);
            _object = object;
            _key = key;
        }

        public Object object() {
            return _object;
        }

        public String key() {
            return _key;
        }
    }

    /**
     * Key-value coding for any object: objects implementing NSKeyValueCoding answer themselves,
     * java.util.Maps answer their entries, any other object goes through
     * {@link DefaultImplementation}.
     */
    public static class Utility {
        public static Object valueForKey(Object object, String key) {
            if (object == null || object == NullValue) {
                return null;
            }
            if (object instanceof NSKeyValueCoding) {
                return ((NSKeyValueCoding) object).valueForKey(key);
            }
            if (object instanceof Map) {
                return ((Map<?, ?>) object).get(key);
            }
            return DefaultImplementation.valueForKey(object, key);
        }

        @SuppressWarnings("unchecked")
        public static void takeValueForKey(Object object, Object value, String key) {
            if (object == null || object == NullValue) {
                return;
            }
            if (object instanceof NSKeyValueCoding) {
                ((NSKeyValueCoding) object).takeValueForKey(value, key);
            } else if (object instanceof Map) {
                Map<Object, Object> map = (Map<Object, Object>) object;
                if (value == null) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
            } else {
                DefaultImplementation.takeValueForKey(object, value, key);
            }
        }
    }

    /**
     * The reflective key-value coding that objects use by default: for reading, a public or
     * private method <code>key()</code>, <code>getKey()</code>, <code>isKey()</code>
     * (or the same names with a leading underscore), then a field <code>key</code> or
     * <code>_key</code>; for writing, a method <code>setKey(value)</code> (or
     * <code>_setKey(value)</code>), then the field. Throws {@link UnknownKeyException} when none
     * exists, so that callers keeping stored values can fall back to them.
     */
    public static class DefaultImplementation {
        private static final Object NONE = new Object();
        private static final Map<String, Object> _getters = new ConcurrentHashMap<String, Object>();
        private static final Map<String, Object> _setters = new ConcurrentHashMap<String, Object>();

        public static Object valueForKey(Object object, String key) {
            Object accessor = getterFor(object.getClass(), key);
            // An unknown key always throws here. In WebObjects, the default implementation first
            // passes the key to handleQueryWithUnboundKey, so an object implementing
            // NSKeyValueCoding.ErrorHandling can answer with a value instead of an exception.
            if (accessor == NONE) {
                throw new UnknownKeyException("valueForKey(): no accessor or field for key '" + key + "' in "
                        + object.getClass().getName(), object, key);
            }
            try {
                if (accessor instanceof Method) {
                    return ((Method) accessor).invoke(object);
                }
                return ((Field) accessor).get(object);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read key '" + key + "' of " + object.getClass().getName(), e);
            }
        }

        public static void takeValueForKey(Object object, Object value, String key) {
            Object accessor = setterFor(object.getClass(), key);
            // A key with no setter or field always throws here. In WebObjects, the default
            // implementation first passes the key to handleTakeValueForUnboundKey, which an object
            // implementing NSKeyValueCoding.ErrorHandling can override to accept the value
            // instead.
            if (accessor == NONE) {
                throw new UnknownKeyException("takeValueForKey(): no setter or field for key '" + key + "' in "
                        + object.getClass().getName(), object, key);
            }
            if (accessor instanceof Method[]) {
                accessor = bestSetter((Method[]) accessor, value);
            }
            Class<?> type = (accessor instanceof Method) ? ((Method) accessor).getParameterTypes()[0]
                    : ((Field) accessor).getType();
            Object converted = convert(value, type);
            if (converted == null && type.isPrimitive()) {
                throw new IllegalArgumentException("Cannot set key '" + key + "' of " + object.getClass().getName()
                        + " to null: its type is " + type.getName());
            }
            try {
                if (accessor instanceof Method) {
                    ((Method) accessor).invoke(object, converted);
                } else {
                    ((Field) accessor).set(object, converted);
                }
            } catch (InvocationTargetException e) {
                throw rethrow(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot set key '" + key + "' of " + object.getClass().getName(), e);
            }
        }

        /** Among overloaded setters, the one whose parameter takes the value as is, else after conversion. */
        private static Method bestSetter(Method[] setters, Object value) {
            Object v = value == NullValue ? null : value;
            for (Method m : setters) {
                Class<?> type = m.getParameterTypes()[0];
                if (v == null ? !type.isPrimitive() : wrapper(type).isInstance(v)) {
                    return m;
                }
            }
            for (Method m : setters) {
                Class<?> type = m.getParameterTypes()[0];
                if (v != null && wrapper(type).isInstance(convert(v, type))) {
                    return m;
                }
            }
            return setters[0];
        }

        /** Whether the object's class has an accessor method or field for reading the key. */
        public static boolean hasAccessorForKey(Object object, String key) {
            return getterFor(object.getClass(), key) != NONE;
        }

        /** Whether the object's class has a setter method or field for writing the key. */
        public static boolean hasSetterForKey(Object object, String key) {
            return setterFor(object.getClass(), key) != NONE;
        }

        private static RuntimeException rethrow(Throwable t) {
            if (t instanceof RuntimeException) {
                return (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            return new RuntimeException(t);
        }

        private static String capitalized(String key) {
            return key.isEmpty() ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1);
        }

        private static Object getterFor(Class<?> cls, String key) {
            String cacheKey = cls.getName() + "#" + key;
            Object found = _getters.get(cacheKey);
            if (found == null) {
                String cap = capitalized(key);
                found = method(cls, new String[] { key, "get" + cap, "is" + cap, "_" + key, "_get" + cap, "_is" + cap }, null);
                if (found == null) {
                    found = field(cls, key);
                }
                if (found == null) {
                    found = NONE;
                }
                _getters.put(cacheKey, found);
            }
            return found;
        }

        private static Object setterFor(Class<?> cls, String key) {
            String cacheKey = cls.getName() + "#" + key;
            Object found = _setters.get(cacheKey);
            if (found == null) {
                String cap = capitalized(key);
                found = setters(cls, "set" + cap);
                if (found == null) {
                    found = setters(cls, "_set" + cap);
                }
                if (found == null) {
                    Field f = field(cls, key);
                    found = (f != null && !Modifier.isFinal(f.getModifiers())) ? f : null;
                }
                if (found == null) {
                    found = NONE;
                }
                _setters.put(cacheKey, found);
            }
            return found;
        }

        /** The one-argument instance methods of that name (public ones first), or null. */
        private static Object setters(Class<?> cls, String name) {
            java.util.List<Method> found = new java.util.ArrayList<Method>();
            java.util.Set<String> signatures = new java.util.HashSet<String>();
            for (Method m : cls.getMethods()) {
                if (matches(m, name, Boolean.TRUE) && accessible(m) && signatures.add(m.getParameterTypes()[0].getName())) {
                    found.add(m);
                }
            }
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (matches(m, name, Boolean.TRUE) && accessible(m) && signatures.add(m.getParameterTypes()[0].getName())) {
                        found.add(m);
                    }
                }
            }
            if (found.isEmpty()) {
                return null;
            }
            return found.size() == 1 ? found.get(0) : found.toArray(new Method[found.size()]);
        }

        /** Finds a method by the names in order; oneArg null means no parameter, else one. */
        private static Method method(Class<?> cls, String[] names, Boolean oneArg) {
            for (String name : names) {
                // public methods first (includes inherited interface methods)
                for (Method m : cls.getMethods()) {
                    if (matches(m, name, oneArg) && accessible(m)) {
                        return m;
                    }
                }
                for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (matches(m, name, oneArg) && accessible(m)) {
                            return m;
                        }
                    }
                }
            }
            return null;
        }

        private static boolean matches(Method m, String name, Boolean oneArg) {
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) || m.isBridge()) {
                return false;
            }
            if (oneArg == null) {
                return m.getParameterCount() == 0 && m.getReturnType() != void.class;
            }
            return m.getParameterCount() == 1;
        }

        private static boolean accessible(java.lang.reflect.AccessibleObject o) {
            try {
                o.setAccessible(true);
                return true;
            } catch (RuntimeException e) {
                return (o instanceof Method) && Modifier.isPublic(((Method) o).getModifiers())
                        && Modifier.isPublic(((Method) o).getDeclaringClass().getModifiers());
            }
        }

        private static Field field(Class<?> cls, String key) {
            for (String name : new String[] { key, "_" + key }) {
                for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                    try {
                        Field f = c.getDeclaredField(name);
                        if (!Modifier.isStatic(f.getModifiers()) && accessible(f)) {
                            return f;
                        }
                    } catch (NoSuchFieldException e) {
                        // look further up
                    }
                }
            }
            return null;
        }

        /** Converts NullValue to null and numbers and strings to the numeric type wanted. */
        static Object convert(Object value, Class<?> type) {
            if (value == NullValue) {
                return null;
            }
            if (value == null || type.isInstance(value)) {
                return value;
            }
            Class<?> t = wrapper(type);
            if (t.isInstance(value)) {
                return value;
            }
            if (value instanceof Number || (value instanceof String && Number.class.isAssignableFrom(t))) {
                BigDecimal n;
                try {
                    n = new BigDecimal(value.toString().trim());
                } catch (NumberFormatException e) {
                    return value;
                }
                if (t == Integer.class) return Integer.valueOf(n.intValue());
                if (t == Long.class) return Long.valueOf(n.longValue());
                if (t == Short.class) return Short.valueOf(n.shortValue());
                if (t == Byte.class) return Byte.valueOf(n.byteValue());
                if (t == Double.class) return Double.valueOf(n.doubleValue());
                if (t == Float.class) return Float.valueOf(n.floatValue());
                if (t == BigDecimal.class) return n;
                if (t == BigInteger.class) return n.toBigInteger();
                if (t == Boolean.class) return Boolean.valueOf(n.signum() != 0);
            }
            if (t == Boolean.class && value instanceof String) {
                return Boolean.valueOf((String) value);
            }
            return value;
        }

        private static Class<?> wrapper(Class<?> type) {
            if (!type.isPrimitive()) return type;
            if (type == int.class) return Integer.class;
            if (type == long.class) return Long.class;
            if (type == boolean.class) return Boolean.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            if (type == short.class) return Short.class;
            if (type == byte.class) return Byte.class;
            if (type == char.class) return Character.class;
            return type;
        }
    }
}
