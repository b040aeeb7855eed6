/*
 * Renders an alert's level as three CSS class names for its left, middle and right pieces. Each
 * name is the cssBase() of the Alert bound as "anAlert" plus a fixed suffix. Bindings are never
 * copied into fields, so each accessor reads the binding afresh during the request-response cycle.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Alert;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class AlertLevelLabel
  extends WOComponent
{
    protected static Logger _logger =
      LoggerUtils.getLogger(AlertLevelLabel.class);
      
  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
  private static final String _ALERT_KEY = "anAlert";

  public AlertLevelLabel(WOContext context) {
    super(context);
  }

  // override this method to manually synchronize variables with bindings
  public boolean synchronizesVariablesWithBindings() {
    // Returning false stops WebObjects from copying bindings into same-named fields, so the alert
    // is reached only through valueForBinding in anAlert().
    return false;
  }

  // override this method to grab value of iterations before appendToResponse
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    super.appendToResponse(aResponse, aContext);
  }

  // override this method to store iteration values after takeValuesFromRequest
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }

  //  Accessors

  //-------------------------------------------------------------------------
  // Bindings
  //-------------------------------------------------------------------------
  
  public Alert anAlert() {
    // Returns null when nothing is bound, and the three token methods below then throw
    // NullPointerException; a non-Alert binding fails the cast instead.
    return (Alert) valueForBinding(_ALERT_KEY);
  }
  
  //-------------------------------------------------------------------------
  // Ranges of Alert "level" icons
  //-------------------------------------------------------------------------
  
  public String alertTokenLeft() {
    // With a cssBase() of "level" this yields "levelLeft"; the middle and right methods follow the
    // same pattern.
    return anAlert().cssBase() + "Left";
  }
  
  public String alertTokenMiddle() {
    return anAlert().cssBase() + "Middle";
  }
  
  public String alertTokenRight() {
    return anAlert().cssBase() + "Right";
  }

}
