/*
 * Supplies a row id built from a bound cookie name and a CSS display value chosen from the
 * requesting browser. Each render inspects the request and switches rowDisplayType to "block" for
 * IE. Nothing sets it back, so the instance keeps "block" once an IE request is seen.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class JSCookieToggleRowComponent extends WOComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger( JSCookieToggleRowComponent.class );
    
    public MDSUtils.BrowserInfo browserInfo;

    public String rowDisplayType = "table-row";  // switched to "block" for IE browsers
    
    public JSCookieToggleRowComponent( WOContext aContext ) { super(aContext); }
    
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    public static final String _COOKIE_NAME_KEY = "cookieName";
    
    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
      browserInfo = MDSUtils.browserInfo( aContext.request() );
      if ( browserInfo.isIE ) {
        rowDisplayType = "block";
      }
      super.appendToResponse( aResponse, aContext );
    }
    
  private String _cookieName = null;
  public String cookieName() {
    if ( _cookieName == null ) {
      _cookieName = (String)valueForBinding(_COOKIE_NAME_KEY);
    }
    return _cookieName;
  }
  
    public String rowId() {
      // For cookie name "Notes" the id is "NotesRow"; the cookie name is cached on first read and
      // never cleared.
      return cookieName() + "Row";
    }
}
