/*
 * Builds absolute URLs (scheme, host, optional port, then the dynamic URL) for a WebObjects
 * context, and can pin every such URL to one scheme and port. forceCompleteURLs stores the secure
 * flag and port, the instance completeURLWithRequestHandlerKey swaps those in for the caller's
 * values, and the static builder writes the prefix through _completeURLPrefix before appending the
 * dynamic URL.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver._private.WODynamicURL;
import com.webobjects.appserver._private.WOShared;

import org.apache.log4j.Logger;

public class MDSContext extends WOContext implements MDSContextExtensions {

  private static Logger _logger = LoggerUtils.getLogger(MDSContext.class);

  private boolean _forceCompleteUrls = false;
  private boolean _isSecure = false;
  private int _port = -1;

  public MDSContext(final WORequest p_req) {
    super(p_req);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravelin.util.MDSContextExtensions#forceCompleteURLs(boolean,
   * int)
   */
  public void forceCompleteURLs(final boolean p_isSecure, final int p_port) {
    // Asks WOContext to generate complete URLs before the forced scheme and port are recorded.
    _generateCompleteURLs();
    _forceCompleteUrls = true;
    _isSecure = p_isSecure;
    _port = p_port;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bravelin.util.MDSContextExtensions#
   * completeURLWithRequestHandlerKey
   * (java.lang.String, java.lang.String, java.lang.String, boolean, int)
   */
  public String completeURLWithRequestHandlerKey(String p_rhKey, String p_rhPath, String p_rhQueryString, boolean p_isSecure, int p_port) {
    // Once forced, the caller's secure flag and port are ignored.
    if (_forceCompleteUrls) {
      p_isSecure = _isSecure;
      p_port = _port;
    }
    return completeURLWithRequestHandlerKey(request(), _url(), p_rhKey, p_rhPath, p_rhQueryString, p_isSecure, p_port);
  }

  /* static methods */

  // Builds a complete URL (scheme, host, port) followed by the dynamic URL
  public static String completeURLWithRequestHandlerKey(final WORequest p_request, final WODynamicURL p_url, final String p_requestHandlerKey,
      final String p_requestHandlerPath, final String p_queryString, final boolean p_isSecure, final int p_port) {
    StringBuffer completeURLPrefix = new StringBuffer(256);

    completeURLPrefix.setLength(0);
    // Without a request no prefix is written, so the result is only the dynamic URL.
    if (p_request != null) {
      _completeURLPrefix(p_request, completeURLPrefix, p_isSecure, p_port);
    }
    // These setters modify the given dynamic URL object itself.
    p_url.setRequestHandlerKey(p_requestHandlerKey);
    p_url.setRequestHandlerPath(p_requestHandlerPath);
    p_url.setQueryString(p_queryString);
    completeURLPrefix.append(p_url.toString());
    return completeURLPrefix.toString();
  }

  // Appends scheme, host and, unless it is the default one, the port
  public static void _completeURLPrefix(final WORequest p_request, StringBuffer p_aStringBuffer, final boolean p_isSecure, final int p_port) {
    String host = p_request._serverName();
    String port;
    if (p_port == 0) {
      port = p_isSecure ? "443" : p_request._serverPort();
    }
    else {
      port = WOShared.unsignedIntString(p_port);
    }
    if (p_isSecure) {
      p_aStringBuffer.append("https://");
    }
    else {
      p_aStringBuffer.append("http://");
    }
    p_aStringBuffer.append(host);
    // A null port (none from the request) leaves the port out.
    if (port != null) {
      if (p_isSecure && !"443".equals(port) || !p_isSecure && !"80".equals(port)) {
        p_aStringBuffer.append(':');
        p_aStringBuffer = p_aStringBuffer.append(port);
      }
    }
  }

}
