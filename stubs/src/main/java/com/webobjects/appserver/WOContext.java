/* Stand-in for the WebObjects class com.webobjects.appserver.WOContext, written from this project's callers. */
package com.webobjects.appserver;

import com.webobjects.appserver._private.WODynamicURL;
import com.webobjects.foundation.NSDictionary;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The state of one request-response cycle: the request, the response being built, the session
 * (made on first use), the page and the component currently handled, and the ids that name the
 * page (context id) and the action (sender id) in component action URLs
 * (<code>&lt;prefix&gt;/wo/&lt;session id&gt;/&lt;context id&gt;.&lt;element id&gt;</code>).
 */
public class WOContext {

    private final WORequest _request;
    private WOResponse _response;
    private WOSession _session;
    private WOComponent _page;
    private WOComponent _component;
    private String _contextID;
    private String _senderID;
    private String _requestContextID;
    private String _elementID = "0";
    private boolean _generateCompleteURLs = false;
    private boolean _actionInvoked = false;
    private final WODynamicURL _url;

    public WOContext(WORequest aRequest) {
        _request = aRequest;
        _url = new WODynamicURL(aRequest == null ? "" : aRequest.adaptorPrefix());
        if (aRequest != null && WOApplication.ComponentRequestHandlerKey.equals(aRequest.requestHandlerKey())) {
            // the last path element names the page's context and the sender: "<contextID>.<elementID>"
            String last = aRequest.requestHandlerPathArray().lastObject();
            if (last != null) {
                int dot = last.indexOf('.');
                _requestContextID = dot < 0 ? last : last.substring(0, dot);
                _senderID = dot < 0 ? null : last.substring(dot + 1);
            }
        }
    }

    public WORequest request() {
        return _request;
    }

    /** The response being built in this cycle. */
    public WOResponse response() {
        if (_response == null) {
            _response = new WOResponse();
        }
        return _response;
    }

    void _setResponse(WOResponse aResponse) {
        _response = aResponse;
    }

    // session

    public boolean hasSession() {
        return _session != null;
    }

    /** The session of this cycle: the one the request names if it exists, else a new one. */
    public WOSession session() {
        if (_session == null) {
            WOApplication app = WOApplication.application();
            if (app == null) {
                throw new IllegalStateException("No application to create a session for this context.");
            }
            WOSession s = null;
            String sid = _request == null ? null : _request.sessionID();
            if (sid != null) {
                s = app.restoreSessionWithID(sid, this);
            }
            if (s == null) {
                s = app._initializeSessionInContext(this);
            }
            _session = s;
        }
        return _session;
    }

    /** The session if one is already attached to this context, without making one. */
    public WOSession _session() {
        return _session;
    }

    void _setSession(WOSession aSession) {
        _session = aSession;
        _contextID = null;
    }

    // page and component

    /** The page (top component) of this cycle. */
    public WOComponent page() {
        return _page;
    }

    public void _setPageComponent(WOComponent aPage) {
        _page = aPage;
        if (_component == null) {
            _component = aPage;
        }
    }

    /** The component being handled right now. */
    public WOComponent component() {
        return _component;
    }

    public void _setCurrentComponent(WOComponent aComponent) {
        _component = aComponent;
    }

    // ids

    /** The id of this cycle within its session; names the page in component action URLs. */
    public String contextID() {
        if (_contextID == null) {
            _contextID = _session == null ? "0" : _session._nextContextID();
        }
        return _contextID;
    }

    /** The context id the request's component action URL named, or null. */
    public String _requestContextID() {
        return _requestContextID;
    }

    public String elementID() {
        return _elementID;
    }

    public void _setElementID(String anElementID) {
        _elementID = anElementID;
    }

    /** The element id the request's component action URL named (the action's sender), or null. */
    public String senderID() {
        return _senderID;
    }

    /** Whether this request submitted a form to the page (a component action sent by POST). */
    public boolean _wasFormSubmitted() {
        return _request != null && WOApplication.ComponentRequestHandlerKey.equals(_request.requestHandlerKey())
                && "POST".equalsIgnoreCase(_request.method());
    }

    /** Whether the action phase of this request has run. */
    public boolean _wasActionInvoked() {
        return _actionInvoked;
    }

    void _setActionInvoked(boolean flag) {
        _actionInvoked = flag;
    }

    // URLs

    /** The dynamic URL of this context, with the request's prefix. */
    public WODynamicURL _url() {
        return _url;
    }

    /** From now on URLs made by this context start with scheme, host and port. */
    public void _generateCompleteURLs() {
        _generateCompleteURLs = true;
    }

    /** "prefix/key/path?query", complete (with scheme and host) when the context says so. */
    public String urlWithRequestHandlerKey(String requestHandlerKey, String requestHandlerPath, String queryString) {
        if (_generateCompleteURLs) {
            return completeURLWithRequestHandlerKey(requestHandlerKey, requestHandlerPath, queryString, false, 0);
        }
        WODynamicURL url = (WODynamicURL) _url.clone();
        url.setRequestHandlerKey(requestHandlerKey);
        url.setRequestHandlerPath(requestHandlerPath);
        url.setQueryString(queryString);
        return url.toString();
    }

    /**
     * The URL with scheme, host (from the request) and port; port 0 means the request's port
     * (443 when secure), and the scheme's default port is left out.
     */
    public String completeURLWithRequestHandlerKey(String requestHandlerKey, String requestHandlerPath, String queryString,
            boolean isSecure, int port) {
        WODynamicURL url = (WODynamicURL) _url.clone();
        url.setRequestHandlerKey(requestHandlerKey);
        url.setRequestHandlerPath(requestHandlerPath);
        url.setQueryString(queryString);
        StringBuilder sb = new StringBuilder(isSecure ? "https://" : "http://");
        sb.append(_request == null ? "localhost" : _request._serverName());
        String p = port == 0 ? (isSecure ? "443" : (_request == null ? null : _request._serverPort())) : Integer.toString(port);
        if (p != null && !(isSecure ? "443" : "80").equals(p)) {
            sb.append(':').append(p);
        }
        sb.append(url.toString());
        return sb.toString();
    }

    /** The URL of a direct action ("name" or "Class/name") with the query dictionary's pairs. */
    public String directActionURLForActionNamed(String anActionName, NSDictionary queryDictionary) {
        return urlWithRequestHandlerKey(WOApplication.DirectActionRequestHandlerKey, anActionName, _queryString(queryDictionary));
    }

    private static String _queryString(NSDictionary queryDictionary) {
        if (queryDictionary == null || queryDictionary.count() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Object o : queryDictionary.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
