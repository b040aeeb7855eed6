/*
 * Page where a client confirms a yes or no vote on an approval request. init must be called first,
 * since it supplies the vote and editing context that every other method reads. confirmVote stores
 * the explanation for a no vote, optionally as a client note. It then builds a ticket history
 * record holding the ticket's previous status and hands the vote to TicketApprovalHandler to
 * update its step. Finally it saves and shows the thank-you view. Labels come from the session's
 * translation dictionary, and the charset comes from the voting client's preference.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.TicketApprovalHandler;
import com.bravelin.util.TicketHistoryCreator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * page to allow a client to respond to an approval request. 
 *
 */

public class ApprovalResponsePage extends DetailComponent {
	private TicketApprovalStepClientVote _aVote;
	/**
	 * Supplied by the caller through init, not created here; every change made on this page is
	 * saved into it.
	 */
	private EOEditingContext _ec;
	public boolean hasError, yesVote, showThankYou, reVoteError;
	public String explanation;
	public Number visibleToRequester;
	private TicketApprovalHandler _ticketApprovalHandler;
	private TicketHistoryCreator _ticketHistoryCreator;
	
	private NSMutableDictionary _prevValuesDict;
	
    public ApprovalResponsePage(WOContext context) {
        super(context);
        System.out.println("constructing new ApprovalResponsePage");
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	System.out.println("takeValues: " + aRequest);
    	super.takeValuesFromRequest(aRequest, aContext);
    }
    
    /**
     * Must run before rendering or confirmVote: preference() handles a null vote, but yesVote, and
     * through it confirmVote and voteTypeSring, dereferences _aVote directly.
     */
    public void init(TicketApprovalStepClientVote aVote, EOEditingContext ec) {
    	_aVote = aVote;
    	_ec = ec;
    }
    
    /**
     * records the client's vote and updates the approval step
     * @return null
     */
    public WOComponent confirmVote() {
    	System.out.println("confirmVote");
    	JobTicket aJobTicket = _aVote.jobTicket();
    	try {
    		// An explanation is recorded only for a no vote.
    		if (!yesVote()) {
    			_aVote.setExplanation(explanation);
    			// Only the value 1 makes the explanation visible to the requester as a client
    			// note; null or any other value keeps it on the vote only.
    			if (new Integer(1).equals(visibleToRequester)) {
    				aJobTicket.createClientNote(_ec, _aVote.explanation(), _aVote.client());
    			}
    		} 
    		
    		// record the ticket's previous status for the ticket history
    		if (aJobTicket != null) {
    			// This local dictionary holds the ticket's status from before the handler below
    			// can change it.
    			NSMutableDictionary _prevValuesDict = new NSMutableDictionary();
    			_prevValuesDict.setObjectForKey(aJobTicket.statustype(), "status");
    			_ticketHistoryCreator = new TicketHistoryCreator(_ec, _prevValuesDict, aJobTicket, aJobTicket.techBusinessZone().dateTimeFormatter(), _aVote.client());
    		}

    		// This is the individual step this approval is tied to - regardless of its state
    		if (_aVote.ticketApprovalStep() != null) {
    			// The handler updates the step the vote belongs to. A vote with no step is an ad
    			// hoc approval and is only logged.
    			_ticketApprovalHandler =  new TicketApprovalHandler(_ec, aJobTicket, 	_aVote.client());
        		_ticketApprovalHandler.updateTicketApprovalStepStatusWithVote(_aVote);
    		} else {
    			System.out.println("this is an ad hoc approval!");
    		}
    		
    		
    	} catch (Exception ex) {
    		// Returns without saving, so any changes already made stay pending in _ec.
    		System.out.println("caught Exception in confirmVote: " + ex);
    		dialogMessageObject().displayErrorMessage("Problem confirming the approval: " + ex);
    		return null;
    	}
    	
    	// This call is outside the try block, so a failure here is not caught by the handler
    	// above.
    	_ec.saveChanges();
    	this.showThankYou=true;
    	return null;
    }
    
    /**
     * @return the client's Preference
     */
    public Preference preference() {
    	Preference preference = null;
    	// Returns null when there is no vote or the vote has no client.
    	if (_aVote == null ||_aVote.client() == null) {
    		return null;
    	} else {
    		return (_aVote.client().preference());
    	}
    }
    
    /**
     * @return the visitor's translation dictionary, based on preference
     */
    public NSDictionary translationDict() {
    	return ((Session)session()).translationDict();
    }
    
    /**
     * @return the visitor's charset
     */
    public String charset() {
    	// UTF-8 is used unless a preference exists, in which case the preference's charset is used
    	// as it stands.
    	String charset = "UTF-8"; 
    	if (preference() != null) {
    		charset = preference().charset();
    	}
    	return charset;
    }
    
    /**
     * @return the translated value of yes or no based on the vote
     */
    public String voteTypeSring() {
    	// The dictionary must contain both "lbl.yes" and "lbl.no", because toString is called on
    	// the lookup result.
    	return yesVote() ? translationDict().objectForKey("lbl.yes").toString() : translationDict().objectForKey("lbl.no").toString();
    }
    
    /**
     * @return whether we are voting yes or no
     */
    public boolean yesVote() {
    	// Only a vote of 1 counts as yes; null or any other number counts as no.
    	if (_aVote.vote() != null && _aVote.vote().intValue() == 1) {
    		return true;
    	} else {
    		return false;
    	}
    }
}
