/*
 * Lets a client cast one approval vote (yes, no or defer) and save it through the widget's own
 * editing context. Each accessor reads the bound vote again and works on its local instance in
 * that private context, so edits stay apart from the page until saveVote commits them. The vote's
 * resetComponent flag makes the first read revert the context and clear the widget's visibility
 * state, after which the flag is cleared. Element ids and names are all built from the vote's id,
 * so several widgets can appear on one page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketApprovalHandler;
import com.bravelin.util.TicketHistoryCreator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

/**
 * Widget to allow clients to vote on approvals.
 */
public class ClientApprovalVoteWidget extends WOComponent {
	
	//NON-BINDINGS VARIABLES
	public boolean explanationFieldVisible = false;
	public boolean saveButtonVisible = false;
	public TicketApprovalStepClientVote aVote;
	public Number visibleToRequester;
	private TicketApprovalHandler _ticketApprovalHandler;
	private TicketHistoryCreator _ticketHistoryCreator;
	private NSMutableDictionary _prevValuesDict;

	
	//BINDING KEYS
	private static final String _VOTE_KEY                     = "aVote";
	private static final String _RESET_COMPONENT_KEY          = "resetComponent";
	private static final String _ON_SUCCESS_UPDATE_CONTAINER_KEY = "onSuccessUpdateContainer";
	
	public ClientApprovalVoteWidget(WOContext context) {
		super(context);
	}
	
	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		super.appendToResponse(response, context);
	}
	
	//ACCESSORS
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public TicketApprovalStepClientVote aVote() {
		// The reset check runs on every aVote() call. Because the flag is cleared on the bound
		// object itself, the revert happens only once per setting of the flag.
		aVote = (TicketApprovalStepClientVote)valueForBinding(_VOTE_KEY);
		if(aVote.resetComponent) {
			resetComponent();
			aVote.resetComponent = false;
		}
		return MDSUtils.localInstanceOfObject(ec(), aVote);
	}
	
	private EOEditingContext _ec = null;
	public EOEditingContext ec() {
		if(_ec == null) {
			// Created lazily and kept for the component's lifetime, apart from the session
			// context, so the reverts in cancel and resetComponent touch only this widget's edits.
			_ec = MDSEditingContext.newEditingContext("clientApprovalVoteWidgetEc");
		}
		return _ec;
	}
	
	public boolean allowDeferral() {
		// Deferral is offered only for votes attached to a step that is not marked
		// single-approver; votes with no step cannot defer.
		if(aVote().ticketApprovalStep() != null) {
			return !aVote().ticketApprovalStep().singleApprover();
		}
		else {
			return false;
		}
	}
	
	public String yesRadioId() {
		return "YES_" + uniqueId();
	}
	
	public String noRadioId() {
		return "NO_" + uniqueId();
	}
	
	public String deferRadioId() {
		return "DEFER_" + uniqueId();
	}
	
	public String uniqueId() {
		return aVote().id().toString();
	}
	
	public String updateDivId() {
		return "VoteUpdateDiv_" + aVote().id();
	}
	
	public String radioButtonName() {
		return "Radio_" + uniqueId();
	}
	
	public String explanationName() {
		return "Field_" + uniqueId();
	}
	
	public String formName() {
		return "Form_" + uniqueId();
	}
	
	//ACTIONS
	public WOComponent filterVoteSelection() {
		//The explanation field is shown only for a vote of 0 ("no").
		explanationFieldVisible = new Integer(0).equals(aVote().vote());	
		//The save button comes into play as soon as a vote is cast.
		saveButtonVisible = aVote().vote() != null;
		return null;
	}
	
	public WOComponent cancel() {
		// Reverting first drops any other pending edits in the widget's context. Clearing the vote
		// and explanation and then calling filterVoteSelection hides both the explanation field
		// and the save button.
		ec().revert();
		aVote().setVote(null);
		aVote().setExplanation(null);
		filterVoteSelection();
		return null;
	}
	
	public WOComponent saveVote() {
		// The history creator is built before the vote is applied, so its dictionary holds the
		// ticket's status as it was before this vote, under the key status.
		JobTicket aJobTicket = aVote().jobTicket();
		if(aJobTicket !=  null) {
			NSMutableDictionary _prevValuesDict = new NSMutableDictionary();
			_prevValuesDict.setObjectForKey(aJobTicket.statustype(),
					                        "status");
			
			_ticketHistoryCreator = new TicketHistoryCreator(ec(),
					                                         _prevValuesDict, aJobTicket, aJobTicket.techBusinessZone().dateTimeFormatter(),
					                                         ((Session)session()).currentUser());
		}
		aVote().setVoteDate(new NSTimestamp());
		if(aVote().ticketApprovalStep() != null) {
			_ticketApprovalHandler = new TicketApprovalHandler(ec(), aVote().jobTicket(), ((Session)session()).currentUser());
			_ticketApprovalHandler.updateTicketApprovalStepStatusWithVote(aVote());
			// A client note carrying the explanation is added only for a no vote, and only when
			// visibleToRequester equals 1.
			if(aVote().isNo() && new Integer(1).equals(visibleToRequester)) {
				aJobTicket.createClientNote(ec(), aVote().explanation(), ((Session)session()).currentClient());
			}
		}
		else {
			System.out.println("this is an ad hoc approval!");
		}
		// One save commits the vote date, the step status update and any client note made in the
		// widget's context.
		ec().saveChanges();
		return null;
	}
	
	public boolean needsVote() {
		// A vote counts as still needed until it has a vote date, which saveVote sets.
		if(aVote().voteDate() == null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void resetComponent() {
		ec().revert();
		explanationFieldVisible = false;
		saveButtonVisible = false;
		visibleToRequester = null;
	}
	
	public String onSuccessUpdateContainer() {
		return (String)valueForBinding(_ON_SUCCESS_UPDATE_CONTAINER_KEY);
	}
	
	public String onSuccessFunction() {
		if(onSuccessUpdateContainer() != null) {
			// Builds a JavaScript callback from the container name plus Update; for example,
			// votesDiv gives function(e) { votesDivUpdate() }. With no binding, the empty string
			// is returned.
			return "function(e) { " + onSuccessUpdateContainer() + "Update() }";
		}
		else {
		    return "";	
		}
	}
}
