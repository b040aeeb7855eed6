/* Stand-in for the WebObjects class com.webobjects.appserver.WORequest, written from this project's callers. */
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * An HTTP request as the application sees it: method, URI, headers, content, the form values
 * (from the query string and a url-encoded body) and the cookies. The URI is read as
 * <code>[prefix ending in .woa]/&lt;request handler key&gt;/&lt;request handler path&gt;</code>.
 */
public class WORequest extends WOMessage {

    private final String _method;
    private final String _uri;
    private final NSMutableDictionary<String, NSMutableArray<Object>> _formValues = new NSMutableDictionary<String, NSMutableArray<Object>>();
    private NSDictionary<String, String> _cookies;
    private String _adaptorPrefix = "";
    private String _requestHandlerKey;
    private String _requestHandlerPath;
    private String _serverName = "localhost";
    private String _serverPort;

    /**
     * @param method   GET, POST...
     * @param uri      the path and query string
     * @param httpVersion e.g. HTTP/1.1
     * @param headers  header name to an NSArray of values (or to a String)
     * @param content  the body, may be null
     * @param userInfo anything for the code handling the request, may be null
     */
    public WORequest(String method, String uri, String httpVersion, NSDictionary headers, NSData content, NSDictionary userInfo) {
        _method = method;
        _uri = uri;
        setHTTPVersion(httpVersion);
        if (headers != null) {
            for (Object key : headers.allKeys()) {
                Object v = headers.objectForKey(key);
                if (v instanceof NSArray) {
                    for (Object one : (NSArray) v) {
                        appendHeader(String.valueOf(one), key.toString());
                    }
                } else if (v != null) {
                    appendHeader(v.toString(), key.toString());
                }
            }
        }
        setContent(content);
        setUserInfo(userInfo);
        String host = headerForKey("host");
        if (host != null) {
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(']') < colon) {
                _serverName = host.substring(0, colon);
                _serverPort = host.substring(colon + 1);
            } else {
                _serverName = host;
            }
        }
        _parseUri();
        _parseForm();
    }

    private void _parseUri() {
        String path = _uri == null ? "/" : _uri;
        int q = path.indexOf('?');
        if (q >= 0) {
            _addFormValues(path.substring(q + 1));
            path = path.substring(0, q);
        }
        String rest = path;
        int woa = path.indexOf(".woa");
        if (woa >= 0 && (woa + 4 == path.length() || path.charAt(woa + 4) == '/')) {
            _adaptorPrefix = path.substring(0, woa + 4);
            rest = path.substring(woa + 4);
        }
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        if (rest.length() > 0) {
            int slash = rest.indexOf('/');
            _requestHandlerKey = slash < 0 ? rest : rest.substring(0, slash);
            _requestHandlerPath = slash < 0 ? "" : rest.substring(slash + 1);
        }
    }

    private void _parseForm() {
        String type = headerForKey("content-type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            _addFormValues(contentString());
        }
    }

    private void _addFormValues(String query) {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = _decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : _decode(pair.substring(eq + 1));
            NSMutableArray<Object> values = _formValues.objectForKey(key);
            if (values == null) {
                values = new NSMutableArray<Object>();
                _formValues.setObjectForKey(values, key);
            }
            values.addObject(value);
        }
    }

    private String _decode(String s) {
        try {
            return URLDecoder.decode(s, contentEncoding());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public String method() {
        return _method;
    }

    public String uri() {
        return _uri;
    }

    /** The part of the path before the request handler key ("" or e.g. "/Helpdesk.woa"). */
    public String adaptorPrefix() {
        return _adaptorPrefix;
    }

    public String requestHandlerKey() {
        return _requestHandlerKey;
    }

    public String requestHandlerPath() {
        return _requestHandlerPath;
    }

    /** The request handler path split at slashes. */
    public NSArray<String> requestHandlerPathArray() {
        NSMutableArray<String> parts = new NSMutableArray<String>();
        if (_requestHandlerPath != null) {
            for (String p : _requestHandlerPath.split("/")) {
                if (p.length() > 0) {
                    parts.addObject(p);
                }
            }
        }
        return parts;
    }

    // form values

    public NSDictionary formValues() {
        return _formValues;
    }

    public NSArray<String> formValueKeys() {
        return _formValues.allKeys();
    }

    /** The first value given for the key, or null. */
    public Object formValueForKey(String aKey) {
        NSArray values = formValuesForKey(aKey);
        return (values == null || values.count() == 0) ? null : values.objectAtIndex(0);
    }

    public NSArray formValuesForKey(String aKey) {
        return _formValues.objectForKey(aKey);
    }

    /** The first value given for the key as a string, or null. */
    public String stringFormValueForKey(String aKey) {
        Object v = formValueForKey(aKey);
        return v == null ? null : v.toString();
    }

    // cookies

    /** Cookie name to value, from the Cookie headers (the first value of a name wins). */
    public NSDictionary<String, String> cookieValues() {
        if (_cookies == null) {
            NSMutableDictionary<String, String> cookies = new NSMutableDictionary<String, String>();
            NSArray<String> headers = headersForKey("cookie");
            if (headers != null) {
                for (String header : headers) {
                    for (String part : header.split(";")) {
                        int eq = part.indexOf('=');
                        if (eq > 0) {
                            String name = part.substring(0, eq).trim();
                            if (cookies.objectForKey(name) == null) {
                                cookies.setObjectForKey(part.substring(eq + 1).trim(), name);
                            }
                        }
                    }
                }
            }
            _cookies = cookies;
        }
        return _cookies;
    }

    public String cookieValueForKey(String aKey) {
        return cookieValues().objectForKey(aKey);
    }

    // session and instance

    /**
     * The session id the request carries: form value "wosid", else the "wosid" cookie, else for a
     * component action URL (<code>/wo/&lt;session id&gt;/...</code>) the first path element.
     */
    public String sessionID() {
        String sid = stringFormValueForKey(WOApplication.SessionIDKey);
        if (sid == null || sid.length() == 0) {
            sid = cookieValueForKey(WOApplication.SessionIDKey);
        }
        if ((sid == null || sid.length() == 0) && WOApplication.ComponentRequestHandlerKey.equals(_requestHandlerKey)) {
            NSArray<String> parts = requestHandlerPathArray();
            if (parts.count() >= 2) {
                sid = parts.objectAtIndex(0);
            }
        }
        return (sid == null || sid.length() == 0) ? null : sid;
    }

    /** The application instance number ("woinst" form value or cookie), or -1 when none is given. */
    public int applicationNumber() {
        String n = stringFormValueForKey("woinst");
        if (n == null) {
            n = cookieValueForKey("woinst");
        }
        try {
            return n == null ? -1 : Integer.parseInt(n.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The host name the request was sent to (from the Host header). */
    public String _serverName() {
        return _serverName;
    }

    /** The port the request was sent to (from the Host header), or null. */
    public String _serverPort() {
        return _serverPort;
    }

    void _setServerPort(String port) {
        if (_serverPort == null) {
            _serverPort = port;
        }
    }

    public String toString() {
        return "<" + getClass().getName() + " method=" + _method + " uri=" + _uri + " formValues=" + _formValues + ">";
    }
}
