/*
 * Lists the tickets whose clientTech is the current tech, limited to the session's subscriber and
 * to tickets not marked deleted, with optional problem and status filters. updateTicketDisplay()
 * builds an AND of qualifiers and fetches into ec(), newest lastUpdated first, capped by the
 * session preference's maxFetchResults. The results go into ticketDG while the current batch index
 * is kept. The refresh rate is stored on the tech and saved through the session's default editing
 * context, not through ec(). hideDetail() and clearFilterSelections() return to the list and
 * re-qualify or refetch it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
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

import org.apache.log4j.Logger;

public class MyJobs extends TicketSearch {
	protected static Logger _logger = LoggerUtils.getLogger( MyJobs.class );
	
	/**
	 * Read once when the component is built. It is used for the clientTech filter and for the
	 * refresh rate.
	 */
	public Tech currentTech = ((Session)session()).currentTech();
	
	public String host;
	public Number id;
	public Number calendarType;
	public Number subscriberId;
	public NSTimestamp currentDate;
    
    public MyJobs(WOContext context) {
        super( context );
        setListVisible( true );
    	showBulkActionComponent = false;
        listPanel = new ListPanel(
        		"MyJobs",
        		currentTech(),
        		ticketDG,
        		(Session)session() );
    	updateTicketDisplay();
    }
    
	@Override
	public void appendToResponse (WOResponse response, WOContext context) {
		super.appendToResponse( response, context);
		// Cleared after rendering, so a message is shown on one response only.
		showMessage = false;
	}

	/**
	 * Fetches the current tech's non-deleted tickets for the current subscriber,
	 * filtered by the selected problem type and status type, and puts them
	 * into the ticket display group, keeping the current batch index.
	 */
	@Override
	public WOComponent updateTicketDisplay() {
		_logger.debug( "MyJobs.updateTicketDisplay()..." );
		fetchLimitReached = false;
    	// Batching is turned off while the array loads, then updateBatching() sets it again and
    	// the saved index is applied, so the user stays on the same page.
    	int currentBatchIndex = ticketDG.currentBatchIndex();
    	ticketDG.setNumberOfObjectsPerBatch( 0 );
		qualifierArray = new NSMutableArray();
		if ( selectedProblemType != null ) {
			// A leaf problem type matches by equality. A parent type matches itself or any of its
			// children through an OR qualifier.
			if ( selectedProblemType.isLeafChild() ) {
				qualifierArray.addObject(
						ERXQ.equals( "problemtype", selectedProblemType ) );
			} else {
				qualifierArray.addObject( selectedProblemType.orQualifierForProblemTypeAndChildren( "problemtype" ) );
			}
		}
		// If user has chosen a particular status type, include that specific 
		// qualifier
		if ( selectedStatusType == null ) {
			// With no status type chosen, a ticket with any status in listFilterStatusTypes()
			// passes, through an OR on statustype.
			qualifierArray = MDSUtils.addOrQualifierUsingArrayAndAttribute(
					qualifierArray, listFilterStatusTypes(), "statustype" );
		} else {
			qualifierArray.addObject(
					ERXQ.equals( "statustype", selectedStatusType ) );
		}
		// We limit to the current subscriber.  
		qualifierArray.addObject( 
				ERXQ.equals( "subscriber", ((Session)session()).subscriber() ) );
		// Both deleted = 0 and a null deleted count as not deleted.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat(
				"(deleted=0) or (deleted=nil)", null );
		qualifierArray.addObject( notDeletedQual );
		qualifierArray.addObject(
				ERXQ.equals( "clientTech", currentTech ) );
		EOAndQualifier fetchQualifier = new EOAndQualifier( qualifierArray );
		ticketFetchSpec = new EOFetchSpecification(
    			"JobTicket", fetchQualifier, null, true, false, null );
		// Objects already in ec() take the freshly fetched values. technotes and clientnotes are
		// prefetched along with the tickets.
		ticketFetchSpec.setRefreshesRefetchedObjects( true );
    	ticketFetchSpec.setPrefetchingRelationshipKeyPaths( 
    			new NSArray( new String [] { "technotes", "clientnotes" } ) );
    	final EOSortOrdering ticketOrder  
    	= EOSortOrdering.sortOrderingWithKey( "lastUpdated", EOSortOrdering.CompareDescending );
    	NSArray orderings = new NSArray( ticketOrder );
    	ticketFetchSpec.setSortOrderings( orderings );
    	Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
    	if ( fetchLimit != null ) {
        	ticketFetchSpec.setFetchLimit( fetchLimit.intValue() );    		
    	}
		NSArray fetchResults = ec().objectsWithFetchSpecification(
				ticketFetchSpec );
		// A result count equal to the limit means more rows may exist. Example: a limit of 200
		// with 200 rows sets the flag, while 199 rows does not. With no limit set, the flag stays
		// false.
		if ( fetchLimit != null 
				&& fetchResults != null 
				&& fetchLimit.intValue() == fetchResults.count() ) {
			fetchLimitReached = true;
		}
		
		ticketDG.setObjectArray( fetchResults );
    	ticketDG.qualifyDisplayGroup();
    	updateBatching();
		ticketDG.setCurrentBatchIndex( currentBatchIndex );
		return null;
	}

	public void setRefreshRate ( Number value ) {
		_logger.debug( "Setting refresh rate to " + value );
		// Saved at once through the session's default editing context, not ec().
		currentTech.setMyTicketsRefreshRate( value );
		session().defaultEditingContext().saveChanges();
	}
	
	@Override
	public Integer refreshRate () {
		// With no current tech, page refresh is disabled.
		if ( currentTech == null ) {
			return Tech.PAGE_REFRESH_DISABLED;
		} else {
			return (Integer)currentTech.myTicketsRefreshRate();
		}
	}
	
	/**
	 * Hides the details area and shows the list view again, removing
	 * the selected ticket from the list if it is new or its status type
	 * is hidden from the home list view.
	 */
	@Override
	public WOComponent hideDetail () {
		cancelDatabaseRefresh = true;
		// this setting of listVisible == YES is specific to MyJobs:
		setListVisible( true );
		showBulkActionComponent = false;
		// A ticket that is still new, or whose status is hidden from the home list view, is taken
		// out of the list through deleteSelection().
		if (ticketDG.selectedObject() != null) {
			if (((JobTicket)ticketDG.selectedObject()).isNew()){
				ticketDG.deleteSelection();
			}
			else if(((JobTicket)ticketDG.selectedObject()).statustype()!= null && ((JobTicket)ticketDG.selectedObject()).statustype().isHiddenFromHomeListView() ){
				ticketDG.deleteSelection();
			}
		}
		
		ticketDG.qualifyDisplayGroup();
		return null;
	}
	
	@Override
	public WOComponent clearFilterSelections() {
		// queryMatch is emptied and resetSearchParameters() is called before the refetch, so the
		// qualifiers are rebuilt from the reset values.
		ticketDG.queryMatch().removeAllObjects();
		resetSearchParameters();
		updateTicketDisplay();
		return null;
	}
	
}
