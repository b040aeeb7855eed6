/* Stand-in for the WebObjects class com.webobjects.foundation.NSValidation, written from this project's callers. */
package com.webobjects.foundation;

/**
 * Validation of values before they are set: answers the value to set (possibly converted) or
 * throws a {@link ValidationException}.
 */
public interface NSValidation {

    Object validateValueForKey(Object value, String key) throws ValidationException;

    Object validateTakeValueForKeyPath(Object value, String keyPath) throws ValidationException;

    /** Thrown when a value or an object is not valid. */
    public static class ValidationException extends RuntimeException {
        private final transient Object _object;
        private final String _key;

        public ValidationException(String message) {
            this(message, null, null);
        }

        public ValidationException(String message, Object object, String key) {
            super(message);
            _object = object;
            _key = key;
        }

        /** The object that failed validation, if known. */
        public Object object() {
            return _object;
        }

        /** The key that failed validation, if known. */
        public String key() {
            return _key;
        }
    }
}
