/*
 * Draws a table of job tickets from the bound ticketDG, with the columns taken from the bound
 * ColumnSelectionsHandler. Binding values and session-derived objects are cached in fields that
 * appendToResponse clears, so each render reads them again. While rendering, the header counts
 * result columns through headerCellColumnSpan. Each row's ticket setter resets a column counter
 * that rowSpanForCurrentColumn advances, so updated tickets can keep room for an update message.
 * The actions refresh a ticket before editing, build a one-ticket invoice page, let the current
 * tech pick a ticket and log the assignment, or return the component the parent binds.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class TicketList extends ListComponent {

	protected static Logger _logger = LoggerUtils.getLogger(TicketList.class);

	/**
	 * Constructor.
	 * @param aContext A <code>WOContext</code> object.
	 */
	public TicketList(WOContext aContext) {
		super(aContext);
	}
	
//  =========  Override WOComponent Methods =========                

  public boolean synchronizesVariablesWithBindings() {return false;}

  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Clearing these caches makes the render use binding and session values changed by the action
    // just taken. The column count goes back to 0 so header counting starts again.
    _ticketDG = null;
    _columnSelectionsHandler = null;
    _listPanel = null;
    _columnSetDG = null;
		_numResultColumns = 0; 
		_workCalendar = null;
		_bulkActionDG = null;
		_preference = null;
		_translationDict = null;
    super.appendToResponse(aResponse, aContext);        
  }
  
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);        
  }

//============= Bindings =================
	private static final String 
	   _TICKET_DG_KEY = "ticketDG",
	   _COLUMN_SELECTIONS_HANDLER_KEY = "columnSelectionsHandler",
	   _EDIT_TICKET_ACTION_KEY = "editTicketAction",
	   _NEW_TICKET_ACTION_KEY = "newTicketAction",
	   _LIST_PANEL_KEY = "listPanel",
	   _IS_GROUP_JOBS_PAGE_KEY = "isGroupJobsPage",
	   _BULK_ACTION_DG_KEY = "bulkActionDG",
	   _COLUMN_SET_DG_KEY = "columnSetDG",
	   _BULK_ACTION_SELECTOR_INSTANCE_KEY = "bulkActionSelectorInstance",
	   _FORM_SUBMIT_ACTION_KEY = "formSubmitAction",
	   _SHOW_BULK_ACTION_EDITOR_KEY = "showBulkActionEditorAction",
	   _TICKETS_FOR_BULK_ACTION = "ticketsForBulkAction",
	   _UPDATE_COLUMN_SELECTIONS_HANDLER_KEY = "updateColumnSelectionsHandler";

  //WODisplayGroup having an array of job tickets
 private WODisplayGroup _ticketDG = null;
 public WODisplayGroup ticketDG() {
	 if(_ticketDG == null) {
		_ticketDG = (WODisplayGroup)valueForBinding(_TICKET_DG_KEY);
	 }
	 return _ticketDG;
 }
 
 private ListPanel _listPanel = null;
 public ListPanel listPanel() {
	 if(_listPanel == null) {
		_listPanel = (ListPanel)valueForBinding(_LIST_PANEL_KEY);
	 }
	 return _listPanel;
 }
 
 //WODisplayGroup having an array of job tickets for bulk action
 private WODisplayGroup _bulkActionDG = null;
 public WODisplayGroup bulkActionDG() {
	 if(_bulkActionDG == null) {
		_bulkActionDG = (WODisplayGroup)valueForBinding(_BULK_ACTION_DG_KEY);
	 }
	 return _bulkActionDG;
 }
 
 private WODisplayGroup _columnSetDG = null;
 public WODisplayGroup columnSetDG() {
	 if(_columnSetDG == null) {
		_columnSetDG = (WODisplayGroup)valueForBinding(_COLUMN_SET_DG_KEY);
	 }
	 return _columnSetDG;
 }
 
 public boolean isGroupJobsPage() {
	 return Boolean.TRUE.equals((Boolean)valueForBinding(_IS_GROUP_JOBS_PAGE_KEY));
 }
 
 public NSMutableArray ticketsForBulkAction() {
	 return (NSMutableArray)valueForBinding(_TICKETS_FOR_BULK_ACTION);
 }
 
 private ColumnSelectionsHandler _columnSelectionsHandler = null;
 public ColumnSelectionsHandler columnSelectionsHandler() {
	 if(_columnSelectionsHandler == null) {
		 _columnSelectionsHandler = (ColumnSelectionsHandler)valueForBinding(_COLUMN_SELECTIONS_HANDLER_KEY);
	 }
	 return _columnSelectionsHandler;
 } 

 public WOComponent updateColumnSelectionsHandler() {
	 System.out.println("TicketList updateColumnSelectionsHandler");
	 // The parent runs its update first, then the cached handler is dropped so the next access
	 // reads the new one.
	 performParentAction(_UPDATE_COLUMN_SELECTIONS_HANDLER_KEY);
	 _columnSelectionsHandler = null;
	 return null;
 }

