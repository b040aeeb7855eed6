/* Stand-in for the WebObjects class com.webobjects.appserver.WOResponse, written from this project's callers. */
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The HTTP response an application sends back: status, headers, cookies and content.
 */
public class WOResponse extends WOMessage implements WOActionResults {

    private int _status = 200;
    private final NSMutableArray<WOCookie> _cookies = new NSMutableArray<WOCookie>();

    public WOResponse() {
        setHeader("text/html; charset=" + defaultEncoding(), "content-type");
    }

    public int status() {
        return _status;
    }

    public void setStatus(int status) {
        _status = status;
    }

    public void addCookie(WOCookie cookie) {
        _cookies.addObject(cookie);
    }

    public void removeCookie(WOCookie cookie) {
        _cookies.removeObject(cookie);
    }

    public NSArray<WOCookie> cookies() {
        return _cookies;
    }

    /** Sets the headers that keep browsers and proxies from caching this response. */
    public void disableClientCaching() {
        setHeader("no-cache, no-store, must-revalidate, max-age=0", "cache-control");
        setHeader("no-cache", "pragma");
        setHeader("Thu, 01 Jan 1970 00:00:00 GMT", "expires");
    }

    /** A response is its own result. */
    public WOResponse generateResponse() {
        return this;
    }
}
