/*
 * Lists the current client's approval votes, either only those still needing a vote or all of
 * them, and opens the ticket behind a chosen row for review or editing. search() fetches votes
 * with a named fetch specification and keeps those that have a ticket and whose approval is not
 * marked deleted. It flags each kept vote for a widget reset, narrows the list by free text and
 * problem type, then sorts by ticket number and batches. The listDG display group, column flags
 * and sort helper are inherited. Every sort action marks one column header and applies the user's
 * batch size again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Page to allow clients to see their approval votes. Extends ListComponent.
 */
public class ClientApprovalsList extends ListComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(ClientApprovalsList.class);
	
	//ACCESSORS
	public Client aClient;
	public String callBackAction;
	public JobTicket aJobTicket;
	public WODisplayGroup jobTicketDG;
	public JobTicket aTicketToEdit;
	public boolean editMode;
	public NSArray clientTickets;
	public boolean resetDetail;
	public Preference aPreference = ((Session)session()).aPreference();
	public Client currentUser = ((Session)session()).currentClient();
	public boolean billingOptionsVisible;
	/**
	 * Tracks the table width: 8 columns when only votes needing action are shown, 7 otherwise.
	 * toggleVoteView keeps it in step.
	 */
	public int colspan = 8;
	public StatusType aStatusType;
	public ProblemType aProblemType;
	public ProblemType selectedProblemType;
	public String searchText;
	public String boxTopLabel;
	public boolean editNote;
	public boolean settingUnresolvedFromEmailTicket = false;
	public boolean showTicketsNeedingVotes = true;
	public TicketApprovalStepClientVote aVote;
	public MDSUtils.BrowserInfo browserInfo;
	
	private EOEditingContext _ec = session().defaultEditingContext();
	private NSDictionary _translationDict;
	
	public NSDictionary translationDict() {
		if(_translationDict == null) {
			_translationDict = ((Session)session()).translationDict();
		}
		return _translationDict;
	}
	
	public ClientApprovalsList(WOContext context) {
		super(context);
		// Row shading for this list starts on the first row.
		rowColorGenerator.setStartRowShaded(true);
	}
	
	public int maxDisplay() {
		return currentUser.maxTicketDisplay().intValue();
	}
	
	/**
	 * Caps the preference at 100: a preference of 250 gives 100, and one of 40 gives 40. The
	 * preference must not be null.
	 */
	public Number maxBatchSize() {
		Number prefMax = aPreference.maxBatchSize();
		return new Integer(Math.min(prefMax.intValue(), 100));
		
	}
	
	public void setMaxDisplay(Number value) {
		//No need to save unless it has changed.
		if(!currentUser.maxTicketDisplay().equals(value)) {
			currentUser.setMaxTicketDisplay(value);
			currentUser.editingContext().saveChanges();
		}
	}
	
	/*    OVERRIDES   */
	@Override
	public void takeValuesFromRequest(WORequest request, WOContext context) {
		// Browser details are refreshed from every request before the superclass takes the form
		// values.
		browserInfo = MDSUtils.browserInfo(request);
		super.takeValuesFromRequest(request, context);
	}
	
	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		super.appendToResponse(response, context);
	}
	
	@Override
	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;
		// Works as a one-shot trigger: a true value shows the list, runs a search and then resets
		// the flag, so later pushes of the binding do not search again.
		if (defaultAction) {
			setListVisible(true);
			search();
			defaultAction = false;			
		}
	}
	
	public WOComponent toggleVoteView() {
		showTicketsNeedingVotes = !showTicketsNeedingVotes;
		colspan = showTicketsNeedingVotes?8:7;
		search();
		return null;
	}
	
    public WOComponent search() {
    	// Reverting first drops unsaved edits, so the votes about to be fetched are read without
    	// pending local changes.
    	ec().revert();
        NSMutableArray ticketArray = new NSMutableArray();
        // Batching is switched off while filtering, so displayedObjects() returns every row
        // instead of only the current batch; the user's batch size is restored at the end.
        listDG.setNumberOfObjectsPerBatch(0);
        Collection<TicketApprovalStepClientVote> clientVotes;
        if(showTicketsNeedingVotes) {
        	clientVotes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "TicketApprovalStepClientVote", "VotesForClientNeedingVote", new NSDictionary(aClient, "client"));
        }
        else {
        	clientVotes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "TicketApprovalStepClientVote", "VotesForClient", new NSDictionary(aClient, "client"));
        }
        for(TicketApprovalStepClientVote aVote : clientVotes) {
        	if(aVote.jobTicket() != null) {
        		// Votes with no step are always kept. Votes whose ticket approval has deleted
        		// equal to 1 are hidden, and votes without a ticket were already skipped above.
        		if(aVote.ticketApprovalStep() == null || !new Integer(1).equals(aVote.ticketApprovalStep().ticketApproval().deleted())) {
        		    // Flagging each kept vote makes its widget revert and clear its state the next
        		    // time it reads the vote.
        		    aVote.resetComponent = true;
        		    ticketArray.addObject(aVote);
        		}
        	}
        }
        listDG.setObjectArray(ticketArray);
        _logger.debug("HelpHistory.search(): added ticketArray to listDG. Size of listDG before filtering: "
                + listDG.displayedObjects().count());
        // Text search runs in two passes: subject matches come first, then questionText matches
        // among the rows left over. A vote that matches both appears once, in the subject group.
        if (searchText != null) {
            // Do subject search
            WODisplayGroup subjectResults = new WODisplayGroup();
            subjectResults.setObjectArray(listDG.displayedObjects());
            subjectResults.queryOperator().setObjectForKey("contains", "subject");
            subjectResults.queryMatch().setObjectForKey(searchText, "subject");
            subjectResults.qualifyDisplayGroup();
            // Do detail search
            WODisplayGroup detailResults = new WODisplayGroup();
            // Not these...
            NSMutableArray detailSearch = new NSMutableArray(listDG.displayedObjects());
            detailSearch.removeObjectsInArray(subjectResults.displayedObjects());
            detailResults.setObjectArray(detailSearch);
            detailResults.queryOperator().setObjectForKey("contains", "questionText");
            detailResults.queryMatch().setObjectForKey(searchText, "questionText");
            detailResults.qualifyDisplayGroup();
            NSMutableArray combinedSearch = new NSMutableArray(subjectResults.displayedObjects());
            combinedSearch.addObjectsFromArray(detailResults.displayedObjects());
            listDG.setObjectArray(combinedSearch);
        }
        // Applies listDG's own query settings, then keeps only rows whose problemtype is the
        // selected problem type or one of its children.
        listDG.qualifyDisplayGroup();
        NSArray results = listDG.displayedObjects();
        if (selectedProblemType != null) {
            results = EOQualifier
                    .filteredArrayWithQualifier(results, selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
        }
        listDG.setObjectArray(results);
        // Every search leaves the list sorted ascending by ticket number.
        sortDescending = false;
        numberSort();
        listDG.setNumberOfObjectsPerBatch(maxDisplay());
        return null;
    }
    
	public String callBackAction() {
    	return callBackAction;
    }
    
    public void setCallBackAction(String newCallBackAction) {
    	callBackAction = newCallBackAction;
    }
    
    public JobTicket aJobTicket() {
    	return aJobTicket;
    }
    
    public void setAJobTicket(JobTicket newAJobTicket) {
    	aJobTicket = newAJobTicket;
    }
    
    public JobTicket aTicketToEdit() {
    	return aTicketToEdit;
    }
    
    public void setATicketToEdit(JobTicket newATicketToEdit) {
    	aTicketToEdit = newATicketToEdit;
    }
    
    public WOComponent editTicket() {
    	boxTopLabel = (String)(translationDict().objectForKey("lbl.ticketReview"));
        // Closed or cancelled tickets are read-only unless ticket reopening is set to 1. For any
        // other ticket not reported by the session user, edit mode is turned on only for a
        // matching location or department admin contact whose location allows admin edits. If
        // neither test passes, editMode keeps its previous value.
        if (aJobTicket.isClosedOrCancelled() && !new Integer(1).equals(aPreference.ticketReopenEnabled())) {
            setEditMode(false);
        } else if(aJobTicket.clientReporter() != ((Session)session()).currentUser()) {
        	//Non-requesters who are location or department administrators
        	//can edit tickets if they are indicated as admin contacts for their locations/departments
            if (aJobTicket.location() != null && aJobTicket.location().adminContact() != null && new Integer(1).equals(aJobTicket.location().adminTicketEdit()) && currentUser.isLocationAdminContact() &&
            		currentUser.adminContactLocations().containsObject(aJobTicket.location())) {
                setEditMode(true);
            }
            if (aJobTicket.department() != null && aJobTicket.department().adminContact() != null && aJobTicket.location() != null && new Integer(1).equals(aJobTicket.location().adminTicketEdit()) && currentUser.isDepartmentAdminContact() &&
            		currentUser.adminContactDepartments().containsObject(aJobTicket.department())) {
                setEditMode(true);
            }
        }// requesters cannot edit resolved tickets 
         else if (aJobTicket.statustype().equals(aPreference.statusTypeResolved())) {
        	// A requester viewing a resolved ticket gets view mode and the confirm-resolution
        	// label; any other requester can edit.
        	setEditMode(false);
        	boxTopLabel = (String)(translationDict().objectForKey("lbl.confirmResolution"));
        } else {
        	setEditMode(true);
        }
        // Set label based on whether the current user is in edit mode or view mode.
        if (editMode()) {
        	boxTopLabel = (String)(translationDict().objectForKey("lbl.ticketUpdate"));
        }
        boxTopLabel = LocalizationUtils.replaceVar(boxTopLabel, 1, aJobTicket.jobTicketId().toString());
        setATicketToEdit(aJobTicket);
        resetDetail = true;
        // Hide list, set edit detail visible
        setListVisible(false);
        return null;
    }
    
    @Override
    public boolean editMode() {
        return editMode;
    }
    
    @Override
    public void setEditMode(boolean newEditMode) {
        editMode = newEditMode;
    }
    
    public WOComponent cancelConfirm() {
    	// Hands control to the parent action whose name was bound as callBackAction.
    	performParentAction(callBackAction);
    	return null;
    }
    
    public WOComponent invoicePDF() {
    	// Wraps the one ticket in its own display group for the Invoice page. The file name is
    	// Invoice_ plus the ticket id, for example Invoice_1234.
    	Invoice nextPage = (Invoice)pageWithName("Invoice");
    	WODisplayGroup singleTicketDG = new WODisplayGroup();
    	singleTicketDG.insertObjectAtIndex(aJobTicket(), 0);
    	nextPage.setTicketDG(singleTicketDG);
    	nextPage.setFileName("Invoice_" + aJobTicket.jobTicketId().toString());
    	return nextPage;
    }
    
    /**
     * Each sort clears all column highlights, marks its own column and sorts listDG by a key path
     * on the vote; some sorts add reportDate as a second key. It then applies the user's batch
     * size again.
     */
    public WOComponent numberSort() {
        resetColumnHeaders();
        col1 = true;
        clientSort(listDG, "jobTicket.jobTicketId", null, null);
        listDG.setNumberOfObjectsPerBatch(maxDisplay());
        return null;
    }
    
    public WOComponent dateSort() {
        resetColumnHeaders();
        col2 = true;
        clientSort(listDG, "ticketApprovalStep.creationDate", null, null);
        listDG.setNumberOfObjectsPerBatch(maxDisplay());
        return null;
    }
    
    public WOComponent updateSort() {
        resetColumnHeaders();
        col5 = true;
        clientSort(listDG, "jobTicket.lastUpdated", null, null);
        listDG.setNumberOfObjectsPerBatch(maxDisplay());
        return null;
    }
    
    public WOComponent statusSort() {
        resetColumnHeaders();
        col3 = true;
        clientSort(listDG, "jobTicket.statustype.displayOrder", "reportDate", null);
        listDG.setNumberOfObjectsPerBatch(maxDisplay());
        return null;
    }
    
    public WOComponent clientSort() {
        resetColumnHeaders();
        col4 = true;
        clientSort(listDG, "jobTicket.clientReporter.lastName", "reportDate", null);
        listDG.setNumberOfObjectsPerBatch(maxDisplay());
        return null;
    }
    
    public WOComponent timeSort() {
        resetColumnHeaders();
        col6 = true;
        // jobTimeFromTechNotes is the only sort key read directly from the vote rather than
        // through jobTicket.
        clientSort(listDG, "jobTimeFromTechNotes", "reportDate", null);
        listDG.setNumberOfObjectsPerBatch(maxDisplay());
        return null;
    }

    public WOComponent problemTypeSort() {
        resetColumnHeaders();
        col7 = true;
        clientSort(listDG, "jobTicket.problemtype.detailDisplayName", "reportDate", null);
        listDG.setNumberOfObjectsPerBatch(maxDisplay());
        return null;
    }
    
    public WOComponent dialogAction() {
    	showMessage = false;
    	return null;
    }
    
    public WOComponent cancelJob() {
    	String msg = (String)(translationDict().objectForKey("history.msg.ticketHasBeenCancelled"));
    	// The ticket id fills the first placeholder, and the message is shown through
    	// displayMessage before the detail view is hidden.
    	msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId() + "");
        displayMessage(msg, 1, true);
    	return hideDetail();
    }
    
    public boolean surveyOwner() {
        // True only when the session's current user equals the ticket's reporter.
        return ((Session) session()).currentUser().equals(aJobTicket.clientReporter());
    }
    
    private WorkCalendar _workCalendar = null;

    public WorkCalendar workCalendar() {
        // Built once from the current client's resolved business zone and reused for the page's
        // lifetime.
        if (_workCalendar == null) {
            _workCalendar = currentUser.resolvedBusinessZone().newWorkCalendar();
        }
        return _workCalendar;
    }
}