//============= Attribute Setters =================
 private JobTicket aJobTicket;
 public JobTicket aJobTicket() {
	 return aJobTicket;
 }
 public void setAJobTicket(JobTicket newAJobTicket) {
	 aJobTicket = newAJobTicket;
	 // Each new row ticket resets the counter, so column counting for that row starts again at
	 // column 1.
	 _currentColumn=0;
 }
 
//============= Accessor/Mutators =================
 private WorkCalendar _workCalendar = null;
 public WorkCalendar workCalendar() {
	 if(_workCalendar == null) {
		 // Built at most once per render, from the current tech's business zone.
		 _workCalendar = ((Session)session()).currentTech().resolvedBusinessZone().newWorkCalendar();
	 }
	 return _workCalendar;
 }
 
 private int _currentColumn = 0;
 
 public String rowSpanForCurrentColumn() {
	// Every call moves to the next column. For an updated ticket, columns after the update message
	// width span 3 rows. With a width of 2, columns 1 and 2 get "1" and column 3 onward get "3",
	// leaving room under the first columns for the message.
	_currentColumn++;
 	String rowSpan = "1";
 	
 	if(aJobTicket.isUpdated() && _currentColumn > _updateMessageColumnCount()) {
 		rowSpan = "3";
 	}
 	return rowSpan; 
 }

 public int updateMessageColumnSpan() {
 	 // The message spans the computed width but never more columns than the row has counted so
 	 // far. A width of 4 after 2 columns gives 2.
 	 int colSpan = _updateMessageColumnCount();
 	 
 	 if(colSpan > _currentColumn) {
 		colSpan = _currentColumn;
 	 }
 	 return colSpan; 
 }

 private int _numResultColumns = 0;
 public int headerCellColumnSpan() {
	 // Called once per header cell, so _numResultColumns holds the header's column count once the
	 // header has rendered. _updateMessageColumnCount uses it.
	 _numResultColumns++;
	 return 1;
 }

 public String updatedFlagRowSpan() {
	 return aJobTicket.isUpdated() ? "3" : "1";
 }

 public int colSpan() {
   // The group jobs page has one extra column beyond the selected ones.
   if(isGroupJobsPage()) {
     return columnSelectionsHandler().columnCount().intValue() + 1;
   } else {
     return columnSelectionsHandler().columnCount().intValue();
   }
 }
 
 public int ticketDGcount;
 public String classNameForTr() {
	 // Odd values of ticketDGcount give "shaded" rows and even values give "white".
	 if(ticketDGcount % 2 == 1) {
		 return "shaded";
	 } else {
		 return "white";
	 }
 }
 
 public TechNote aSolutionTechNote;

 private Preference _preference = null;
 public Preference preference() {
	 if(_preference == null) {
		 _preference = ((Session)session()).aPreference(); 
	 }
	 return _preference;
 }
 
 private NSDictionary _translationDict = null;
 public NSDictionary translationDict() {
	 if(_translationDict == null) {
		 _translationDict = ((Session)session()).translationDict(); 
	 }
	 return _translationDict;
 }

	public void setBulkActionSelector(BulkActionSelector value) {
		 // The selector instance is pushed up to the parent through its binding; the public
		 // bulkActionSelector field is not set here.
		 setValueForBinding(value, _BULK_ACTION_SELECTOR_INSTANCE_KEY); 
	}

 public BulkActionSelector bulkActionSelector;
 public String formSubmitAction;

 public void setFormSubmitAction(String value) {
 	 setValueForBinding(value, _FORM_SUBMIT_ACTION_KEY); 
 }
 
