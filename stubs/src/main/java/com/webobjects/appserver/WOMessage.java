/* Stand-in for the WebObjects class com.webobjects.appserver.WOMessage, written from this project's callers. */
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * An HTTP message: headers (names kept lower case, each with a list of values), a byte content
 * with its character encoding, and a user info dictionary for the code that builds it.
 */
public class WOMessage {

    private static String _defaultEncoding = "UTF-8";

    private final NSMutableDictionary<String, NSMutableArray<String>> _headers = new NSMutableDictionary<String, NSMutableArray<String>>();
    private ByteArrayOutputStream _content = new ByteArrayOutputStream();
    private String _contentEncoding = _defaultEncoding;
    private String _httpVersion = "HTTP/1.1";
    private NSDictionary _userInfo;

    public WOMessage() {
    }

    /** The encoding new messages use for their text content. */
    public static String defaultEncoding() {
        return _defaultEncoding;
    }

    /** Escapes &amp;, &lt;, &gt; and &quot; for HTML text. */
    public static String stringByEscapingHTMLString(String aString) {
        if (aString == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(aString.length() + 16);
        for (int i = 0; i < aString.length(); i++) {
            char c = aString.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String httpVersion() {
        return _httpVersion;
    }

    public void setHTTPVersion(String version) {
        _httpVersion = version;
    }

    // headers

    /** All headers: lower-case name to an array of values. */
    public NSDictionary<String, NSMutableArray<String>> headers() {
        return _headers;
    }

    /** The first value of the header, or null. */
    public String headerForKey(String aKey) {
        NSArray<String> values = headersForKey(aKey);
        return (values == null || values.count() == 0) ? null : values.objectAtIndex(0);
    }

    public NSArray<String> headersForKey(String aKey) {
        return aKey == null ? null : _headers.objectForKey(aKey.toLowerCase());
    }

    /** Replaces the header's values with the one value. */
    public void setHeader(String aValue, String aKey) {
        NSMutableArray<String> values = new NSMutableArray<String>();
        if (aValue != null) {
            values.addObject(aValue);
        }
        _headers.setObjectForKey(values, aKey.toLowerCase());
    }

    /** Adds a value to the header's values. */
    public void appendHeader(String aValue, String aKey) {
        NSMutableArray<String> values = _headers.objectForKey(aKey.toLowerCase());
        if (values == null) {
            setHeader(aValue, aKey);
        } else {
            values.addObject(aValue);
        }
    }

    public void removeHeadersForKey(String aKey) {
        if (aKey != null) {
            _headers.removeObjectForKey(aKey.toLowerCase());
        }
    }

    // content

    public String contentEncoding() {
        return _contentEncoding;
    }

    public void setContentEncoding(String encoding) {
        // validates the name: an unknown charset throws here rather than when writing
        Charset.forName(encoding);
        _contentEncoding = encoding;
    }

    public NSData content() {
        return new NSData(_content.toByteArray());
    }

    public byte[] contentBytes() {
        return _content.toByteArray();
    }

    /** The content decoded with the content encoding. */
    public String contentString() {
        try {
            return _content.toString(_contentEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setContent(NSData data) {
        _content = new ByteArrayOutputStream();
        if (data != null) {
            byte[] bytes = data.bytes();
            _content.write(bytes, 0, bytes.length);
        }
    }

    /** Replaces the content with the characters in the content encoding. */
    public void setContent(char[] chars) {
        setContent(new String(chars));
    }

    /** Replaces the content with the string in the content encoding. */
    public void setContent(String aString) {
        _content = new ByteArrayOutputStream();
        appendContentString(aString);
    }

    public void appendContentString(String aString) {
        if (aString == null) {
            return;
        }
        byte[] bytes;
        try {
            bytes = aString.getBytes(_contentEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        _content.write(bytes, 0, bytes.length);
    }

    // user info

    public NSDictionary userInfo() {
        return _userInfo;
    }

    public void setUserInfo(NSDictionary userInfo) {
        _userInfo = userInfo;
    }
}
