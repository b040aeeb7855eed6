/*
 * Lists the tickets the logged-in tech can see through their tech groups, and handles filtering
 * and the detail panel. The constructor stores the session's tech, builds the list panel and runs
 * a first fetch. updateTicketDisplay builds one AND qualifier from the subscriber, the not-deleted
 * test, the problem type and status filters, the tech's group levels and, when the tech has any,
 * their locations and departments. It then fetches, newest update first, up to the preference
 * limit and hands the result to the display group. hideDetail and clearFilterSelections adjust
 * this list in place.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;

/**
 * Display a table of open tickets for the logged-in tech's tech groups.
 */

public class GroupJobs extends TicketSearch {

	public Tech 			currentTech;
    public int      		colspan;
	
	
    public GroupJobs(WOContext context) {
        super(context);
        
        // Must be set before the list panel is built and updateTicketDisplay runs, because both
        // read the current tech.
        currentTech = ((Session)session()).currentTech();
        
        setListVisible(true);
        showBulkActionComponent = false;
        
        listPanel = new ListPanel("GroupJobs", currentTech(), ticketDG, ((Session) session()));
        updateTicketDisplay();
    }

    
	public String host;
    public Number id;
    public Number calendarType;
    public Number subscriberId;
    public NSTimestamp currentDate;

	
	/******************************  WebObjects Lifecycle Methods/Actions  ************************************/    
    
  
	/**
	 * The column span covers the selected columns plus one.
	 */
	@Override
	public void appendToResponse(WOResponse r, WOContext c) {
		// One column more than the selected columns; for example, 6 selected columns give a
		// colspan of 7.
		colspan = columnSelectionsHandler().columnCount().intValue() + 1;
		super.appendToResponse(r, c);
	}	
	
	
	/**
	 * Update the ticket fetch spec based on current search values and trigger a search.
	 */
	@Override
	public WOComponent updateTicketDisplay() {
		
		_logger.debug("GroupJobs.updateTicketDisplay()...");

		fetchLimitReached = false;
		// The batch index is kept here and restored after batching is updated, so a refresh keeps
		// the user on the same page.
		int	currentBatchIndex = ticketDG.currentBatchIndex();

		// Batching is turned off while the new results are loaded; updateBatching sets it again
		// afterwards.
		ticketDG.setNumberOfObjectsPerBatch(0);
		
		// A fresh array is built on each call, so filters from an earlier fetch never pile up.
		qualifierArray = new NSMutableArray();

		addEqualsQualifierToArray("subscriber", ((Session)session()).subscriber());

		// A missing deleted value counts as not deleted.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        qualifierArray.addObject(notDeletedQual);
        
        if (selectedProblemType != null) {
        	qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
        }
        
		if (selectedStatusType == null) {
			// With no status chosen, the tickets can have any of the list's filter status types.
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttribute(qualifierArray, listFilterStatusTypes(), "statustype");
		}

		else {
			qualifierArray.addObject(ERXQ.equals("statustype", selectedStatusType));
		}

		// Every ticket must belong to one of the tech's group levels, and the NoNil form adds no
		// match for a null level.
		addOrQualifierUsingArrayAndAttributeWithNoNil(currentTech.techGroupLevelsForQuery(), "techGroupLevel");
		// An empty or null location list adds no restriction, and the department check below works
		// the same way.
		if (currentTech.locations() != null && currentTech.locations().count() > 0) {
			addOrQualifierUsingArrayAndAttribute(currentTech.locations(), "location");        	
		}

		if (currentTech.departments() != null && currentTech.departments().count() > 0) {
			addOrQualifierUsingArrayAndAttribute(currentTech.departments(), "department");        	
		}

		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, true, false, null);
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		// Tech and client notes are fetched together with the tickets, and refetched tickets are
		// refreshed so the list shows the latest data.
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] {"technotes", "clientnotes"}));
		
		// Sort by last updated date, descending.
		EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey(
				"lastUpdated", EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);

		// A null preference means no fetch limit is set.
		Number fetchLimit = ((Session) session()).aPreference().maxFetchResults(); 

		if (fetchLimit != null) {
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
		}

		// Flag when the fetch limit is reached, then fall
		// through and display the fetched tickets anyway.
		NSArray fetchedObjects = ec().objectsWithFetchSpecification(ticketFetchSpec);
		
		// Hitting the limit exactly sets the flag; for example, a limit of 500 and 500 fetched
		// tickets. More tickets may exist than are shown.
		if (fetchLimit != null 
				&& fetchedObjects != null 
				&& (fetchLimit.intValue() == fetchedObjects.count())) {
			fetchLimitReached = true;
		}
		
		ticketDG.setObjectArray(fetchedObjects);

		_logger.debug("GroupJobs.updateticketDisplay(): Fetched " + fetchedObjects.count() + " objects.");

		ticketDG.qualifyDisplayGroup();
		updateBatching();
		ticketDG.setCurrentBatchIndex(currentBatchIndex);
		
		return null;
	}    
    
    
    /* (non-Javadoc)
	 * @see com.bravelin.whd.ui.TicketSearch#setRefreshRate(java.lang.Number)
	 */
	public void setRefreshRate(Number value) {
		
		// Saves the default editing context at once, so the tech's new rate is stored when it is
		// set.
		currentTech.setGroupTicketsRefreshRate(value);
        session().defaultEditingContext().saveChanges();
	}
    
	
	/* (non-Javadoc)
	 * @see com.bravelin.whd.ui.TicketSearch#refreshRate()
	 */
	@Override
	public Integer refreshRate() {
		// With no current tech, auto-refresh is turned off.
		if (currentTech == null) {
			return Tech.PAGE_REFRESH_DISABLED;
		}

		return (Integer) currentTech.groupTicketsRefreshRate();
	}    
    

	@Override
	public WOComponent hideDetail() {
        
		cancelDatabaseRefresh = false;
		setListVisible(true);
		showBulkActionComponent = false;
		
    	/* 
    	 * If the detail display area is closed for a ticket that is new and unsaved,
    	 * delete it. Likewise, delete any tickets whose status type is configured
    	 * to be hidden from the home list view.
    	 */
    	
    	if (ticketDG.selectedObject() != null) {
    		// An unsaved new ticket, or one whose status is hidden from the home list, is removed
    		// from the display group when the detail is closed.
    		if  (((JobTicket) ticketDG.selectedObject()).isNew()) {
    			ticketDG.deleteSelection();
    		}

    		else if (((JobTicket) ticketDG.selectedObject()).statustype() != null && 
    				((JobTicket) ticketDG.selectedObject()).statustype().isHiddenFromHomeListView()) {
    			ticketDG.deleteSelection();
    		}
    	}

    	ticketDG.qualifyDisplayGroup();
    	return null;
	}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.ui.TicketSearch#clearFilterSelections()
	 */
	@Override
	public WOComponent clearFilterSelections() {

		// Clears the query values, then resets the search parameters and fetches again, in that
		// order.
		ticketDG.queryMatch().removeAllObjects();
		resetSearchParameters();
		updateTicketDisplay();

		return null;
	}

}
