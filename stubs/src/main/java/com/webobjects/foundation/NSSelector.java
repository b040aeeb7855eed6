/* Stand-in for the WebObjects class com.webobjects.foundation.NSSelector, written from this project's callers. */
package com.webobjects.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method named for calling later on any object: the name and, optionally, the parameter types.
 * Without parameter types, the method is found by name and number of arguments.
 */
public class NSSelector implements java.io.Serializable {

    private final String _name;
    private final Class<?>[] _parameterTypes;

    public NSSelector(String name) {
        this(name, null);
    }

    public NSSelector(String name, Class<?>[] parameterTypes) {
        if (name == null) {
            throw new IllegalArgumentException("NSSelector: null method name");
        }
        _name = name;
        _parameterTypes = parameterTypes;
    }

    public String name() {
        return _name;
    }

    /** Calls the method on the target without arguments. */
    public Object invoke(Object target) {
        return invoke(target, new Object[0]);
    }

    /**
     * Calls the method on the target with the arguments and answers its result (null for void).
     * An exception thrown by the method is passed on (checked ones wrapped in a RuntimeException).
     */
    public Object invoke(Object target, Object[] arguments) {
        Object[] args = arguments == null ? new Object[0] : arguments;
        Method method = methodOnObject(target, args);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call " + _name + " on " + target.getClass().getName(), e);
        }
    }

    private Method methodOnObject(Object target, Object[] args) {
        if (target == null) {
            throw new IllegalArgumentException("NSSelector " + _name + ": null target");
        }
        Class<?> cls = target.getClass();
        if (_parameterTypes != null) {
            try {
                return accessible(cls.getMethod(_name, _parameterTypes));
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("No method " + _name + " with these parameter types in "
                        + cls.getName(), e);
            }
        }
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(_name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                return accessible(m);
            }
        }
        throw new IllegalArgumentException("No method " + _name + " taking " + args.length + " argument(s) in "
                + cls.getName());
    }

    private static Method accessible(Method m) {
        try {
            m.setAccessible(true);
        } catch (RuntimeException e) {
            // public method of a public class: callable as is
        }
        return m;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object other) {
        return other instanceof NSSelector && ((NSSelector) other)._name.equals(_name)
                && java.util.Arrays.equals(((NSSelector) other)._parameterTypes, _parameterTypes);
    }

    public int hashCode() {
        return _name.hashCode();
    }

    public String toString() {
        return "NSSelector " + _name;
    }
}
