package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSNumberFormatter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Shows a colored icon for the effective level of the logger given in the "logger" binding.
 */
public class LogLevelLights  extends WOComponent {

  /************************************** Static Data Members  ***********************************/

  /**
   * Log4J category.
   */
	protected static Logger _logger = LoggerUtils.getLogger(LogLevelLights.class);

  /**
   * Images in this context are used to provide the colored level icons.
   */
  public static final String LEVEL_ICON_CONTEXT = "/helpdesk/levels/";


  /************************************** Private Data Members ***********************************/

  /**
   * The logger we're examining.
   */
  private Logger _aLogger;


	public LogLevelLights(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
    
    /**
     * Reads the "logger" binding before allowing
     * the parents appendToResponse to do its work.
     * @param aResponse the response
     * @param aContext the current context
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// The binding is re-read on every render. src() depends on _aLogger, so it is only usable
    	// after this point in the same render.
    	_aLogger = (Logger)valueForBinding("logger");
    	super.appendToResponse(aResponse, aContext);
    }


  /**
   * Returns the source or the URL for the light image to display. The image is from the
   * context defined by the static data member LEVEL_ICON_CONTEXT. The image is chosen based
   * on the current logging level.
   *
   * @return a string representing a URL for the light image to display.
   */
  public String src() {
    Level loggerLevel = _aLogger.getEffectiveLevel();
    int iconLevel;

    // Checks run from the highest level down and the first match wins. Both OFF and anything below
    // DEBUG map to icon 0.
    if (loggerLevel.isGreaterOrEqual(Level.OFF)) {
      iconLevel=0;
    } else if (loggerLevel.isGreaterOrEqual(Level.FATAL)) {
      iconLevel=5;
    } else if (loggerLevel.isGreaterOrEqual(Level.ERROR)) {
      iconLevel=4;
    } else if (loggerLevel.isGreaterOrEqual(Level.WARN)) {
      iconLevel=3;
    } else if (loggerLevel.isGreaterOrEqual(Level.INFO)) {
      iconLevel=2;
    } else if (loggerLevel.isGreaterOrEqual(Level.DEBUG)) {
      iconLevel=1;
    } else {
      iconLevel=0;
    }

    // The "00" pattern pads to two digits. For example, WARN gives icon 3, so the path is
    // "/helpdesk/levels/level03.gif".
    String src = LEVEL_ICON_CONTEXT + "level" + (new NSNumberFormatter("00")).format(new Integer(iconLevel)) + ".gif";

    return src;
  }

}