//================  Actions ================================
 public WOComponent editTicket() {
   // Refresh the job ticket before editing so that we are working
   // with the most recent version of the ticket.
   try {
   		// Fetches the ticket again by id so editing starts from its current stored state. If the
   		// ticket was deleted in the meantime, a warning is shown and null redisplays the list.
   		aJobTicket = JobTicket.refreshedJobTicketForId(ec(), aJobTicket.jobTicketId().intValue());
   } catch(EOObjectNotAvailableException ex) {
     dialogMessageObject().displayWarningMessage("Ticket " + aJobTicket.jobTicketId() + " was already deleted by another user.");
     return null; //This will refresh the page
   }
	 // Selecting the ticket in ticketDG tells the edit page, returned by the binding below, which
	 // ticket to open.
	 ticketDG().setSelectedObject(aJobTicket);
	 return (WOComponent)valueForBinding(_EDIT_TICKET_ACTION_KEY);
 }
 
 public WOComponent newTicket() {
	 return (WOComponent)valueForBinding(_NEW_TICKET_ACTION_KEY);
 }
 
 public WOComponent invoicePDF() {
   Invoice nextPage = (Invoice)pageWithName("Invoice");
   //Send the current job ticket as the basis for the PDF
   WODisplayGroup singleTicketDG = new WODisplayGroup();
   // The invoice page gets a new display group holding only this ticket. Ticket id 42 gives the
   // file name "Invoice_42".
   singleTicketDG.insertObjectAtIndex(aJobTicket(), 0);
   nextPage.setTicketDG(singleTicketDG);
   nextPage.setFileName("Invoice_" + aJobTicket.jobTicketId().toString());
   return nextPage;
 }
 
 public WOComponent pickTicket() {
	 // Assigns the ticket to the current tech and adds a history entry naming the source group
	 // when the problem type has one. It then saves and calls editTicket. The page editTicket
	 // returns is ignored, so only its refresh and selection take effect, and returning null
	 // redisplays the list.
	 aJobTicket.setClientTech(currentTech);
   //Create an assignment history entry
   HistoryEntry assignmentEntry = new HistoryEntry();
   ec().insertObject(assignmentEntry);
   assignmentEntry.setJobticket(aJobTicket);
   if(aJobTicket.problemtype() != null && aJobTicket.problemtype().techgroup() != null) { 
     assignmentEntry.setEntryText("Assigned to " + currentTech.fullName() + " from " + aJobTicket.problemtype().techgroup().name()); 
   } else {
     assignmentEntry.setEntryText("Assigned to " + currentTech.fullName()); 
   }
   assignmentEntry.setDate(new NSTimestamp());
   assignmentEntry.setTech(currentTech);
   ec().saveChanges();
	 editTicket();
   return null;
 }	
 
 public WOComponent showBulkActionEditorAction() {
   return (WOComponent)valueForBinding(_SHOW_BULK_ACTION_EDITOR_KEY);
 }
 
 public boolean showReassignedFlag() {
   // && binds tighter than ||, so the flag shows when it is set and the ticket is either assigned
   // to this tech, or unassigned with this tech among its level's techs.
   if(aJobTicket.reassignedFlagSet() && 
       (aJobTicket.clientTech() != null && aJobTicket.clientTech().equals(currentTech()) || 
        aJobTicket.clientTech() == null && aJobTicket.techGroupLevel() != null && 
           MDSUtils.eoArrayContainsEo(aJobTicket.techGroupLevel().techs(), currentTech())) 
       ) {
     return true;
   } 
   return false;
 }
 
//========================  Private Methods ========================================
	 public final static double PERCENT_OF_COLUMNS_FOR_UPDATE_MESSAGE = 0.40;

 private int _updateMessageColumnCount() {
 	 int count;
 	 // Takes 40 percent of the counted header columns, rounded, and clamps the result to the range
 	 // 1 to 5. For example, 8 columns give 3.2, so 3; 2 columns give 0.8, so 1; 15 columns give 6,
 	 // so 5. With no columns counted yet, the result is 1.
 	 count = (int)Math.round(TicketList.PERCENT_OF_COLUMNS_FOR_UPDATE_MESSAGE * _numResultColumns);

	 if(count == 0) {
	 		count = 1;
	 }

	 if(count > 5) {
	 		count = 5;
	 }
	 
 	 return count;
 }	 

}
