/*
 * Lists the current tech's tickets in a display group, five to a page. The constructor fetches at
 * once. updateTicketDisplay builds the inherited qualifier list: this subscriber, not deleted, and
 * clientTech equal to currentTech. It then fetches JobTicket rows, most recently updated first,
 * with their notes prefetched and an optional limit from the preference. Finally it reloads the
 * group and returns to the batch that was showing.
 */
package com.bravelin.whd.mobile;

import com.bravelin.whd.Session;
import com.bravelin.whd.ui.ListComponent;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class MobileMyTickets extends ListComponent {
	
	public WODisplayGroup ticketDG = new WODisplayGroup();
	

	public MobileMyTickets(WOContext context) {
		super(context);
		updateTicketDisplay();
	}
	
	/**
	 * Sets the page size to five tickets.
	 */
	public void updateBatching() {
		ticketDG.setNumberOfObjectsPerBatch(new Integer(5));
	}
	
	public WOComponent updateTicketDisplay() {
		// Read before batching is switched off so the same batch can be restored after the reload.
		int currentBatchIndex = ticketDG.currentBatchIndex();
		boolean fetchLimitReached = false;
		ticketDG.setNumberOfObjectsPerBatch(0);
		
		qualifierArray = new NSMutableArray();
        addEqualsQualifierToArray("subscriber", ((Session) session()).subscriber());
        // A deleted value of 0 or null both count as not deleted.
        EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        qualifierArray.addObject(notDeletedQual);
        addEqualsQualifierToArray("clientTech", currentTech);

        // This is our final qualifier, which uses any other qualifiers (such as filters) we may have added
        EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
        // Entity JobTicket, the combined qualifier, no orderings yet, distinct rows, not deep, no
        // hints.
        EOFetchSpecification ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, true, false, null);
        // Refetched tickets overwrite cached copies so the list shows current data.
        ticketFetchSpec.setRefreshesRefetchedObjects(true);

        //  Prefetch the related technotes and clientnotes objects
        ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] {"technotes", "clientnotes"}));

        //  Order by last updated date, descending
        EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("lastUpdated", EOSortOrdering.CompareDescending);
        NSArray orderings = new NSArray(ticketOrder);
        ticketFetchSpec.setSortOrderings(orderings);
        Number fetchLimit = ((Session) session()).aPreference().maxFetchResults();
        if (fetchLimit != null) {
            ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
        }
        NSArray fetchResults = ec().objectsWithFetchSpecification(ticketFetchSpec);
        // True when the row count equals the limit; for example, a limit of 50 that returns 50
        // rows.
        if (fetchLimit != null && fetchResults != null && fetchLimit.intValue() == fetchResults.count()) {
            fetchLimitReached = true;
        }
        ticketDG.setObjectArray(fetchResults);
        ticketDG.qualifyDisplayGroup();
        updateBatching();
        ticketDG.setCurrentBatchIndex(currentBatchIndex);
		
        // Returning null keeps the current page when this is bound as an action.
        return null;
	}

}
