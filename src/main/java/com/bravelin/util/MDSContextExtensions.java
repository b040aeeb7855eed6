package com.bravelin.util;

/**
 * Extensions of the request context that let a page force complete URLs (scheme, host and port)
 * for the links it generates, e.g. to go back to plain http after a secure login.
 */
public interface MDSContextExtensions {

    /** From now on, URLs of this context are complete, with the given security and port. */
    public void forceCompleteURLs(boolean isSecure, int port);

    /** A complete URL for the request handler key, path and query string. */
    public String completeURLWithRequestHandlerKey(String requestHandlerKey, String requestHandlerPath,
                                                   String queryString, boolean isSecure, int port);
}
