/* Stand-in for the WebObjects class com.webobjects.appserver.WOCookie, written from this project's callers. */
package com.webobjects.appserver;

/**
 * A cookie sent with a response (a Set-Cookie header).
 */
public class WOCookie {

    private final String _name;
    private String _value;
    private String _path = "/";
    private int _timeOut = -1;

    public WOCookie(String name, String value) {
        _name = name;
        _value = value;
    }

    public String name() {
        return _name;
    }

    public String value() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    public String path() {
        return _path;
    }

    public void setPath(String path) {
        _path = path;
    }

    /** Seconds the cookie lives; negative keeps it for the browser session, 0 removes it. */
    public int timeOut() {
        return _timeOut;
    }

    public void setTimeOut(int seconds) {
        _timeOut = seconds;
    }

    /** The Set-Cookie header value. */
    public String headerString() {
        StringBuilder sb = new StringBuilder();
        sb.append(_name).append('=').append(_value == null ? "" : _value);
        if (_path != null) {
            sb.append("; Path=").append(_path);
        }
        if (_timeOut >= 0) {
            sb.append("; Max-Age=").append(_timeOut);
        }
        return sb.toString();
    }

    public String toString() {
        return headerString();
    }
}
