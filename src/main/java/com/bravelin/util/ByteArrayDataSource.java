/*
 * Hands mail code in-memory bytes, never null, to be read any number of times, each read through a
 * new stream; writing always fails.
 */
package com.bravelin.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only mail data source over bytes held in memory (an embedded image or attachment).
 */
public class ByteArrayDataSource implements DataSource {

    private final byte[] _data;
    private final String _contentType;

    public ByteArrayDataSource(byte[] data, String contentType) {
        // Null data becomes an empty array and a null type becomes application/octet-stream, so
        // readers never see null. The array is kept as given, not copied.
        _data = (data == null) ? new byte[0] : data;
        _contentType = (contentType == null) ? "application/octet-stream" : contentType;
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(_data);
    }

    public OutputStream getOutputStream() throws IOException {
        // Mail code that tries to write gets an IOException instead.
        throw new IOException("ByteArrayDataSource is read-only");
    }

    public String getContentType() {
        return _contentType;
    }

    public String getName() {
        return "ByteArrayDataSource";
    }
}
