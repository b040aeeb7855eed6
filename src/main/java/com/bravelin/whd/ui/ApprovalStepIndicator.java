/*
 * Renders a three-part indicator for one ticket approval step, read from the "aTicketApprovalStep"
 * binding and colored by the step's status. When a step is pending, an admin tech gets an override
 * variant of the right piece, and allowOverride returns true for the same techs.
 * overrideApprovalStep copies the step into this component's own editing context, hands it to
 * TicketApprovalHandler together with the current tech, and saves.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketApprovalHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketApprovalStep;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * The Tech side one of these will have an Override Approval button if the user
 * is an administrator
 */
public class ApprovalStepIndicator extends WOComponent {
		
	public ApprovalStepIndicator(WOContext context) {
        super(context);
    }
	
	/**
	 * Read from the session when the component is built. It may be null, which the class-name and
	 * override methods all allow for.
	 */
	public Tech currentTech = ((Session)session()).currentTech();
	public TicketApprovalHandler ticketApprovalHandler;
	private static final String _TICKET_APPROVAL_STEP = "aTicketApprovalStep";

    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
	
    public TicketApprovalStep aTicketApprovalStep() {
    	// Copies the bound step into ec(), so the override's changes are saved through this
    	// component's context.
    	return MDSUtils.localInstanceOfObject(ec(), ticketApprovalStep());
    }
    
	private EOEditingContext _ec=null;
	
	public EOEditingContext ec() {
		if (_ec == null) {
	        _ec=MDSEditingContext.newEditingContext("ApprovalStepIndicatorEc");
		}
		return _ec;
	}
	
	/**
	 * update the TicketApprovalStep and check for roll-up of status to the parent TicketApprovalProcess
	 * @return null
	 */
	public WOComponent overrideApprovalStep() {
		// The job ticket is reached through the local copy of the step, so the handler works
		// entirely within ec().
		this.ticketApprovalHandler =  new TicketApprovalHandler(this.ec(), aTicketApprovalStep().ticketApproval().jobTicket(), currentTech);
		this.ticketApprovalHandler.overrideApprovalStep(this.aTicketApprovalStep());
		// The save comes after the handler, so the step update and any roll-up it makes are
		// committed together.
		this.ec().saveChanges();
		return null;
	}
	
	/**
	 * @return the TicketApprovalStep reference
	 */
	public TicketApprovalStep ticketApprovalStep() {
		return (TicketApprovalStep) valueForBinding(_TICKET_APPROVAL_STEP);
	}
	
	/**
	 * @return the CSS class name based on the state of the approval
	 */
	public String indicatorLeftClass() {
		// A null status means pending (yellow), 1 or 2 means green, and 0 means red; any other
		// value gives null and no class.
		if (ticketApprovalStep().status() == null) {
			return "yellowAlertTokenLeft";
		} else if (new Integer(1).equals(ticketApprovalStep().status()) || new Integer(2).equals(ticketApprovalStep().status())) {
			return "greenAlertTokenLeft";
		} else if  (new Integer(0).equals(ticketApprovalStep().status())) {
			return "redApprovalTokenLeft";
		} else {
			return null;
		}
	}
	
	/**
	 * @return the CSS class name based on the state of the approval
	 */
	public String indicatorMiddleClass() {
		if (ticketApprovalStep().status() == null) {
			return "yellowAlertTokenMiddle";
		} else if (new Integer(1).equals(ticketApprovalStep().status()) || new Integer(2).equals(ticketApprovalStep().status())) {
			return "greenAlertTokenMiddle";
		} else if  (new Integer(0).equals(ticketApprovalStep().status())) {
			return "redAlertTokenMiddle";
		} else {
			return null;
		}
	}
	
	/**
	 * @return the CSS class name based on the state of the approval
	 */
	public String indicatorRightClass() {
		if (ticketApprovalStep().status() == null) {
			// Only a pending step shows the override variant, and only to admin techs; non-admins
			// and visitors with no tech get the plain yellow piece.
			if (currentTech == null) {
				return "yellowAlertTokenRight";
			} else if (currentTech.isAdmin()) {
				return "yellowOverrideTokenRight";
			} else {
				return "yellowAlertTokenRight";
			}
		} else if (new Integer(1).equals(ticketApprovalStep().status()) || new Integer(2).equals(ticketApprovalStep().status())) {
			return "greenAlertTokenRight";
		} else if  (new Integer(0).equals(ticketApprovalStep().status())) {
			return "redAlertTokenRight";
		} else {
			return null;
		}
	}
	
	/**
	 * 
	 * @return whether to show the override button or not
	 */
	public boolean allowOverride() {
		// Uses the same admin test as indicatorRightClass, so the override button appears whenever
		// the override right piece can.
		if (currentTech != null && currentTech.isAdmin()) {
			return true;
		} else {
			return false;
		}
	}
	
}
