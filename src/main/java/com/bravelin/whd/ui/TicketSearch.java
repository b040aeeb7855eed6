/*
 * Drives the ticket search page. It turns the bound search fields into one AND of EOF qualifiers,
 * fetches the matching JobTickets into ticketDG and shows them batched by the current tech's row
 * preference. Each render runs appendToResponse, which first handles a ticket the session asks to
 * open, with location and tech group checks and resolve messages. It then fills the saved query,
 * bulk action, quick ticket and column set display groups and refreshes the list. Saved queries
 * archive the last fetch spec, and executeQuery reruns one under the tech's view limits.
 * formSubmitAction sends the bulk action form either to this component or to the bulk action
 * selector, chosen by formSubmitActionMethodName.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Model;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Query;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOKeyValueArchiver;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import java.io.Serializable;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketSearch extends ListComponent implements ResettableComponent {

	private static final long serialVersionUID = 1L;
	protected static Logger _logger = LoggerUtils.getLogger(TicketSearch.class);

    /**
     * Holds the results shown in the list. searchTickets, executeQuery and _removeDeletedTickets
     * replace its object array, and updateBatching sets its batch size from the tech's row
     * preference.
     */
    public WODisplayGroup ticketDG = new MDSEODisplayGroup();
    public Tech				aTechnician;
    public Location			aLocation;
    public ProblemType		aProblemType;
    public StatusType		aStatusType;
    public String			dateOperator;				// greater than, less than
    public  JobTicket		aTicketToEdit;
    public boolean			showJobInfo;
    public PriorityType		aPriorityType;
    public boolean			editMode;
    public boolean			showMessage;
    /**
     * JavaScript function text handed to the page; toggleFilterRow swaps it between focusing the
     * ticket number field and updating the list and footer divs.
     */
    public String			filterFunction = "function(e) { document.ListForm.ticketNumberField.focus() }";
    public boolean 			firstView;
    public Model			aModel;
    public Department		aDepartment;
    public DepartmentGroup	aDepartmentGroup;
    public TechGroup		aTechGroup;
    public LocationGroup	aLocationGroup;
    public NSArray<JobTicket>				allTickets;
    public boolean			showPrefs;
    /**
     * Maps to the date attribute that fromDate and toDate compare: 1 reportDate, 2 closeDate, 3
     * workStartDate, 4 lastUpdated.
     */
    public Integer  		dateType = new Integer(1);				// controls which date from/to checks, default is reportDate
    public MDSUtils.BrowserInfo 		browserInfo;			// IE or Firefox?
    public Query			aQuery;
    public String			queryName;
    /**
     * saveQuery copies this onto the new Query and then sets it back to null; deleteQuery lets
     * only admins delete a query whose value is 1.
     */
    public Number			allTechs;						// 1 = all techs see this query, 0 = other techs do not see it
    /**
     * Stays null until appendToResponse calls initQueryDG; saveQuery puts each new query at index
     * 0 so it appears first.
     */
    public WODisplayGroup queryDG = null;
    public WODisplayGroup queryResultsDG = new WODisplayGroup();
    public boolean			tab1, tab2;
    public String			componentName = "";
    public String				scheduleOperator;
    public Query			selectedQuery;
    /**
     * Rebuilt on every queryTicketsByType call, so it holds the spec of the most recent fetch;
     * saveQuery archives it after running searchTickets, matching both models when one is selected.
     */
    public EOFetchSpecification ticketFetchSpec;
    public boolean			newTicketDefaultAction;			// used to determine whether to use the default "new ticket"
                                                            // or the "search tickets" action.
    public boolean			allowPDFDownload;
    public String			pdfAlertMessage;
    public boolean			filterRowVisible;
    /**
     * Inline style for the filter row, switched by toggleFilterRow together with filterRowVisible.
     */
    public String			filterRowStyle = "display:none";		// visibility of table row in results list
    public boolean			showBulkActionComponent = false;
    public boolean			bulkActionWasRun = false;
    public WODisplayGroup	bulkActionDG = null;
    public WODisplayGroup	ticketColumnSetDG = null;
    /**
     * Set by searchTickets when the result count equals the maxFetchResults preference, and passed
     * on to the print view.
     */
    public boolean			fetchLimitReached = false;
    public WODisplayGroup	quickTicketDG = null;
    /**
     * Refilled on every render from either quickTicketDG or bulkActionDG, depending on the
     * session's quickTicket() flag.
     */
    public WODisplayGroup	bulkActionEditorDG = new WODisplayGroup();
    /**
     * When true, the search text must contain every word (containsAll); when false, any word is
     * enough (containsAny). The three flags below do the same for history, client note and tech
     * note text.
     */
    public boolean			requestAndBoolean = true;			// request: AND value is a boolean by default
    public boolean			historyAndBoolean = true;
    public boolean			clientNoteAndBoolean = true;
    public boolean			techNoteAndBoolean = true;

    /**
     * These three names are compared with formSubmitActionMethodName in formSubmitAction; any
     * other name is looked up on the bulk action selector.
     */
    private static final String			_EXECUTE_QUERY = "executeQuery";
	private static final String			_UPDATE_TICKET_DISPLAY = "updateTicketDisplay";
	private static final String			_UPDATE_COLUMN_SET = "updateColumnSet";

    /**
     * Defaults to executeQuery, so the bulk action form reruns the selected saved query unless
     * setFormSubmitActionMethodName changes it.
     */
    public String				formSubmitActionMethodName = _EXECUTE_QUERY;		// the name of the method to call when the user
    																				// presses the 'go' button in the bulk action component
    public BulkActionSelector	bulkActionSelectorInstance = null;

    public NSMutableArray<JobTicket>		ticketsForBulkAction = new NSMutableArray<JobTicket>();

    /**
     * queryType values for queryTicketsByType: a ticket-model search matches "model", an
     * asset-model search matches "assets.model", and _NO_MODEL adds neither.
     */
    public static final int _TICKET_MODEL = 1;
	public static final int _ASSET_MODEL = 2;
	public static final int _NO_MODEL = 0;
	public final int TICKET_COLUMN_TYPE = 1;

	/*
	 * Search parameters.
	 */
	public String 	ticketNumberStr;
	/**
	 * Null or "=" sends ticketNumberStr to the range parser; any other operator string is used to
	 * compare jobTicketId with ticketNumberStr parsed as an integer.
	 */
	public String	ticketNumberOperator;
	public Tech		selectedTech;
	/**
	 * Each multi-selection array becomes an OR over its attribute, and that OR is ANDed with
	 * everything else; an empty array adds nothing.
	 */
	public NSArray<Tech>		selectedTechs;
    public TechGroup selectedTechGroup;
    public NSArray<TechGroup> selectedTechGroups;
	public ProblemType		selectedProblemType;
	public NSArray<StatusType>		selectedStatusTypes;
    public StatusType selectedStatusType;
    public NSArray<PriorityType> selectedPriorityTypes;
    public PriorityType selectedPriorityType;
    public Department selectedDepartment;
    public NSArray<Department>	selectedDepartments;
    public NSArray<DepartmentGroup> selectedDepartmentGroups;
    /**
     * Comparison operator string for jobTime; it is only used when jobTime is also set.
     */
    public String				orderOperator;
    public Location 			selectedLocation;
    public NSArray<Location>	selectedLocations;
    public LocationGroup 		selectedLocationGroup;
    public NSArray<LocationGroup> selectedLocationGroups;
	public String				assetNumber;
	public String				room;
	public String				lastName;
	public String				firstName;
	public String				username;
	public Model				selectedModel;
	public Number 				jobTime;
	public String				poNumber;
	public String				searchText;
	public String				noteText;
	public String				clientNoteText;
	public NSTimestamp			fromDate;
	public NSTimestamp			toDate;
	/**
	 * Added as is to the AND of the fetch. The fetched rows are then filtered again by
	 * InlineCustomFieldsSearch against the whole qualifier.
	 */
	public EOQualifier			customFieldsQualifier;
	public NSArray<?> customSearchFields;
	public String  				partNumber;
	/**
	 * resetSearchParameters sets this to FALSE on its first call, when it is still null, and to
	 * TRUE on every later call.
	 */
	public Boolean clearSearchFields = null;		// used to let Search component know when to go reset values
	/**
	 * These three act as flags: queryTicketsByType only checks whether each is non-null and never
	 * reads its value.
	 */
	public Integer unassignedTickets;
	public Integer hotTickets;
	public Integer escalatedTickets;
	public boolean filterVisible;
	public String creatorLastName;
	/**
	 * With 1 the creator name matches techLoggedBy.lastName; with any other value it matches
	 * clientReporter.lastName and also requires techLoggedBy to be null.
	 */
	public Integer creatorType = new Integer(1);							// Tech:1 or Client:0
	public String historyText;
	/**
	 * 1 keeps tickets whose isHot is null, 2 keeps isHot = 2, 3 keeps isHot = 1; other values add
	 * no filter.
	 */
	public Number ticketType;

	/**
	 * Sent as the sender ID at the end of the refresh URL; invokeAction recognises it and only
	 * refreshes the list.
	 */
	private static final String WOMetaRefreshSenderId = "WOMetaRefresh";
	/**
	 * Parallel to refreshRateValues: the name at an index labels the value at the same index, so
	 * "Disabled" goes with PAGE_REFRESH_DISABLED.
	 */
	public NSArray<?> refreshRateNames;					// Names of refresh values for dynamic page refresh dropdown
    public NSArray<?> refreshRateValues;				// Values of refresh values for dynamic page refresh dropdown

	/**
	 * Cached handler, cleared at the end of each appendToResponse and after a column set update,
	 * so each use rebuilds it from the stored preferences.
	 */
	private ColumnSelectionsHandler _columnSelectionsHandler;

    /**
     * Creates the handler lazily for ticket columns of the current tech. Because the cache is
     * cleared after every render, each render starts with the tech's saved selections and not with
     * changes made on an earlier page.
     */
    public ColumnSelectionsHandler columnSelectionsHandler()
    {
		if (_columnSelectionsHandler == null) {
			_logger.debug("creating new selectionsHandler");
			_columnSelectionsHandler = new ColumnSelectionsHandler(CustomField.TICKET_TYPE, currentTech, "ticketColumnPrefs", 3);
		}
		return _columnSelectionsHandler;
	}

    /**
     * The list panel is built here on the same ticketDG instance that the search methods later
     * fill, so the panel always shows the current results.
     */
    public TicketSearch(WOContext context) {
        super(context);
        listPanel = new ListPanel("TicketSearch", currentTech(), ticketDG, (Session)session());

        refreshRateNames = new NSArray<String>( new String[] { "Disabled" , "1 min" , "5 min", "10 min", "30 min"} );

        // Must stay in the same order as refreshRateNames above.
        refreshRateValues = new NSArray<Integer>( new Integer[]	{Tech.PAGE_REFRESH_DISABLED,
        														Tech.PAGE_REFRESH_1_MIN,
        														Tech.PAGE_REFRESH_5_MIN,
        														Tech.PAGE_REFRESH_10_MIN,
        														Tech.PAGE_REFRESH_30_MIN
        		} );

    }

	/**
	 * Returning true makes WebObjects copy the public bound fields to and from the parent's
	 * bindings on every request phase.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return true;
	}
	
	/**
	 * The given value is ignored; appendToResponse writes this component into the binding itself.
	 */
	public void setCurrentResettableComponent(ResettableComponent dummy) {
        // Discarded, the component is always us.
    }

    /**
     * Reads the value straight from the parent's binding, not from a field.
     */
    public ResettableComponent currentResettableComponent() {
        return (ResettableComponent)valueForBinding("currentResettableComponent");
    }
    
    /**
     * Set by hideDetail so the next appendToResponse skips updateTicketDisplay once;
     * appendToResponse sets it back to false after rendering.
     */
    public boolean cancelDatabaseRefresh = false;
    /**
     * Passed to the ticket number range parser as its alphanumeric flag.
     */
    private static final boolean _IS_ALPHA_NUMERIC = false;

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	/* Get browser info, whether Firefox or IE (which can be OSX or Win.) */
    	browserInfo = MDSUtils.browserInfo(aContext.request());

    	/* Check whether a ticket needs to be edited, which is the case when user is redirected
    	 * to view a ticket after an alert for a newly created ticket has been selected. */
    	Integer viewTicketId = ((Session)session()).viewTicketId;
    	
    	
    	// Becomes true only if the fetch, the selection and editTicket all finish without an
    	// exception.
    	boolean foundTicket = false;
    	
    	if (viewTicketId != null) {
    		JobTicket aJobTicket = null;
    		try {
    			// Fetches a refreshed copy so the status checks below see current database values,
    			// then selects it and hides the list so the editor opens.
    			aJobTicket = JobTicket.refreshedJobTicketForId(ec(), viewTicketId);
    			ticketDG.setSelectedObject(aJobTicket);
    			editTicket();
    			foundTicket = true;

    		} catch (Exception e) { // fetching or selecting failed, display a message and set showMessage to true
    			_logger.error("Error while fetching job ticket: " + e, e);
    			dialogMessageObject().displayErrorMessage("Could not find ticket " + viewTicketId + ". It may already have been deleted.");
    			showMessage = true;
    		}
    		
    		// The checks below only show an error and set showMessage. showMessage also stops the
    		// resolve handling that follows.
    		if (foundTicket) {
    			/* If current tech is not an admin AND the tech is limited to view only tickets for certain locations AND
    			* the ticket being viewed was created for a location the current tech cannot view, then return an error. */
    			if (	!((Session)session()).currentTech().isAdmin() &&
    					Integer.valueOf(1).equals(((Session)session()).currentTech().limitTicketView()) &&
    					(aJobTicket.location() != null) &&
    					(aJobTicket.location().locationgroup() != null) &&
    					(!((Session)session()).currentTech().isMemberOfLocationGroup(aJobTicket.location().locationgroup())))
    			{
    				dialogMessageObject().displayErrorMessage("Ticket " + viewTicketId + " may not be viewed because it is assigned to a " +
    						" location group to which you do not belong.");
    				showMessage = true;
    			}
    			
    			/* A tech can be limited by ticket tech group, so check if the ticket being viewed is associated with a tech
    			 * group to which the current tech is not a member. */
    			if (	!((Session)session()).currentTech().isAdmin() &&
    					Integer.valueOf(1).equals(((Session)session()).currentTech().limitTicketByTechGroup()) &&
    					(aJobTicket.problemtype().techgroup() == null || 
    							!((Session)session()).currentTech().isMemberOfTechGroup(aJobTicket.problemtype().techgroup())))
    			{
    				dialogMessageObject().displayErrorMessage("Ticket " + viewTicketId + " may not be viewed because it is assigned to a " +
    						" tech group to which you do not belong.");
    				showMessage = true;
    			}
    		}

    		/* Check if the viewTicketId has been set by the resolveTicket() action. In that case, the status must
    		 * be checked and the appropriate message must be displayed before EditTicket component is loaded. */
    		if (!showMessage) {
				Boolean resolveTicket = ((Session)session()).resolveTicket;

				// TRUE means the ticket is being closed and FALSE means reopened; null means this
				// request did not come from a resolve action.
				if (resolveTicket != null) {
					Preference aPreference = ((Session)session()).aPreference();
					/* The status of the ticket may have changed since the ticket alert went out. If the status
					 * of the ticket is no longer what it was when the ticket alert went out, the message
					 * will report this. */
					if (!aJobTicket.statustype().equals(aPreference.statusTypeResolved())) {
						String msg = "The status of ticket " + aJobTicket.jobTicketId() + " has already been changed from " +
						aPreference.statusTypeResolved().statusTypeName() +
						" to " + aJobTicket.statustype().statusTypeName() + ".";

						dialogMessageObject().displayWarningMessage(msg);
						_logger.info(msg);
						editMode = true;
						
						/* Reset the resolve ticket flag */
						((Session)session()).resolveTicket = null;
					}

					/* If the status has not been changed, tell the user which status the ticket
					 * will get once it is saved. */
					else {
						StatusType newStatusType;
						// TRUE picks the preference's closed status; FALSE picks the reopen
						// status.
						if (resolveTicket) {
							newStatusType = aPreference.statusTypeClosed();
						}
						else {
							newStatusType = aPreference.ticketReopenStatus();
						}
						String msg = "The status of ticket " + aJobTicket.jobTicketId() + " will be changed from " +
						aPreference.statusTypeResolved().statusTypeName() + " to " + 
						newStatusType.statusTypeName() + ". Click 'Save' to confirm the change.";

						dialogMessageObject().displayInfoMessage(msg);
						_logger.info(msg);
						editMode = true;
					}
				}
			}

    		((Session)session()).viewTicketId = null;
    	}

    	// refreshRate() in this class always returns PAGE_REFRESH_DISABLED, so the refresh header
    	// is only added when an override returns another rate.
    	Integer refreshRate = refreshRate();
    	/* FIXME: should not call this simply because listVisible() is true, but
    	 * instead should keep track of flag when user enters this component.
    	 */
    	boolean componentVisible = listVisible(); // Should be false in edit mode

    	if (componentVisible && !Tech.PAGE_REFRESH_DISABLED.equals(refreshRate)) {
    		String modifiedDynamicUrl = aContext.urlWithRequestHandlerKey(
    			    WOApplication.application().componentRequestHandlerKey(), null, null);
    		// The header value is the rate, then the component URL with the session ID, the
    		// context ID and the meta refresh sender ID appended, so the browser reloads into
    		// invokeAction's refresh branch.
    		String header = refreshRate + ";url=" + modifiedDynamicUrl +
    			"/" + aContext.session().sessionID() + "/" + aContext.contextID() + "." + WOMetaRefreshSenderId;
    		// WOResponse.setHeader takes the value first and the header name second, so this sets
    		// a header named Refresh.
    		aResponse.setHeader(header, "Refresh");
    	}

    	// Reset on every render, so a limit from an earlier render does not carry over.
    	allowPDFDownload = true;
		/* For hosted or demo installations, tell the user to limit the ticket display to 50
		 * before attempting to download the PDF. */
		if ((AppProperties.isHosted() || AppProperties.isDemo()) && 
		    (ticketDG.numberOfObjectsPerBatch() > 50) && 
		    (ticketDG.displayedObjects().count() > 50)) {
			allowPDFDownload = false;
			pdfAlertMessage = "Please limit the ticket display to 50 or less before downloading the PDF.";
		}
		
		/* Otherwise the limit is 100. */
		if (!(AppProperties.isHosted() || AppProperties.isDemo()) && 
		    (ticketDG.numberOfObjectsPerBatch() > 100) && 
		    (ticketDG.displayedObjects().count() > 100)) {
			allowPDFDownload = false;
			pdfAlertMessage = "Please limit the ticket display to 100 or less before downloading the PDF.";
		}
		
		if (queryDG == null) {							// first time search page is visited, or user
														// has just come back from a print page
			initQueryDG();
		}
		// Refilled on every render so the action lists follow the session, while the previous
		// selection is matched back into the new array.
		_initBulkActionDG();
		_initQuickTicketDG();
		// The editor gets whichever action list is active. Its selection is found again by
		// matching within the new array, because the editor's array is replaced.
		if (((Session)session()).quickTicket()) {
			bulkActionEditorDG.setObjectArray(quickTicketDG.displayedObjects());
			bulkActionEditorDG.setSelectedObject(MDSUtils.eoInArrayMatchingEo(bulkActionEditorDG.allObjects(), (EOEnterpriseObject)quickTicketDG.selectedObject()));
		}
		else {
			bulkActionEditorDG.setObjectArray(bulkActionDG.displayedObjects());
			bulkActionEditorDG.setSelectedObject(MDSUtils.eoInArrayMatchingEo(bulkActionEditorDG.allObjects(), (EOEnterpriseObject)bulkActionDG.selectedObject()));
		}
		if (ticketColumnSetDG == null) {							// first time search page is visited
			_initTicketColumnSetDG();
		}

        /* Pass this component up through the currentResettableComponent binding. */
		if (hasBinding("currentResettableComponent")) {
        	setValueForBinding(this, "currentResettableComponent");
        }

        // Skipped once after hideDetail, and never while the editor is showing.
        if (!cancelDatabaseRefresh) {
        	if (listVisible()) {
        		updateTicketDisplay();
        	}
        }
		super.appendToResponse(aResponse, aContext);
		// Cleared after rendering so the next render refreshes the list again.
		cancelDatabaseRefresh = false;
		
		/* Reset selectionsHandler between page refreshes so that this component
		 * does not get display column selections that have been previously changed.
		 */
		_columnSelectionsHandler = null;
    }
    
    /**
     * Returns false only when the tech's column set has pdfType 1 and billing is enabled;
     * jobsToPDF then produces an invoice. A tech without a column set always gets the normal PDF.
     */
    public boolean downloadTicketPDF() {
    	
    	if (currentTech().ticketColumnSet() == null) {
    		return true;
    	}
    	/* Return true (the default case where printing) unless
    	 * billing is enabled AND PDFType is 'Invoice' (not 'Search')) */
    	if (Integer.valueOf(1).equals(currentTech().ticketColumnSet().pdfType()) &&
    		Integer.valueOf(1).equals(((Session)session()).aPreference().billingEnabled())) {
    		return false;
    	}
    	else {
    		return true;
    	}
    }
    
    /**
     * Tells a bound Search component to clear itself, returns to the list, refreshes it and
     * reloads the bulk actions. Returning null re-renders the same page. hideDetail sets
     * cancelDatabaseRefresh, so the next render skips the refresh this method has just done.
     */
    public WOComponent resetComponent() {
    	_logger.debug("In TicketSearch.resetComponent().,.");
		clearSearchFields = Boolean.TRUE;
		hideDetail();
		updateTicketDisplay();
		_initBulkActionDG();
		return null;
	}
    
    /**
     * Removes tickets that have been marked as deleted from the
     * ticket display group.
     */
    private void _removeDeletedTickets() {
    	
    	// Works on a copy so that objects can be removed while the original array is being
    	// enumerated.
    	NSMutableArray allObjects = ticketDG.allObjects().mutableClone();

    	Enumeration objEnum = ticketDG.allObjects().objectEnumerator();
    	while (objEnum.hasMoreElements()) {
    		JobTicket aTicket = (JobTicket)objEnum.nextElement();
    		// Only a deleted value of 1 removes the ticket; null or any other value keeps it.
    		if (Integer.valueOf(1).equals(aTicket.deleted())) {
    			allObjects.removeObject(aTicket);
    		}
    	}
    	
    	ticketDG.setObjectArray(allObjects);
    }

    public WOComponent updateTicketDisplay() {
    	
    	// Checks the exact class, so subclasses keep deleted tickets in their lists.
    	if (this.getClass().equals(TicketSearch.class)) {
    		_logger.debug("TicketSearch.updateTicketDisplay(): remove deleted tickets...");
    		_removeDeletedTickets();
    	}
    	
    	// Replacing the array and resetting the batch size can move the display group back to its
    	// first batch; restoring the saved index keeps the user on the same page, for example page
    	// 3 stays page 3.
    	int currentBatchIndex = ticketDG.currentBatchIndex();	// Save the current batch index so that it can be maintained
																// after EO is updated.
    	updateBatching();
    	ticketDG.setCurrentBatchIndex(currentBatchIndex);
    	return null;
    }

    /**
     * Copies the dictionary from bindings(), adds the session's current tech under "tech", and
     * fetches Query objects through the TicketQueries fetch specification with those bindings.
     */
    public void initQueryDG() {
    	queryDG = new WODisplayGroup();
    	NSMutableDictionary<String,Tech> queryBindings = new NSMutableDictionary<String,Tech>();
    	queryBindings.addEntriesFromDictionary(bindings());
    	queryBindings.setObjectForKey(((Session)session()).currentTech(), "tech");
    	queryDG.setObjectArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),
    			"Query", "TicketQueries", queryBindings));
    }
    
    private void _initBulkActionDG() {
	    if (bulkActionDG == null) {
	    	bulkActionDG = new WODisplayGroup();
	    }

	    // Saved before the array is replaced, then matched again by eoInArrayMatchingEo, so the
	    // user's chosen action survives the reload.
	    EOEnterpriseObject currentlySelectedObject = (EOEnterpriseObject)bulkActionDG.selectedObject();

	    /* The actions loaded depend on whether user is self, manager, admin, etc. */
	    bulkActionDG.setObjectArray(((Session)session()).ticketBulkActions());
	    bulkActionDG.setSelectedObject(MDSUtils.eoInArrayMatchingEo(bulkActionDG.allObjects(), currentlySelectedObject));
    }
    
    private void _initQuickTicketDG() {
    	if (quickTicketDG == null) {
    		quickTicketDG = new WODisplayGroup();
    	}
    	// Same keep-the-selection pattern as _initBulkActionDG, applied to the quick ticket
    	// actions.
    	EOEnterpriseObject currentlySelectedObject = (EOEnterpriseObject)quickTicketDG.selectedObject();
    	quickTicketDG.setObjectArray(((Session)session()).quickTicketActions());
    	quickTicketDG.setSelectedObject(MDSUtils.eoInArrayMatchingEo(quickTicketDG.allObjects(), currentlySelectedObject));
    }
    
    private void _initTicketColumnSetDG() {
    	ticketColumnSetDG = new WODisplayGroup();
    	ticketColumnSetDG.setObjectArray(((Session)session()).ticketColumnSets()); 
    	// Preselects the column set stored on the current tech; this only runs while
    	// ticketColumnSetDG is still null.
    	ticketColumnSetDG.setSelectedObject(currentTech().ticketColumnSet());
	}

    /* A meta refresh request only updates the ticket display; any other
     * request is handled as usual.
     */
    @Override
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
         // A request from the meta refresh URL only refreshes the ticket list and skips normal
         // action handling.
         if (aContext.senderID().equals(WOMetaRefreshSenderId)) {
          return updateTicketDisplay();
          }
         else {
          return super.invokeAction(aRequest, aContext);
         }
    }

    public Integer refreshRate() {
    	return Tech.PAGE_REFRESH_DISABLED;
    }

    @Override
    public void takeValuesFromRequest(WORequest req, WOContext c) {
        // These operators and the browser info are read directly from the form by key before the
        // usual binding pass runs in super.
        dateOperator = req.stringFormValueForKey("dateOperator");
        scheduleOperator = req.stringFormValueForKey("scheduleOperator");
        browserInfo = MDSUtils.browserInfo(req);
        super.takeValuesFromRequest(req, c);
    }

	/**
	 * Resets the bound search fields, returns to the list and refreshes it when the user switches
	 * search tabs.
	 */
	public WOComponent switchedTabsAction() {
		_logger.debug("TicketSearch.switchedTabsAction(): setting clearSearchFields to TRUE...");
		clearSearchFields = Boolean.TRUE;
		hideDetail();
		updateTicketDisplay();
		return null;
	}

    /**
     * Resets the values of all the search parameters. clearSearchFields is set to FALSE
     * if it has not been set yet, and to TRUE otherwise.
     */
    public void resetSearchParameters() {
    	_logger.debug("TicketSearch.resetSearchParameters(): clearSearchFields = " + clearSearchFields);
    	if (clearSearchFields == null) {	
    		clearSearchFields = Boolean.FALSE;
    	}
    	else {
    		clearSearchFields = Boolean.TRUE;
    	}
    	_logger.debug("TicketSearch.resetSearchParameters(): clearSearchFields = " + clearSearchFields);
		ticketNumberStr = null;
		selectedTech = null;
		selectedTechs = null;
        selectedTechGroup = null;
        selectedTechGroups = null;
		selectedProblemType = null;
	    selectedStatusTypes = null;
        selectedStatusType = null;
        selectedPriorityTypes = null;
        selectedPriorityType = null;
        selectedLocation = null;
        selectedLocations = null;
        selectedLocationGroup = null;
        selectedLocationGroups = null;
        selectedDepartments = null;
        selectedDepartmentGroups = null;
        selectedDepartment = null;
	    historyText = null;
		creatorLastName = null; 
		partNumber = null ;
		clientNoteText = null;
		noteText = null;
		searchText = null; 
		poNumber = null;
		username = null;
	    firstName = null; 
	    lastName = null;
	    room = null;
	    assetNumber = null;
	    selectedModel = null;
		jobTime = null;
		fromDate = null;
		toDate = null; 
		unassignedTickets = null; 
		hotTickets = null;
		escalatedTickets = null;
		creatorType = Integer.valueOf(1);
		ticketType = null;
	}

    /**
     * Runs the current search first so that ticketFetchSpec matches the form and the list shows
     * its results; the search still runs when queryName is null and nothing is saved.
     */
    public WOComponent saveQuery() {
    	/* Perform the search as defined so that we can save it as a query */
    	searchTickets();
    	
        if (queryName == null) {
            return null;
        }

        /* With a model selected, save one spec that matches either the ticket model or the asset model. */
        if (selectedModel != null) {
        	EOQualifier assetModelQualifier = ticketFetchSpec.qualifier();
        	queryTicketsByType(_TICKET_MODEL);
        	ticketFetchSpec.setQualifier(ERXQ.or(ticketFetchSpec.qualifier(), assetModelQualifier));
        }

        /* Archive the fetch spec. */
        EOKeyValueArchiver archiver = new EOKeyValueArchiver();
        // The archived dictionary stores the spec under the key "queryFetchSpec".
        archiver.encodeObject(ticketFetchSpec, "queryFetchSpec");

        aQuery = new Query();
        ec().insertObject(aQuery);
        aQuery.setName(queryName);
        
        NSDictionary<String,ProblemType> queryDict = archiver.dictionary();
        _logger.debug("Query dict: " + queryDict);
        
        /* The selected problem type is stored in the query dictionary as well, so that a saved
         * search on a top level problem type still includes its children when the query is run later.
         */
        NSMutableDictionary<String,ProblemType> mutableQueryDict = queryDict.mutableClone();
        if (selectedProblemType != null) {
        	mutableQueryDict.setObjectForKey(selectedProblemType, "problemType");
        }

        // The dictionary, with the optional "problemType" entry, is turned into a string and
        // stored as bytes on the query.
        aQuery.setQueryObject(new NSData(MDSDictionaryConverter.stringFromEOObjectDictionary(mutableQueryDict).getBytes()));
        aQuery.setType(Integer.valueOf(1)); 				/* FIXME Make call into 2-valued enumerator. */
        aQuery.setTech(((Session)session()).currentTech());
        aQuery.setSubscriberId(((Session)session()).subscriber().id());
        aQuery.setAllTechs(allTechs);
        // The new query is saved before it is shown. The name field and shared flag are then
        // cleared and the query is put at the top of the list.
        ec().saveChanges();
        queryName = "";
        allTechs = null;                /* clear box for next time */
        
        queryDG.insertObjectAtIndex(aQuery, 0);
        queryDG.updateDisplayedObjects();
        
        return null;
    }

    /**
     * Builds the full AND of filters for one fetch and returns the matching tickets.
     * qualifierArray is a field not declared in this class and is replaced on each call. Every
     * fetch is limited to the session's subscriber and to tickets whose deleted value is null or
     * 0.
     */
    public NSArray queryTicketsByType(int queryType) {
    	
        qualifierArray = new NSMutableArray<EOQualifier>();
    	
        qualifierArray.addObject(ERXQ.equals("subscriberId", ((Session)session()).subscriber().id()));
        qualifierArray.addObject(ERXQ.or(ERXQ.isNull("deleted"), ERXQ.equals("deleted", Integer.valueOf(0))));
        
        _addTicketNumberQualifierToQualifierArray(qualifierArray);
        
        // Clearing selectedTech stops the clientTech equality below from contradicting the null
        // check; the field stays cleared after the call.
        if (unassignedTickets != null) {
        	selectedTech = null;
        	qualifierArray.addObject(ERXQ.isNull("clientTech"));
        }
        
        if (escalatedTickets != null) {
        	
        	// Escalated means a tech group level above 1, or a level flagged as manager or lead
        	// tech.
        	EOQualifier escalatedQual = 
        		EOQualifier.qualifierWithQualifierFormat("(techGroupLevel.level > 1) or (techGroupLevel.managerLevel = 1) or (techGroupLevel.leadTechLevel = 1)", null);
        	qualifierArray.addObject(escalatedQual);
        }

        if (selectedTech != null) {
            qualifierArray.addObject(ERXQ.equals("clientTech", selectedTech));
        }
         
        if (selectedTechGroup != null) {
            qualifierArray.addObject(ERXQ.equals("problemtype.techgroup", selectedTechGroup));
        }

        if (selectedStatusType != null) {
            qualifierArray.addObject(ERXQ.equals("statustype", selectedStatusType));
        }

        if (selectedPriorityType != null) {
            qualifierArray.addObject(ERXQ.equals("prioritytype", selectedPriorityType));
        }
        
        /* Make sure the current Location is in the set of locations the user is allowed to view. */
        if (selectedLocation != null) {
            qualifierArray.addObject(ERXQ.equals("location", selectedLocation));
        }
        else if (selectedLocation == null && Integer.valueOf(1).equals(currentTech.limitTicketView())) {
            qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttribute(qualifierArray, currentTech.locations(), "location");
        }
        
        /* Restrict which problem types a tech can view */
        if (selectedProblemType == null && Integer.valueOf(1).equals(currentTech.limitTicketByTechGroup())) {
            qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttribute(qualifierArray, currentTech.problemTypes(), "problemtype");
        }
        
        /* Restrict on location group if provided */
        if (selectedLocationGroup != null) {
            qualifierArray = MDSUtils.addEqualsQualifierToArray(qualifierArray, "location.locationgroup", selectedLocationGroup);
        }
        
        /* Restrict on department if provided */
        if (selectedDepartment != null) {
            qualifierArray = MDSUtils.addEqualsQualifierToArray(qualifierArray, "department", selectedDepartment);
        }
        /* otherwise, restrict on view by department for techs with limit by dept group. */
        else if (selectedDepartment == null && Integer.valueOf(1).equals(currentTech.limitByDeptGroup())) {
            qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttribute(qualifierArray, currentTech.departments(), "department");
        }
        
        if (assetNumber != null) {
            // The asset number must match exactly; the room, name, username, PO and part fields
            // below match substrings.
            qualifierArray.addObject(ERXQ.equals("assets.assetNumber", assetNumber));
        }

        if (room != null) {
            qualifierArray.addObject(ERXQ.contains("room", room));
        }

        if (lastName != null) {
            qualifierArray.addObject(ERXQ.contains("clientReporter.lastName", lastName));
        }

        if (firstName != null) {
            qualifierArray.addObject(ERXQ.contains("clientReporter.firstName", firstName));
        }

        if (username != null) {
            qualifierArray.addObject(ERXQ.contains("clientReporter.userName", username));
        }

        /* Search if ticket model is equal to the model */
        if (selectedModel != null && queryType == _TICKET_MODEL) {
            qualifierArray.addObject(ERXQ.equals("model", selectedModel));
        }

        /* Search if asset model is equal to the model */
        if (selectedModel != null && queryType == _ASSET_MODEL) {
            qualifierArray.addObject(ERXQ.equals("assets.model", selectedModel));
        }
        
        if (poNumber != null) {
            qualifierArray.addObject(ERXQ.contains("poNumber", poNumber));
        }

        if (partNumber != null) {
        	qualifierArray.addObject(ERXQ.contains("parts.partLocationPart.part.number", partNumber));
        }
       
        // The creator's last name is only matched through the kind of creator that creatorType
        // names.
        if (creatorLastName != null) {
        	if (Integer.valueOf(1).equals(creatorType)) {
        		qualifierArray.addObject(ERXQ.contains("techLoggedBy.lastName", creatorLastName));
        	}
        	else {
        		qualifierArray.addObject(ERXQ.isNull("techLoggedBy"));
        		qualifierArray.addObject(ERXQ.contains("clientReporter.lastName", creatorLastName));
        	}
        }
        
	      /* Search by problem type. Leaves simply get added as they are, but branches must include qualifier for node as well as qualifiers
          * for all its children. */
		if (selectedProblemType != null) {
			if (selectedProblemType.isLeafChild()) {
				qualifierArray.addObject(ERXQ.equals("problemtype", selectedProblemType));
			}
			else {
				qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			}
		}

		/* Filter on the ticket's isHot value according to the selected ticket type */
		if (ticketType != null) {
			switch (ticketType.intValue()) {
				case 1: 
					qualifierArray.addObject(ERXQ.isNull("isHot"));
					break;
					
				case 2:
					qualifierArray.addObject(ERXQ.equals("isHot", Integer.valueOf(2)));
					break;
					
				case 3:
					qualifierArray.addObject(ERXQ.equals("isHot", Integer.valueOf(1)));
					break;
                default: {}
			} 
		}

		// The format "%@ >= %@" takes the attribute name from args and then the date; for example,
		// dateType 2 gives closeDate >= fromDate.
		if (fromDate != null) {
			NSMutableArray<Serializable> args = new NSMutableArray<Serializable>();
			
			switch(dateType) {
			case 1: args.addObject("reportDate");
			break;
			case 2: args.addObject("closeDate");
			break;
			case 3: args.addObject("workStartDate");
			break;
			case 4: args.addObject("lastUpdated");
			break;
			default:
			}
			
			args.addObject(fromDate);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ >= %@", args);
			qualifierArray.addObject(qual);		
		}
		
		if (toDate != null) {
			// Pushes the upper bound to 23:59:59 of that day, so a ticket from late on the to-date
			// still matches.
			NSTimestamp inclusiveToDate = toDate.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59); // make the to : date inclusive 
			NSMutableArray<Serializable> args = new NSMutableArray<Serializable>();
			
			switch(dateType) {
			case 1: args.addObject("reportDate");
			break;
			case 2: args.addObject("closeDate");
			break;
			case 3: args.addObject("workStartDate");
			break;
			case 4: args.addObject("lastUpdated");
			break;
			default:
			}
			args.addObject(inclusiveToDate);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ <= %@", args);
			qualifierArray.addObject(qual);		
		}
		
		if (searchText != null) {
			EOQualifier searchTextQualifier;
			if (requestAndBoolean) {
				// The words may match in either the question text or the subject.
				searchTextQualifier = ERXQ.or(ERXQ.containsAll("questionText", searchText), ERXQ.containsAll("subject", searchText));
			}
			else {
				searchTextQualifier = ERXQ.or(ERXQ.containsAny("questionText", searchText), ERXQ.containsAny("subject", searchText));
			}

			qualifierArray.addObject(searchTextQualifier);

		}

		if (clientNoteText != null) {

			if (clientNoteAndBoolean) {
				qualifierArray.addObject(ERXQ.containsAll("clientnotes.noteText", clientNoteText));
			}
			else {
				qualifierArray.addObject(ERXQ.containsAny("clientnotes.noteText", clientNoteText));
			}
		}

		if (noteText != null) {
			if (techNoteAndBoolean) {
				qualifierArray.addObject(ERXQ.containsAll("technotes.noteText", noteText));
			}
			else {
				qualifierArray.addObject(ERXQ.containsAny("technotes.noteText", noteText));
			}
		}

		if (historyText != null) {
			if (historyAndBoolean) {
				qualifierArray.addObject(ERXQ.containsAll("historyentries.entryText", historyText));
			}
			else {
				qualifierArray.addObject(ERXQ.containsAny("historyentries.entryText", historyText));
			}
		}
		
		// Both the operator and the value are needed; an operator string that EOQualifier does not
		// know adds no filter.
		if (orderOperator != null && jobTime != null) {
			EOQualifier qual = _keyValueQualifier("jobTime", orderOperator, jobTime);
			if (qual != null) {
				qualifierArray.addObject(qual);
			}
		}

		// Empty arrays are skipped, so selecting nothing in a multi-select means no restriction on
		// that attribute.
		if (selectedStatusTypes != null && selectedStatusTypes.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray , selectedStatusTypes, "statustype");
		}

		if (selectedPriorityTypes != null && selectedPriorityTypes.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray , selectedPriorityTypes, "prioritytype");
		}

		if (selectedTechs != null && selectedTechs.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray , selectedTechs, "clientTech");
		}

		if (selectedTechGroups != null && selectedTechGroups.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray , selectedTechGroups, "problemtype.techgroup");
		}

		if (selectedLocations != null && selectedLocations.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray , selectedLocations, "location");
		}

		if (selectedLocationGroups != null && selectedLocationGroups.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray , selectedLocationGroups, "location.locationgroup");
		}

		if (selectedDepartments != null && selectedDepartments.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray , selectedDepartments, "department");
		}

		if (selectedDepartmentGroups != null && selectedDepartmentGroups.count() != 0) {
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttributeWithNoNil(qualifierArray , selectedDepartmentGroups, "department.departmentGroup");
		}

		if (customFieldsQualifier != null) {
			qualifierArray.addObject(customFieldsQualifier);
		}

		/* Fetch distinct tickets, prefetching their tech and client notes. */
		ERXAndQualifier fetchQualifier = new ERXAndQualifier(qualifierArray);
		ticketFetchSpec = new ERXFetchSpecification("JobTicket", fetchQualifier, null, true, false, null);
		
		ticketFetchSpec.setRefreshesRefetchedObjects(true);				// This is required so that objects previously
																		// fetched will be updated with values from the database
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray<String>(new String[] {"technotes", "clientnotes"}));
		// Highest ticket ID first, so the newest tickets lead the list.
		EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("jobTicketId", EOSortOrdering.CompareDescending);
		NSArray<EOSortOrdering> orderings = new NSArray<EOSortOrdering>(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);
		
		/* Limit the number of tickets that will be fetched. */
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		if (fetchLimit != null) {
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		
		NSArray fetchResults = ec().objectsWithFetchSpecification(ticketFetchSpec);
		// The custom search fields are checked again in memory against the whole qualifier, and
		// tickets that fail are dropped.
		fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(fetchResults, fetchQualifier);	// Remove objects that don't match the custom search field qualifier
		
		return fetchResults;
	}
    
	
	/**
	 * Performs the search on tickets, and updates ticketDG to contain
	 * the tickets returned.
	 */
    public WOComponent searchTickets() {
        
    	// Clears any in-memory display qualifier so that it does not hide part of the new results.
    	ticketDG.setQualifier(null);
    	
    	fetchLimitReached = false;
    	NSArray fetchResults = new NSArray();

    	if (selectedModel == null) {
    		fetchResults = queryTicketsByType(_NO_MODEL);
    	}

    	/* Get tickets of ticket model and then get the asset model tickets,
    	 * and merge them into one array without duplicates, starting with the larger one. */
    	if (selectedModel != null) {
    		NSMutableArray<JobTicket> ticketsForModel = queryTicketsByType(_TICKET_MODEL).mutableClone();
    		NSMutableArray<JobTicket> ticketsForAssetModel = queryTicketsByType(_ASSET_MODEL).mutableClone();
         	if (ticketsForModel.count() > ticketsForAssetModel.count()) {
         		ticketsForModel.removeObjectsInArray(ticketsForAssetModel);
         		ticketsForModel.addObjectsFromArray(ticketsForAssetModel);
         		fetchResults = ticketsForModel.immutableClone();
         	}
         	else {
         		ticketsForAssetModel.removeObjectsInArray(ticketsForModel);
         		ticketsForAssetModel.addObjectsFromArray(ticketsForModel);
         		fetchResults = ticketsForAssetModel.immutableClone();
         	}
    	}
    	
    	/* If the number of results matches the limit set by user in Preferences:
    	 * Display warning message */
    	Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		if (fetchLimit != null && fetchResults != null) {
			// For example, with a limit of 500 and exactly 500 results, fetchLimitReached becomes
			// true and the page can warn that more tickets may exist.
			if (fetchLimit.intValue() == fetchResults.count()) {
				fetchLimitReached = true;
			}
		}
    	
    	ticketDG.setObjectArray(fetchResults);
    	// Sets the batch size from the tech's preference before the page renders the new results.
    	updateBatching();
        return null;
    }
    
    /**
	   * Generate the ticket number search for this search.
	   * @param qualArray the array to place the result qualifier
	   * into.
	   */
    private void _addTicketNumberQualifierToQualifierArray(NSMutableArray<EOQualifier> qualArray) {
    	// With no ticket number text, no ticket number filter is added.
    	if (ticketNumberStr != null) {
	    if (ticketNumberOperator != null && !"=".equals(ticketNumberOperator)) 
	    {
		
	    	Integer ticketNumber = null;
	    	try {
	    		// For example, operator ">" with "100" gives jobTicketId > 100; text that is not a
	    		// number adds no filter.
	    		ticketNumber = Integer.valueOf(ticketNumberStr);
	    	} catch (NumberFormatException e1) {
	    		// not a number, no qualifier is added
	    	}

	    	if (ticketNumber != null) {
	    		EOQualifier qual = _keyValueQualifier("jobTicketId", ticketNumberOperator, ticketNumber);
	    		if (qual != null) {
	    			qualArray.addObject(qual);
	    		}
	    	} 
	    }
	    else {
	    	EOQualifier qualifier;
	    	// For null or "=", the whole text goes to the range parser, which returns one OR
	    	// qualifier on jobTicketId.
	    	qualifier = MDSUtils.orQualifierFromDelimitedNumberRangeStr(ticketNumberStr, "jobTicketId", _IS_ALPHA_NUMERIC); 

	    	qualArray.addObject(qualifier);
	    }
	    }
    }

    /**
     * Builds a key-value qualifier comparing the given key to the value with the
     * given comparison operator, or returns null if the operator is not known.
     */
    private static EOQualifier _keyValueQualifier(String key, String operator, Object value) {
    	// Trimming lets padded form values such as " >= " resolve. The operator must be non-null,
    	// and both callers check this first.
    	NSSelector selector = EOQualifier.operatorSelectorForString(operator.trim());
    	return (selector == null) ? null : new EOKeyValueQualifier(key, selector, value);
    }

    public JobTicket aTicketToEdit() {
    	return aTicketToEdit;
    }

    public void setATicketToEdit(JobTicket newATicketToEdit) {
    	aTicketToEdit = newATicketToEdit;
    }
    
    /**
     * Hides the list so the detail editor shows the ticket selected in ticketDG; firstView marks
     * the editor's first render.
     */
    public WOComponent editTicket() {
    	firstView = true;
    	_logger.debug("TicketSearch: Setting listVisible to false");
    	setListVisible(false);
    	showBulkActionComponent = false;
    	return null;
    }

    @Override
    public WOComponent hideDetail() {
    	cancelDatabaseRefresh = true;
    	setListVisible(true);
    	showBulkActionComponent = false;
    	// A selected ticket that was created but never saved is removed from the display group.
    	if (ticketDG.selectedObject() != null && ((JobTicket)ticketDG.selectedObject()).isNew()) {
    		ticketDG.deleteSelection();
        	ticketDG.updateDisplayedObjects();
        }
    	
    	// Requalifies so that the display reflects any object added while the editor was open.
    	ticketDG.qualifyDisplayGroup(); // Update the displayGroup qualifier to include any
													// newly created object
        return null;
    }

    /**
     * Setting TRUE first means resetSearchParameters sees a non-null value and keeps it TRUE, so
     * the bound fields are cleared even on the first call.
     */
    public WOComponent clear() {
    	clearSearchFields = Boolean.TRUE;
        resetSearchParameters();
        return null;
    }


	/**
	 * Read from the current tech when the component is created; updateBatching keeps it in line
	 * with the newest row preference.
	 */
	private Number _oldTicketRowPref = currentTech.ticketRowPref();
	public Number selectedTabIndex;

	/**
	 * This updates the batching preference in max # rows to display
	 * on the ticket page.
	 */
	public void updateBatching() {
		// The tech's row preference sets how many tickets each page shows.
		Number newTicketRowPref = currentTech.ticketRowPref();
		ticketDG.setNumberOfObjectsPerBatch(newTicketRowPref.intValue());
		
		if (!newTicketRowPref.equals(_oldTicketRowPref)) {
	    	_oldTicketRowPref = newTicketRowPref;
		}
		
		/* FIXME: Should this be here? */
		ec().saveChanges();
	}
	
	public WOComponent updateMaxDisplayCount() {
		updateBatching();
		return null;
	}
	
	/**
	 * If an active bulk action selector has selections, return the display group containing those selections.
	 * Else, return the ticketDG.
	 */
	private WODisplayGroup _reportDG() {
		WODisplayGroup dg = null;
		if (bulkActionSelectorInstance != null) {
			NSArray selectedItems = bulkActionSelectorInstance.entitiesSelectedForBulkAction();
			if (selectedItems.count() > 0) {
				dg = new MDSEODisplayGroup();
				dg.setObjectArray(selectedItems);
			}
		}
		if (dg == null) {
			dg = ticketDG;
		}
		return dg;
	}
	
	/**
	 * Print tickets default action.
	 */
    public WOComponent jobsToPDF() {
    	
    	// With invoice PDFs and billing both on, the invoice page is produced instead.
    	if (!downloadTicketPDF()) {
    		return jobsToPDFInvoice();
    	}
    	
        JobTicketPrint nextPage = (JobTicketPrint)pageWithName("JobTicketPrint");
        nextPage.setTicketDG(_reportDG());
        nextPage.setCurrentTech(currentTech);
        nextPage.setDateTime(((Session)session()).currentTech().resolvedBusinessZone().dateTimeFormatter());
        // The departments column is turned on only when the preference's useDepartments is exactly
        // 1.
        if (((Session)session()).aPreference().useDepartments().intValue() == 1) {
    		nextPage.setUseDepartments(true);
    	}
        else {
        	nextPage.setUseDepartments(false);
        }

        return nextPage;
    }
    
    /**
     * Print Job Tickets as an invoice if properly configured.
     */
    public WOComponent jobsToPDFInvoice() {
        // Receives the same display group as the other exports: the selected tickets if any,
        // otherwise all results.
        Invoice nextPage = (Invoice)pageWithName("Invoice");
        nextPage.setTicketDG(_reportDG());

        return nextPage;
    }

    public WOComponent jobsToTSV() {

        // Set up in the same way as the PDF print page, but renders tab-separated output.
        JobTicketReportTSV nextPage = (JobTicketReportTSV)pageWithName("JobTicketReportTSV");
        nextPage.setTicketDG(_reportDG());
        nextPage.setCurrentTech(((Session)session()).currentTech());
        nextPage.setDateTime(((Session)session()).currentTech().resolvedBusinessZone().dateTimeFormatter());
        if (((Session)session()).aPreference().useDepartments().intValue() == 1) {
    		nextPage.setUseDepartments(true);
    	}
        else {
        	nextPage.setUseDepartments(false);
        }
        return nextPage;
    }
    
    public WOComponent togglePrefs() {   	
    	// Shows or hides the preferences panel on each call.
    	if (showPrefs) {
    		showPrefs = false;
    	}
    	else {
    		showPrefs = true;
    	}
    	return null;
    }

    /**
     * Execute a predefined query.
     */
    public WOComponent executeQuery() {
        // With no query selected, the list is left as it is.
        if (selectedQuery == null) {
            return null;
        }
        
        // The saved query's results are then narrowed in memory by the same view limits that
        // queryTicketsByType applies in the database.
        NSArray queryResults = selectedQuery.performQuery();
                
        /* If the current tech is limited to viewing only certain groups, filter the list of tickets to only 
         * those which the tech can view. Tickets with no location or no department are kept. */
		if (Integer.valueOf(1).equals(currentTech.limitTicketByTechGroup())) {
			queryResults = ERXQ.filtered(queryResults, ERXQ.in("problemtype", currentTech.problemTypes()));
		}

		if (Integer.valueOf(1).equals(currentTech.limitTicketView())) {
			queryResults = ERXQ.filtered(queryResults, ERXQ.or(
					ERXQ.in("location", currentTech.locations()),ERXQ.isNull("location")));
		}
		
		if (Integer.valueOf(1).equals(currentTech.limitByDeptGroup())) {
			queryResults = ERXQ.filtered(queryResults, ERXQ.or(
					ERXQ.in("department", currentTech.departments()),ERXQ.isNull("department")));
		}
		
		ticketDG.setObjectArray(queryResults);
        updateBatching();
        return null;
    }

    /**
     * Delete a stored search.
     */
    public WOComponent deleteQuery() {
        if (selectedQuery != null) {
            // A query with allTechs 1 is shared; only admins may delete it, and others get an
            // error with nothing changed.
            if (selectedQuery.allTechs() != null && selectedQuery.allTechs().intValue() == 1 && !currentTech.isAdmin()) {
				dialogMessageObject().displayErrorMessage("Only administrators may delete shared queries.");
				return null;
			}
            // It is removed from the display group and from the editing context, and the change is
            // saved before the list is refreshed.
            queryDG.setSelectedObject(selectedQuery);
            queryDG.deleteSelection();
            ec().deleteObject(selectedQuery);
            ec().saveChanges();

            queryDG.setSelectedObject(null);
            queryDG.updateDisplayedObjects();

            selectedQuery = null;
        }
        return null;
    }
    
    
    /**
     * Cached tab name; selectedTabName fills it from the column set on first use.
     */
    private String _selectedTabName;
    
    /**
     * Sets the name of the selected search tab. When the tab changes and the current tech has a
     * ticket column set, the tech's Basic Ticket Search preference is updated as well.
     */
    public void setSelectedTabName(String name) {
    	// A new tab name is written to the tech's column set as true only for "Basic Search";
    	// _updateBasicTicketSearchPref saves only when the stored value differs.
    	if (name != _selectedTabName) {
    		
    		if (currentTech().ticketColumnSet() != null) {
    			_updateBasicTicketSearchPref(name.equals("Basic Search"));
    		}
    		_selectedTabName = name;
    	}
    }
    
    public String selectedTabName() {
    	ColumnSet ticketColumnSet = currentTech().ticketColumnSet();
    	
    	// A tech without a column set always starts on the basic tab.
    	if (ticketColumnSet == null && _selectedTabName == null) {
    		_selectedTabName = "Basic Search";
    	}
    	
    	if (_selectedTabName == null) {
			// Otherwise the basicTicketSearch flag in the column set's stored selections decides
			// between basic and advanced.
			NSDictionary columnSetDict = (NSDictionary) NSPropertyListSerialization.propertyListFromString(ticketColumnSet.selections());
		    boolean value = NSPropertyListSerialization.booleanForString((String) columnSetDict.objectForKey("basicTicketSearch"));
		    _selectedTabName = value ? "Basic Search" : "Advanced Search";
		}
    	return _selectedTabName;
    }
    
    /**
	 * Sets the basic ticket search preference to the given value and saves to database
	 * if it differs from the stored one.
	 * Just like the column widths and order, the basic ticket search tab selection 
	 * preference is stored as a boolean value inside the columnSet.selections
	 * attribute.
	 * @param value
	 */
	private void _updateBasicTicketSearchPref(boolean value) {
		
		ColumnSet ticketColumnSet = currentTech().ticketColumnSet();
	    
		// The selections string is parsed into a dictionary, and only its basicTicketSearch entry
		// is changed. For example, a stored "true" with value false writes false, turns the
		// dictionary back into a string and saves.
		NSMutableDictionary columnSetDict = ((NSDictionary) NSPropertyListSerialization.propertyListFromString(ticketColumnSet.selections())).mutableClone();	
		boolean currentValue = NSPropertyListSerialization.booleanForString((String) columnSetDict.objectForKey("basicTicketSearch"));

		if (currentValue != value) {
			columnSetDict.setObjectForKey(Boolean.valueOf(value), "basicTicketSearch");
			String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList(columnSetDict);
			ticketColumnSet.setSelections(columnPrefsStr);
			ec().saveChanges();
		}
	}
	
	
    public WOComponent newTicket() {
    	// Clearing the selection makes the editor start a new ticket; if the user leaves without
    	// saving, hideDetail deletes that new selection.
    	ticketDG.setSelectedObject(null);
    	setListVisible(false);
    	showBulkActionComponent = false;
    	firstView = true;
    	return null;
    }
    
    public WOComponent showBulkActionEditorAction() {
    	// Hides the list and shows the bulk action editor in its place.
    	setListVisible(false);
    	showBulkActionComponent = true;
    	firstView = true;
    	return null;
    }
    
    public WOComponent cancelBulkAction() {
    	// Returns to the list without running the bulk action.
    	setListVisible(true);
    	showBulkActionComponent = false;
    	return null;
    }

    /**
     * This is the form action for the bulk action component. The bulk action component could
     * be used by the ticket page, or the stored report page.
     */
    public WOComponent formSubmitAction() {
    	// The fixed names are checked first, in order; any other name is sent to the bulk action
    	// selector.
    	if (_EXECUTE_QUERY.equals(formSubmitActionMethodName)) {
    		return executeQuery();
    	}

    	if (_UPDATE_TICKET_DISPLAY.equals(formSubmitActionMethodName)) {
    		return updateTicketDisplay();
    	}
 
    	if (_UPDATE_COLUMN_SET.equals(formSubmitActionMethodName)) {
    		/* The appendToResponse() method on this component sets _columnSelectionsHandler to null
    		 * each time the page is reloaded. However, if that method is not called after the
    		 * hideColumns panel actions are executed, the selections in columnSelectionsHandler()
    		 * will not be updated, so we set to null here as well.
    		 */
    		ec().saveChanges(); // Save changes to column widths and order
    		// Cleared so the next columnSelectionsHandler() call reloads the selections just
    		// saved.
    		_columnSelectionsHandler = null;
    		return null;
    	}
    	
    	if (bulkActionSelectorInstance != null) {
    		/* Call the bulk action selector method with the given name. */
    		try {
    			// Key-value coding calls the selector method with this name and returns its page;
    			// an unknown name becomes a RuntimeException.
    			return (WOComponent)bulkActionSelectorInstance.valueForKey(formSubmitActionMethodName);
    		} catch (NSKeyValueCoding.UnknownKeyException e) {
    			throw new RuntimeException("Attempt to call non-existent method: " + formSubmitActionMethodName + "() in " +
    					"BulkActionSelector.java.");
    		}
    	}

    	/* Should never reach this. */
    	_logger.warn("TicketSearch.formSubmitAction(): Could not determine which method to call.");
    	return null;
    }

    
    /** Sets the name of the method to call when form is submitted by user
     * when in the bulk action selector component.
     */
    public void setFormSubmitActionMethodName(String value) {
    	_logger.debug("TicketSearch.setFormSubmitActionMethodName(): Setting submit action to " + value);
    	formSubmitActionMethodName = value;
    }
  
    public WOComponent clearFilterSelections() {
    	// Empties the display group's in-memory filter values, resets the search fields and clears
    	// the tech's grouped ticket status filter.
    	ticketDG.queryMatch().removeAllObjects();
    	resetSearchParameters();
    	currentTech.setGroupTicketsStatusType(null);
        return null;
    }
    
    public boolean testMode() {
    	// Exposes the application's test mode flag to the page.
    	return AppProperties.isTestMode();
    }
    
    public TicketListPrintView ticketListPrintView() {
		TicketListPrintView nextPage = (TicketListPrintView)pageWithName("TicketListPrintView");
		// The print view shares this component's list panel and a newly built column handler, so
		// it shows the same columns as the list.
		nextPage.setTicketDG(ticketDG);
        
		nextPage.setListPanel(this.listPanel);
		nextPage.setColumnSelectionsHandler(columnSelectionsHandler());
		nextPage.setFetchLimitReached(fetchLimitReached);
		return nextPage;
	}
    


    
    public WOComponent toggleFilterRow() {
    	filterRowVisible = !filterRowVisible;
    	
    	// Hiding the filter row also clears its selections and moves focus back to the ticket
    	// number field.
    	if (!filterRowVisible) {
    		clearFilterSelections();
    		filterRowStyle = "display:none";
    		filterFunction = "function(e) { document.ListForm.ticketNumberField.focus() }";
    	}
    	else {
    		filterRowStyle = "display:Table row";
    		filterFunction = "function(e) { TicketListUpdateDivUpdate(); TicketListFooterDivUpdate()}";
    	}
		return null;
	}
}
