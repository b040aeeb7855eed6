/* Stand-in for the WebObjects class com.webobjects.appserver.WOSession, written from this project's callers. */
package com.webobjects.appserver;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One user's state across requests. The application keeps sessions by id (sent back in the
 * "wosid" cookie) until they are terminated or time out. A session keeps its editing context,
 * a dictionary of objects and the last pages it showed (by context id), so a component action
 * URL can find its page again.
 */
public class WOSession implements NSKeyValueCodingAdditions {

    private static final SecureRandom _random = new SecureRandom();
    private static final int PAGE_CACHE_SIZE = 30;

    private final String _sessionID;
    private WOContext _context;
    private EOEditingContext _defaultEditingContext;
    private double _timeOut;
    private boolean _isTerminating = false;
    private long _lastAccess = System.currentTimeMillis();
    private int _contextCounter = 0;
    private NSArray<String> _languages;
    private final NSMutableDictionary<String, Object> _objects = new NSMutableDictionary<String, Object>();
    private final Map<String, WOComponent> _pages = new LinkedHashMap<String, WOComponent>();
    private final ReentrantLock _lock = new ReentrantLock();

    public WOSession() {
        StringBuilder sb = new StringBuilder(24);
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 22; i++) {
            sb.append(chars.charAt(_random.nextInt(chars.length())));
        }
        _sessionID = sb.toString();
        WOApplication app = WOApplication.application();
        _timeOut = app == null ? 3600 : app.sessionTimeOut().doubleValue();
        // the context of the request that is creating this session
        _context = WOApplication._currentContext();
        if (_context != null) {
            _context._setSession(this);
        }
    }

    public String sessionID() {
        return _sessionID;
    }

    /** The context of the request the session is handling (or handled last). */
    public WOContext context() {
        return _context;
    }

    void _setContext(WOContext aContext) {
        _context = aContext;
        _lastAccess = System.currentTimeMillis();
    }

    // life cycle

    /** Called at the start of each request the session handles. */
    public void awake() {
    }

    /** Called at the end of each request the session handles. */
    public void sleep() {
    }

    /** Ends the session once the current request is done. */
    public void terminate() {
        _isTerminating = true;
    }

    public boolean isTerminating() {
        return _isTerminating;
    }

    /** Seconds without a request after which the session ends. */
    public double timeOut() {
        return _timeOut;
    }

    public void setTimeOut(double seconds) {
        _timeOut = seconds;
    }

    boolean _isExpired(long now) {
        return _timeOut > 0 && now - _lastAccess > (long) (_timeOut * 1000);
    }

    void _lock() {
        _lock.lock();
    }

    void _unlock() {
        if (_lock.isHeldByCurrentThread()) {
            _lock.unlock();
        }
    }

    synchronized String _nextContextID() {
        return Integer.toString(++_contextCounter);
    }

    // pages

    /** Keeps the page under the context's id (the last 30 pages are kept). */
    public synchronized void savePage(WOComponent aPage) {
        WOContext ctx = aPage.context();
        if (ctx == null) {
            return;
        }
        _pages.put(ctx.contextID(), aPage);
        Iterator<String> it = _pages.keySet().iterator();
        while (_pages.size() > PAGE_CACHE_SIZE && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    /** The page shown in the context of that id, or null when it is no longer kept. */
    public synchronized WOComponent restorePageForContextID(String aContextID) {
        return aContextID == null ? null : _pages.get(aContextID);
    }

    // editing context

    /** The session's editing context, made on first use. */
    public EOEditingContext defaultEditingContext() {
        if (_defaultEditingContext == null) {
            _defaultEditingContext = new EOEditingContext();
        }
        return _defaultEditingContext;
    }

    // objects

    public Object objectForKey(String aKey) {
        return _objects.objectForKey(aKey);
    }

    public void setObjectForKey(Object anObject, String aKey) {
        if (anObject == null) {
            _objects.removeObjectForKey(aKey);
        } else {
            _objects.setObjectForKey(anObject, aKey);
        }
    }

    public void removeObjectForKey(String aKey) {
        _objects.removeObjectForKey(aKey);
    }

    // languages

    /**
     * The languages the user prefers: set ones, else those of the current request's
     * Accept-Language header ("en-US", "fr"...), best first.
     */
    public NSArray<String> languages() {
        if (_languages != null) {
            return _languages;
        }
        NSMutableArray<String> result = new NSMutableArray<String>();
        WORequest request = _context == null ? null : _context.request();
        String header = request == null ? null : request.headerForKey("accept-language");
        if (header != null) {
            for (String part : header.split(",")) {
                int semi = part.indexOf(';');
                String lang = (semi < 0 ? part : part.substring(0, semi)).trim();
                if (lang.length() > 0) {
                    result.addObject(lang);
                }
            }
        }
        return result;
    }

    public void setLanguages(NSArray<String> languages) {
        _languages = languages;
    }

    // key-value coding

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    public Object valueForKeyPath(String keyPath) {
        return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
    }
}
