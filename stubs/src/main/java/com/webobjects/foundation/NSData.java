/* Stand-in for the WebObjects class com.webobjects.foundation.NSData, written from this project's callers. */
package com.webobjects.foundation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An immutable block of bytes.
 */
public class NSData implements Cloneable, java.io.Serializable {

    private final byte[] _bytes;

    public NSData() {
        _bytes = new byte[0];
    }

    /** Holds a copy of the bytes. */
    public NSData(byte[] bytes) {
        _bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public int length() {
        return _bytes.length;
    }

    /** A copy of the bytes. */
    public byte[] bytes() {
        return _bytes.clone();
    }

    /** A stream reading the bytes. */
    public InputStream stream() {
        return new ByteArrayInputStream(_bytes);
    }

    public boolean equals(Object other) {
        return other instanceof NSData && Arrays.equals(_bytes, ((NSData) other)._bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(_bytes);
    }

    public Object clone() {
        return this;
    }

    /** The bytes in hexadecimal between angle brackets, as property lists write them. */
    public String toString() {
        StringBuilder b = new StringBuilder(_bytes.length * 2 + 2).append('<');
        for (byte x : _bytes) {
            b.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return b.append('>').toString();
    }
}
