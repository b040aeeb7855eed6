/* Part of the stand-in for the WebObjects EOControl framework, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective key-value access used by records, qualifiers and sort orderings: accessor methods
 * (key, getKey, isKey, _key), then public fields; key paths walk through arrays (mapping each
 * element, "count" giving the size) and dictionaries.
 */
final class _EOKeyValue {

	private static final Object _NONE = new Object();
	private static final Map<Class, Map<String, Object>> _getters = new ConcurrentHashMap<Class, Map<String, Object>>();
	private static final Map<Class, Map<String, Object>> _setters = new ConcurrentHashMap<Class, Map<String, Object>>();

	private _EOKeyValue() {
	}

	/** True when the class has an accessor method or public field for the key. */
	static boolean hasGetter(Class cls, String key) {
		return _getter(cls, key) != _NONE;
	}

	/** The value of the key through an accessor method or field; _NONE-free: null when none. */
	static Object get(Object object, String key) {
		Object getter = _getter(object.getClass(), key);
		if (getter == _NONE) return null;
		return _read(object, getter);
	}

	static Object _read(Object object, Object getter) {
		try {
			if (getter instanceof Method) return ((Method)getter).invoke(object);
			return ((Field)getter).get(object);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException)cause;
			if (cause instanceof Error) throw (Error)cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets the key through a setter or public field; false when the class has neither. */
	static boolean set(Object object, Object value, String key) {
		Object setter = _setter(object.getClass(), key);
		if (setter == _NONE) return false;
		Class type = (setter instanceof Method) ? ((Method)setter).getParameterTypes()[0] : ((Field)setter).getType();
		Object converted = convert(value, type);
		try {
			if (setter instanceof Method) ((Method)setter).invoke(object, converted);
			else ((Field)setter).set(object, converted);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException)cause;
			if (cause instanceof Error) throw (Error)cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/** Any object's value for a key: records and key-value coding objects answer themselves. */
	static Object valueForKey(Object object, String key) {
		if (object == null) return null;
		if ("self".equals(key) && !hasGetter(object.getClass(), key)) return object;
		if (object instanceof NSArray) return _arrayValueForKey((NSArray)object, key);
		if (object instanceof NSKeyValueCoding) return ((NSKeyValueCoding)object).valueForKey(key);
		if (object instanceof NSDictionary) return _nonNull(((NSDictionary)object).objectForKey(key));
		if (object instanceof java.util.Map) return ((java.util.Map)object).get(key);
		return NSKeyValueCoding.Utility.valueForKey(object, key);
	}

	/** Walks a key path; arrays along the way map each element (flattening nested arrays). */
	static Object valueForKeyPath(Object object, String keyPath) {
		if (keyPath == null) return object;
		Object current = object;
		for (String key : keyPath.split("\\.")) {
			if (current == null) return null;
			current = valueForKey(current, key);
		}
		return current;
	}

	private static Object _arrayValueForKey(NSArray array, String key) {
		if ("count".equals(key) || "@count".equals(key)) return Integer.valueOf(array.count());
		NSMutableArray values = new NSMutableArray();
		for (int i = 0; i < array.count(); i++) {
			Object value = valueForKey(array.objectAtIndex(i), key);
			if (value instanceof NSArray) {
				NSArray inner = (NSArray)value;
				for (int j = 0; j < inner.count(); j++) values.addObject(inner.objectAtIndex(j));
			} else if (value != null && value != NSKeyValueCoding.NullValue) {
				values.addObject(value);
			}
		}
		return values;
	}

	static Object _nonNull(Object value) {
		return (value == NSKeyValueCoding.NullValue) ? null : value;
	}

	/** Converts numbers and booleans to the parameter type of a setter. */
	static Object convert(Object value, Class type) {
		if (value == NSKeyValueCoding.NullValue) value = null;
		if (value == null) {
			if (!type.isPrimitive()) return null;
			if (type == boolean.class) return Boolean.FALSE;
			if (type == char.class) return Character.valueOf((char)0);
			value = Integer.valueOf(0);
		}
		if (type.isInstance(value)) return value;
		if (value instanceof Boolean && (type == int.class || type == Integer.class || Number.class.isAssignableFrom(type))) {
			value = Integer.valueOf(((Boolean)value).booleanValue() ? 1 : 0);
		}
		if (value instanceof Number) {
			Number n = (Number)value;
			if (type == int.class || type == Integer.class) return Integer.valueOf(n.intValue());
			if (type == long.class || type == Long.class) return Long.valueOf(n.longValue());
			if (type == double.class || type == Double.class) return Double.valueOf(n.doubleValue());
			if (type == float.class || type == Float.class) return Float.valueOf(n.floatValue());
			if (type == short.class || type == Short.class) return Short.valueOf(n.shortValue());
			if (type == byte.class || type == Byte.class) return Byte.valueOf(n.byteValue());
			if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(n.intValue() != 0);
			if (type == BigDecimal.class) return new BigDecimal(n.toString());
		}
		if (value instanceof String && (type == boolean.class || type == Boolean.class)) {
			return Boolean.valueOf((String)value);
		}
		return value;
	}

	private static String _capitalized(String key) {
		return Character.toUpperCase(key.charAt(0)) + key.substring(1);
	}

	private static Object _getter(Class cls, String key) {
		Map<String, Object> cache = _getters.get(cls);
		if (cache == null) {
			cache = new ConcurrentHashMap<String, Object>();
			_getters.put(cls, cache);
		}
		Object getter = cache.get(key);
		if (getter == null) {
			getter = _findGetter(cls, key);
			cache.put(key, getter);
		}
		return getter;
	}

	private static Object _findGetter(Class cls, String key) {
		if (key == null || key.length() == 0) return _NONE;
		String cap = _capitalized(key);
		for (String name : new String[] { key, "get" + cap, "is" + cap, "_" + key }) {
			Method method = _publicMethod(cls, name, 0);
			if (method != null && method.getReturnType() != void.class) return method;
		}
		Field field = _publicField(cls, key);
		return (field == null) ? _NONE : field;
	}

	private static Object _setter(Class cls, String key) {
		Map<String, Object> cache = _setters.get(cls);
		if (cache == null) {
			cache = new ConcurrentHashMap<String, Object>();
			_setters.put(cls, cache);
		}
		Object setter = cache.get(key);
		if (setter == null) {
			setter = _findSetter(cls, key);
			cache.put(key, setter);
		}
		return setter;
	}

	private static Object _findSetter(Class cls, String key) {
		if (key == null || key.length() == 0) return _NONE;
		String cap = _capitalized(key);
		for (String name : new String[] { "set" + cap, "_set" + cap }) {
			Method method = _publicMethod(cls, name, 1);
			if (method != null) return method;
		}
		Field field = _publicField(cls, key);
		return (field == null || Modifier.isFinal(field.getModifiers())) ? _NONE : field;
	}

	private static Method _publicMethod(Class cls, String name, int parameterCount) {
		Method found = null;
		for (Method method : cls.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == parameterCount
					&& !Modifier.isStatic(method.getModifiers())) {
				// Prefer the most specific declaration (a covariant override over a bridge).
				if (found == null || (found.isBridge() && !method.isBridge())) found = method;
			}
		}
		if (found != null && !Modifier.isPublic(found.getDeclaringClass().getModifiers())) {
			found.setAccessible(true);
		}
		return found;
	}

	private static Field _publicField(Class cls, String name) {
		try {
			Field field = cls.getField(name);
			return Modifier.isStatic(field.getModifiers()) ? null : field;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
}
