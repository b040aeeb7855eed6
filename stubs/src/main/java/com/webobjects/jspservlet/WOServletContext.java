/* Stand-in for the WebObjects class com.webobjects.jspservlet.WOServletContext, written from this project's callers. */
package com.webobjects.jspservlet;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The context of a request that came in through a servlet container: it also gives the servlet
 * request and its HTTP session.
 */
public class WOServletContext extends WOContext {

    private final HttpServletRequest _servletRequest;

    public WOServletContext(WORequest aRequest, HttpServletRequest servletRequest) {
        super(aRequest);
        _servletRequest = servletRequest;
    }

    public HttpServletRequest httpServletRequest() {
        return _servletRequest;
    }

    /** The servlet request's existing HTTP session, or null. */
    public HttpSession httpSession() {
        return _servletRequest == null ? null : _servletRequest.getSession(false);
    }
}
