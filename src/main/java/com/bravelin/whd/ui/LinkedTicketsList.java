/*
 * Lists the tickets linked to a bound job ticket or bulk ticket action, and lets the user open one
 * or unlink it. linkedTicketsArray picks the rows: for a ticket whose isHot equals 1 it returns
 * that ticket's children, for any other ticket or a bulk action it returns the parent, and
 * otherwise an empty array. listDG() reloads the display group from that array on every call, and
 * listPanel wraps the same group. selectTicket and the two unlink actions work through the bound
 * editing context. The unlink actions write history entries on both tickets before breaking the
 * parent/child relationship, and they save nothing themselves.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketBulkAction;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

public class LinkedTicketsList extends WOComponent
{
	public JobTicket aLinkedTicket;
	/**
	 * The object array is replaced on every listDG() call, so this group always mirrors the
	 * current relationship rather than a snapshot.
	 */
	public WODisplayGroup listDG = new WODisplayGroup();
	
	/**
	 * Public constructor
	 * @param aContext the context
	 */
	public LinkedTicketsList(WOContext aContext) {
		super(aContext);
	}

	/**
	 * With false, WebObjects neither pushes nor pulls bindings automatically, so each accessor
	 * below reads its binding through valueForBinding each time it is called.
	 */
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// Reset the row color generator before the list is built.
		rowColorGenerator.reset();

		super.appendToResponse(aResponse,aContext);
	}


	
	
	private static final String _JOB_TICKET_KEY             = "aJobTicket";
	private static final String _DETAIL_ITEM_DG_KEY         = "detailItemDG";
	private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";
	private static final String _EC_KEY                     = "ec";
	private static final String _TICKET_BULK_ACTION_KEY = "bulkTicket";
	
	/**
	 * These labels are read from the session translation dictionary once, when the component is
	 * built; a missing key gives null, and toString then throws during construction.
	 */
	private final String _TICKET_TYPE_LBL = ((Session) session()).translationDict().objectForKey("lbl.ticketType").toString();
	private final String _SERVICE_REQUEST_LBL = ((Session) session()).translationDict().objectForKey("lbl.serviceRequest").toString();
	private final String _PROBLEM_LBL = ((Session) session()).translationDict().objectForKey("lbl.problem").toString();
	private final String _INCIDENT_LBL = ((Session) session()).translationDict().objectForKey("lbl.incident").toString();
	
	private final String _LINKED_LBL = ((Session) session()).translationDict().objectForKey("lbl.linked").toString();
	private final String _UNLINKED_LBL = ((Session) session()).translationDict().objectForKey("lbl.unlinked").toString();
	

	/**
	 * Returns the ListPanel for this list, creating it on first use.
	 * @return the list's ListPanel
	 */
	private ListPanel _listPanel = null;

	public ListPanel listPanel() {
		if (_listPanel == null) {
			// Built once per component instance; the listDG() call here also loads the linked
			// tickets at that moment, and the panel keeps the same display group afterwards.
			_listPanel = new ListPanel("LinkedTicketsList",((Session)session()).currentTech(),listDG(),(Session) session());
		}

		return _listPanel;
	}


	/**
	 * Returns the aJobTicket binding.
	 * @return the aJobTicket binding
	 */
	public JobTicket aJobTicket() {
		return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
	}


	public TicketBulkAction bulkTicket() {
		return (TicketBulkAction) valueForBinding(_TICKET_BULK_ACTION_KEY);
	}

	
	public NSArray linkedTicketsArray() {
		
		/*
		 * A hot ticket lists its child tickets; any other ticket, or a bulk action, lists its parent.
		 */
		if ( aJobTicket() != null ) {
			// equals against Integer 1 sends a null or any other isHot value to the parent branch;
			// a hot ticket with three children lists those three, and a non-hot ticket lists a
			// one-element array holding its parent, or an empty array when it has none.
			return ((new Integer(1)).equals(aJobTicket().isHot()) ? aJobTicket().childTickets() : (aJobTicket().parent() == null ? NSArray.EmptyArray : new NSArray(aJobTicket().parent())));
		}
		else if ( bulkTicket() != null ) {
			return (bulkTicket().parent() == null ? NSArray.EmptyArray : new NSArray(bulkTicket().parent()));
		}
		else {
			return NSArray.EmptyArray;
		}
	}

	/**
	 * Returns the detailItemDG binding.
	 * @return the detailItemDG binding
	 */
	public WODisplayGroup detailItemDG() {
		return (WODisplayGroup) valueForBinding(_DETAIL_ITEM_DG_KEY);
	}


	public WODisplayGroup listDG() {

		// Reloading on every access means an unlink done earlier in the same request shows up
		// without any extra refresh step.
		listDG.setObjectArray(linkedTicketsArray());
		
		return listDG;
	}

	public WOComponent selectTicket()
	{
		// Reverting first discards unsaved edits in the bound context, so changes made to the
		// previously shown ticket are dropped, not carried into the newly selected one.
		ec().revert();

		detailItemDG().setSelectedObject(aLinkedTicket);
		// Returns whatever component the parent bound under refreshTicketInfo; that component
		// decides which page is shown next.
		return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
	}


	public EOEditingContext ec()
	{
		return (EOEditingContext) valueForBinding(_EC_KEY);
	}

	public WOComponent unlinkFromParent() {
		
		// The history entries must be written while the parent is still set, because they read
		// aJobTicket().parent(); clearing the parent first would leave nothing to read the id
		// from.
		if ( aJobTicket() != null ) {
			
			/*
			 * Record the unlinking in the history of both tickets.
			 */
			aJobTicket().createHistoryEntry(ec(),_UNLINKED_LBL + " " + _PROBLEM_LBL + " " + String.valueOf(aJobTicket().parent().jobTicketId()),((Session) session()).currentUser());
			aJobTicket().createHistoryEntry(ec(),_TICKET_TYPE_LBL + " changed to " + _SERVICE_REQUEST_LBL,((Session) session()).currentUser());
			
			aJobTicket().parent().createHistoryEntry(ec(),_UNLINKED_LBL + " " + _INCIDENT_LBL + " " + String.valueOf(aJobTicket().jobTicketId()),((Session) session()).currentUser());

			// The child is removed from the parent's childTickets first, then the inverse parent
			// link is cleared, and isHot is cleared as well.
			aJobTicket().parent().removeObjectFromPropertyWithKey(aJobTicket(),"childTickets");
			aJobTicket().setParent(null);
			aJobTicket().setIsHot(null);
		}

		if ( bulkTicket() != null ) {
			
			bulkTicket().setParent(null);
		}
		
		// Returning null keeps the current page; the changes stay unsaved in ec().
		return null;
	}

	public WOComponent removeChildTicket()
	{
		/*
		 * Record the unlinking in the history of both tickets.
		 */
		aJobTicket().createHistoryEntry(ec(),_UNLINKED_LBL + " " + _INCIDENT_LBL + " " + String.valueOf(aLinkedTicket.jobTicketId()),((Session) session()).currentUser());
		// aLinkedTicket is the child in the current row; the hot ticket logs the child's id, and
		// the child logs both the type change and the parent's id.
		aLinkedTicket.createHistoryEntry(ec(),_TICKET_TYPE_LBL + " changed to " + _SERVICE_REQUEST_LBL,((Session) session()).currentUser());

		aLinkedTicket.createHistoryEntry(ec(),_UNLINKED_LBL + " " + _PROBLEM_LBL + " " + String.valueOf(aJobTicket().jobTicketId()),((Session) session()).currentUser());

		aJobTicket().removeObjectFromPropertyWithKey(aLinkedTicket,"childTickets");
		aLinkedTicket.setParent(null);
		aLinkedTicket.setIsHot(null);

		return null;
	}
	
	 /**
	  * True only when the bulkTicket binding is non-null, which is the case where
	  * linkedTicketsArray lists the bulk action's parent.
	  */
	 public boolean inBulkActionComponent() {
		
		if (bulkTicket() != null) {
			return true;
		}
		else {
			return false;
		}
	}

}
