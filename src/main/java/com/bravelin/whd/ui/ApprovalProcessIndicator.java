/*
 * Renders a three-part indicator for one ticket approval, plus a control that shows or hides that
 * approval's steps. The approval and vote are read from the "aTicketApproval" and "aVote" bindings
 * on every call rather than pushed in automatically. The indicator's left, middle and right CSS
 * classes follow the approval's pending, approved or denied state. The showSteps flag, flipped by
 * toggleAction, also picks the left-piece variant and the toggle's label. approvalProcessId gives
 * the element an id made from the job ticket id plus a number drawn once per instance.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.TicketApproval;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.util.Random;

/**
 * this component contains the indicator for the overall approval process,
 * and displays and hides the approval steps within
 */
public class ApprovalProcessIndicator extends WOComponent {
	
	public TicketApprovalStep				aTicketApprovalStep;
	// whether we are showing the steps 
	public boolean showSteps;
	
	public ApprovalProcessIndicator(WOContext context) {
        super(context);
    }

    /**
     * A new generator per component instance; randomInt is drawn once when the instance is built,
     * in the range 0 to 999, so approvalProcessId stays the same for one instance but can differ
     * between two instances showing the same ticket.
     */
    Random generator = new Random();
    private Integer randomInt = generator.nextInt(1000);

    @Override
	public void appendToResponse(WOResponse response, WOContext context) {
		super.appendToResponse(response, context);
	}
	
    /**
     * Returning false turns off automatic binding sync, so the accessors below fetch their values
     * with valueForBinding on each call.
     */
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
    
    private static final String _TICKET_APPROVAL_KEY = "aTicketApproval";
    private static final String _VOTE_KEY = "aVote";
    
    /**
     * 
     * @return the TicketApproval object reference
     */
    public TicketApproval aTicketApproval() {
    	// Not cached: each class-name method calls this up to three times, and each call reads the
    	// binding again.
    	return (TicketApproval) valueForBinding(_TICKET_APPROVAL_KEY);
    }

    /**
     * 
     * @return the client vote object
     */
    public TicketApprovalStepClientVote aVote() {
    	return (TicketApprovalStepClientVote) valueForBinding(_VOTE_KEY);
    }
    
    /**
     * 
     * @return the name of the process
     */
    public String approvalProcessName() {
    	// A missing approval binding is treated as an ad hoc approval, which has no process and so
    	// no process name.
    	if (aTicketApproval() != null && aTicketApproval().approvalProcess() != null) {
    		return aTicketApproval().approvalProcess().name();
    	} else {
    		return "Ad Hoc Approval";
    	}
    }
    
    /**
     * 
     * @return the CSS class name based on the state of the approval
     */
    public String indicatorLeftClass() {
    	// The states are tested in the order pending, approved, denied, and the first true one
    	// wins. "Less" is used while the steps are shown and "More" while they are hidden. If no
    	// state matches, null is returned and no class is emitted.
    	if (aTicketApproval().isPending()) {
    		return showSteps ? "pendingLeftLess" : "pendingLeftMore";
    	} else if (aTicketApproval().isApproved()) {
    		return showSteps ? "approvedLeftLess" : "approvedLeftMore";
    	} else if (aTicketApproval().isDenied()) {
    		return showSteps ? "deniedLeftLess" : "deniedLeftMore";
    	} else {
    		return null;
    	}
    }
    
    /**
     * 
     * @return the CSS class name based on the state of the approval
     */
    public String indicatorMiddleClass() {
    	// Same state order as the left piece, but the middle and right pieces ignore showSteps.
    	if (aTicketApproval().isPending()) {
    		return "yellowAlertTokenMiddle";
    	} else if (aTicketApproval().isApproved()) {
    		return "greenAlertTokenMiddle";
    	} else if (aTicketApproval().isDenied()) {
    		return "redAlertTokenMiddle";
    	} else {
    		return null;
    	}
    }
    
    /**
     * 
     * @return the CSS class name based on the state of the approval
     */
    public String indicatorRightClass() {
    	if (aTicketApproval().isPending()) {
    		return "yellowAlertTokenRight";
    	} else if (aTicketApproval().isApproved()) {
    		return "greenAlertTokenRight";
    	} else if (aTicketApproval().isDenied()) {
    		return "redAlertTokenRight";
    	} else {
    		return null;
    	}
    }
    
    /**
     * 
     * @return an id that is unique to this ticket approval
     */
    private String uniqueId() {
    	// Null when no approval is bound; StringBuilder.append then writes the text "null". With
    	// ticket id 42 and randomInt 7, approvalProcessId returns "APPROVAL_427".
    	if (aTicketApproval() != null) {
    		return aTicketApproval().jobTicket().jobTicketId().toString();
    	} else {
    		return null;
    	}
    }
    
    /**
     * 
     * @return the unique id of the ticket approval process
     */
    public String approvalProcessId() {
    	return new StringBuilder("APPROVAL_").append(uniqueId()).append(randomInt).toString();
    }
    
    /**
     * toggles showing the steps
     * @return null
     */
    public WOComponent toggleAction() {
    	// Returning null keeps the current page, so the next render picks up the flipped flag in
    	// both the left class and the title.
    	this.showSteps = !this.showSteps;
    	return null;
    }
    
    /**
     * 
     * @return Show Steps if the steps are not currently visible, or Hide Steps if they are
     */
    public String titleString() {
    	// The label names the action the toggle will take next, not the current state.
    	return showSteps ? "Hide Steps" : "Show Steps";
    }
}
