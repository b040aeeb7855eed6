/*
 * Tip component shown for each approval step. It exposes the step from the "aTicketApprovalStep"
 * binding and the session's translation dictionary to its template, and takes everything else from
 * TicketAssetDetail.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.TicketApprovalStep;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSDictionary;

/**
 * the component for displaying the tip tag for each step
 *
 */
public class ApprovalStepTipComponent extends TicketAssetDetail {
	
	private static final String _TICKET_APPROVAL_STEP_KEY = "aTicketApprovalStep";

	public ApprovalStepTipComponent(WOContext context) {
        super(context);
    }
	
    /**
     * @return the aTicketApprovalStep from the binding
     */
    public TicketApprovalStep aTicketApprovalStep() {
    	// Reads the binding on each call; nothing is cached here.
    	return (TicketApprovalStep)valueForBinding(_TICKET_APPROVAL_STEP_KEY);
    }
    
    public NSDictionary translationDict() {
    	return ((Session)session()).translationDict();
    }
    
}
