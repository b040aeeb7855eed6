/* Stand-in for the WebObjects class com.webobjects.foundation.NSRange, written from this project's callers. */
package com.webobjects.foundation;

/**
 * A range of indexes: a start location and a length.
 */
public class NSRange implements java.io.Serializable {
    private final int _location;
    private final int _length;

    public NSRange(int location, int length) {
        if (location < 0 || length < 0) {
            throw new IllegalArgumentException("Illegal range: location " + location + ", length " + length);
        }
        _location = location;
        _length = length;
    }

    public int location() {
        return _location;
    }

    public int length() {
        return _length;
    }

    public boolean equals(Object other) {
        return other instanceof NSRange && ((NSRange) other)._location == _location
                && ((NSRange) other)._length == _length;
    }

    public int hashCode() {
        return _location * 31 + _length;
    }

    public String toString() {
        return "{" + _location + ", " + _length + "}";
    }
}
