/*
 * Builds the same three-part CSS token names as the alert label, but from the JobTicket bound as
 * "aJobTicket": each token is that ticket's cssBase() plus Left, Middle or Right. Nothing is
 * stored in fields, and every accessor reads the binding each time the template asks for it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class AlertToken
  extends WOComponent
{
    protected static Logger _logger =
      LoggerUtils.getLogger(AlertToken.class);
      
  private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
  private static final String _EC_KEY = "ec";
  private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
  private static final String _JOB_TICKET_KEY = "aJobTicket";

  public AlertToken(WOContext context) {
    super(context);
  }

  // override this method to manually synchronize variables with bindings
  public boolean synchronizesVariablesWithBindings() {
    // False keeps WebObjects from syncing bindings into fields, so aJobTicket() must pull the
    // value itself through valueForBinding.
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
  
  public JobTicket aJobTicket() {
    // The cast throws ClassCastException if the parent binds something other than a JobTicket. An
    // unbound key gives null, which makes every token method below throw.
    return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
  }
  
	//-------------------------------------------------------------------------
	// Ranges of Alert "level" icons
	//-------------------------------------------------------------------------

	public String alertTokenLeft() {
		// For a cssBase() of "ticket" the three methods return "ticketLeft", "ticketMiddle" and
		// "ticketRight".
		return aJobTicket().cssBase() + "Left";
	}
	
	public String alertTokenMiddle() {
		return aJobTicket().cssBase() + "Middle";
	}
	
	public String alertTokenRight() {
		return aJobTicket().cssBase() + "Right";
	}
  
  
}
