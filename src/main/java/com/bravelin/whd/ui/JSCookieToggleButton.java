/*
 * Builds the script URL and element id for a toggle button from a bound cookie name, and exposes
 * the selected and unselected image sources. All three bindings are cached on first read and never
 * cleared, so they keep their first values for the life of the instance.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class JSCookieToggleButton extends WOComponent {
    
  // logger/debugging
  protected static Logger _logger = LoggerUtils.getLogger( JSCookieToggleButton.class );
  
  // bindings
  public static final String _COOKIE_NAME_KEY = "cookieName";
  public static final String _UNSELECTED_SRC_KEY = "unselectedSrc";
  public static final String _SELECTED_SRC_KEY   = "selectedSrc";
  
  // override
  public boolean synchronizesVariablesWithBindings() { return false; }
  
  // accessors
    private String _cookieName = null;
    public String cookieName() {
      if ( _cookieName == null ) {
        _cookieName = (String)valueForBinding(_COOKIE_NAME_KEY);
      }
      return _cookieName;
    }
    
    private String _unselectedSrc = null;
    public String unselectedSrc() {
      if ( _unselectedSrc == null ) {
        _unselectedSrc = (String)valueForBinding(_UNSELECTED_SRC_KEY);
      }
      return _unselectedSrc;
    }
    
    private String _selectedSrc = null;
    public String selectedSrc() {
      if ( _selectedSrc == null ) {
        _selectedSrc = (String)valueForBinding(_SELECTED_SRC_KEY);
      }
      return _selectedSrc;
    }
  
  // generated values
  public String jsToExecute() {
    // For cookie name "Notes" this yields "javascript:toggleNotesRow();". Its "NotesRow" matches
    // the id that JSCookieToggleRowComponent builds from the same name.
    return "javascript:toggle" + cookieName() + "Row();";
  }
  
  public String buttonId() {
    return cookieName() + "Button";
  }
  
  public JSCookieToggleButton( WOContext aContext ) { super(aContext); }
}
