/* Stand-in for the WebObjects class com.webobjects.appserver._private.WODynamicURL, written from this project's callers. */
package com.webobjects.appserver._private;

/**
 * The parts of an application URL: prefix (the path before the request handler key, e.g.
 * "/Helpdesk.woa" or ""), request handler key ("wa", "wo"), request handler path and query
 * string. toString() renders "prefix/key/path?query".
 */
public class WODynamicURL implements Cloneable {

    private String _prefix = "";
    private String _requestHandlerKey;
    private String _requestHandlerPath;
    private String _queryString;

    public WODynamicURL() {
    }

    public WODynamicURL(String prefix) {
        setPrefix(prefix);
    }

    public String prefix() {
        return _prefix;
    }

    public void setPrefix(String prefix) {
        String p = prefix == null ? "" : prefix;
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        _prefix = p;
    }

    public String requestHandlerKey() {
        return _requestHandlerKey;
    }

    public void setRequestHandlerKey(String key) {
        _requestHandlerKey = key;
    }

    public String requestHandlerPath() {
        return _requestHandlerPath;
    }

    public void setRequestHandlerPath(String path) {
        _requestHandlerPath = path;
    }

    public String queryString() {
        return _queryString;
    }

    public void setQueryString(String queryString) {
        _queryString = queryString;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(_prefix);
        if (_requestHandlerKey != null && _requestHandlerKey.length() > 0) {
            sb.append('/').append(_requestHandlerKey);
            if (_requestHandlerPath != null && _requestHandlerPath.length() > 0) {
                if (!_requestHandlerPath.startsWith("/")) {
                    sb.append('/');
                }
                sb.append(_requestHandlerPath);
            }
        }
        if (sb.length() == 0) {
            sb.append('/');
        }
        if (_queryString != null && _queryString.length() > 0) {
            sb.append('?').append(_queryString);
        }
        return sb.toString();
    }
}
