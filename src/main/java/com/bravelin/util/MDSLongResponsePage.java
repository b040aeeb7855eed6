/*
 * Extends the WebObjects long-response page so that the session id in a Refresh header is
 * rewritten to the servlet container's current HTTP session id after the superclass has rendered
 * the response. Requests pass through invokeAction unchanged, apart from a log line with the
 * sender id. The rewrite in appendToResponse happens only when three things hold: the context is a
 * WOServletContext, its HttpSession is non-null, and the rendered Refresh header already contains
 * ';jsessionid='. Every other case is logged, and the response is left as the superclass built it.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.jspservlet.WOServletContext;
import com.webobjects.woextensions.WOLongResponsePage;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class  MDSLongResponsePage extends WOLongResponsePage {
    
    static String WOMetaRefreshSenderId = "WOMetaRefresh";
    
    private static Logger _logger = LoggerUtils.getLogger( MDSLongResponsePage.class );
    
    public MDSLongResponsePage(WOContext aContext) {
        super(aContext);
    }

    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
    	_logger.info( "MDSLongResponsePage.invokeAction(): aContext.senderID = " + aContext.senderID() );
    	return super.invokeAction( aRequest, aContext );
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// The superclass must render first, because it writes the Refresh header that the code
    	// below inspects.
    	super.appendToResponse( aResponse, aContext );
    	String modifiedDynamicUrl =
    		aContext.urlWithRequestHandlerKey( WOApplication.application().componentRequestHandlerKey(), null, null );
    	_logger.info( "MDSLongResponsePage.appendToResponse(): modifiedDynamicUrl = " + modifiedDynamicUrl );
    	_logger.info( "  aContext is an instance of " + aContext.getClass().getName() );
    	if ( aContext instanceof WOServletContext ) {
    		_logger.info( "  aContext is an instance of com.webobjects.jspservlet.WOServletContext." );
    		WOServletContext servletContext = (WOServletContext)aContext;
    		HttpSession httpSession = servletContext.httpSession();
    		if ( httpSession != null ) {
    			String refreshHeader = aResponse.headerForKey( "Refresh" );
    			if ( ! MDSUtils.isEmptyOrNullString( refreshHeader ) &&
    				 refreshHeader.indexOf( ";jsessionid=" ) != -1 ) {
    				// Removes the first ';jsessionid=' segment up to the next '/' and appends the
    				// current id at the end; for example 'url=/a;jsessionid=OLD/b' becomes
    				// 'url=/a/b;jsessionid=NEW'.
    				refreshHeader = refreshHeader.replaceFirst( ";jsessionid=[^/]+", "" );
    				refreshHeader = refreshHeader + ";jsessionid=" + httpSession.getId();
    				_logger.info( "Setting Refresh header to '" + refreshHeader + "'..." );
    				aResponse.setHeader( refreshHeader, "Refresh" );
    			} else {
    				_logger.info( "MDSLongResponsePage.appendToResponse(): super did not set a Refresh header." );
    			}
    		} else {
    			_logger.info( "MDSLongResponsePage.appendToResponse(): httpSession is null." );
    		}
    	}

    }
}
