/* Stand-in for the WebObjects interface com.webobjects.appserver.WOActionResults, written from this project's callers. */
package com.webobjects.appserver;

/**
 * What an action returns: anything that can produce the HTTP response (a page or a response).
 */
public interface WOActionResults {

    WOResponse generateResponse();
}
