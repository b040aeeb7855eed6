package com.bravelin.util;

import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

/**
 * Reads a list of values kept by the browser in one cookie, e.g. the ids of the FAQs a visitor
 * has already rated. The cookie value is URL-decoded and split at commas; empty entries are
 * dropped.
 */
public class CookieListHandler {
    private static Logger _logger = LoggerUtils.getLogger(CookieListHandler.class);

    private String _cookieName;
    private NSArray _values;

    public CookieListHandler(String cookieName, WORequest request) {
        _cookieName = cookieName;
        NSMutableArray values = new NSMutableArray();
        String cookieValue = request == null ? null : request.cookieValueForKey(cookieName);
        if (cookieValue != null) {
            try {
                cookieValue = URLDecoder.decode(cookieValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("UTF-8 is not supported: " + e, e);
            } catch (IllegalArgumentException e) {
                _logger.debug("Cookie " + cookieName + " is not URL-encoded; using it as it is: " + cookieValue);
            }
            String[] parts = cookieValue.split(",");
            for (int i = 0; i < parts.length; i++) {
                String value = parts[i].trim();
                if (value.length() > 0) {
                    values.addObject(value);
                }
            }
        }
        _values = values;
    }

    /** @return the values listed in the cookie, in their order */
    public NSArray values() {
        return _values;
    }

    /** @return true if the cookie lists the value (compared by its string form) */
    public boolean containsValue(Object value) {
        return value != null && _values.containsObject(value.toString());
    }
}
