/*
 * Searches the current subscriber's hot tickets (isHot = 1, not deleted) and lets the user attach
 * the selected ticket to one of them as an incident, view one, or hand one to a bulk action as its
 * parent. The two constructors choose the mode: list mode gets the parent's display group, editing
 * context, dialog and Ticket component, while bulk mode gets only the editing context and a
 * TicketBulkAction. problemTicketSearch resets qualifierArray, the add helpers append to it, and
 * the ANDed result is fetched into searchResults. link, view and linkToBulkAction act on
 * aProblemTicket.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Department;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketBulkAction;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class HotTicket extends WOComponent
{
	
	//  Instance Variables
	protected static Logger _logger = LoggerUtils.getLogger(HotTicket.class);
	public NSArray problemTickets;
	public JobTicket aProblemTicket;
	/**
	 * Field initializers run after super(context), so session() is available here and the
	 * preference is read once per component instance.
	 */
	public Preference aPreference = ((Session)session()).aPreference();
	public boolean isForTicketBulkAction;
    public EOFetchSpecification ticketFetchSpec;
	/**
	 * Null until problemTicketSearch first runs, so the add helpers can only be called from within
	 * or after a search.
	 */
	public NSMutableArray qualifierArray;
	public WODisplayGroup searchResults = new WODisplayGroup();
	public RowColorGenerator problemTicketRowColorGenerator = new RowColorGenerator();
	public String ticketNumber;
	public Location selectedLocation, aLocation;
	public ProblemType searchProblemType;
	public Department selectedDepartment, aDepartment;
	public StatusType selectedStatusType, aStatusType;
	public String searchText;
	/**
	 * Translated labels are read once when the component is built and are joined into the history
	 * entries and the warning written by link().
	 */
	private final String _PROBLEM_LBL = ((Session)session()).translationDict().objectForKey("lbl.problem").toString();
	private final String _INCIDENT_LBL = ((Session)session()).translationDict().objectForKey("lbl.incident").toString();
	private final String _LINKED_LBL = ((Session)session()).translationDict().objectForKey("lbl.linked").toString();
	private WODisplayGroup _listDG;
	private EOEditingContext _ec;
	private DialogMessage _dialogMessageObject;
	private TicketBulkAction _bulkTicket;
	private Ticket _parentTicketComponent;
	private static final String _JOB_TICKET_KEY = "aJobTicket";
	
	public HotTicket(WOContext context, WODisplayGroup listDG, EOEditingContext ec, DialogMessage dialogMessageObject, Ticket parentTicketComponent) {
        super(context);
		_listDG = listDG;
		_ec = ec;
		_dialogMessageObject = dialogMessageObject;
		isForTicketBulkAction = false;
		_parentTicketComponent = parentTicketComponent;
    }

    /**
     * In bulk mode _listDG stays null, so aJobTicket() returns null and isLinkable() answers true
     * without looking at any ticket.
     */
    public HotTicket(WOContext context, EOEditingContext ec, TicketBulkAction bulkTicket) {
        super(context);
		_ec = ec;
		_bulkTicket = bulkTicket;
		isForTicketBulkAction = true;
    }

    /**
     * Returning false turns off automatic pushing and pulling of bindings, so this component's
     * state comes only from its constructor arguments and its own fields.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public void appendToResponse(WOResponse r, WOContext c) {
        super.appendToResponse(r, c);
    }
	
    /**
     * Clears every criterion and empties the results; returning null redisplays the same page.
     */
    public WOComponent resetSearchForm() {
		ticketNumber = null;
		selectedDepartment = null;
		selectedLocation = null;
		searchProblemType = null;
		selectedStatusType = null;
		searchText = null;
		searchResults.setObjectArray(NSArray.EmptyArray);
		return null;
	}
	
	/**
	 * Each call rebuilds the qualifier list from scratch and ANDs all its parts. For example,
	 * ticketNumber "42" with a department D gives subscriberId = current subscriber, isHot = 1,
	 * not deleted, jobTicketId = 42 and department = D.
	 */
	public WOComponent problemTicketSearch() {
		qualifierArray = new NSMutableArray();
		addEqualsQualifierToArray("subscriberId", ((Session)session()).subscriber().id());
		addEqualsQualifierToArray("isHot", new Integer(1));
		
		// A null deleted column counts as not deleted.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);
		
		if (ticketNumber != null) {
			// A non-numeric ticket number throws NumberFormatException from Integer.valueOf, and
			// then no ticket matches.
			try {
				addEqualsQualifierToArray("jobTicketId", Integer.valueOf(ticketNumber));
			} catch (NumberFormatException e) {
				searchResults.setObjectArray(NSArray.EmptyArray);
				return null;
			}
		}
		
		if (selectedDepartment != null) {
			addEqualsQualifierToArray("department", selectedDepartment);
		}
		
		if (selectedLocation != null) {
			addEqualsQualifierToArray("location", selectedLocation);
		}
		
		if (selectedStatusType != null) {
			addEqualsQualifierToArray("statustype", selectedStatusType);
		}
		
		if (searchText != null) {
			addAsteriskedEqualsOrLikeQualifierToArray("questionText", searchText);
		}
		
		//If Tech does not have permission to view all tickets, restrict the search
		//  to the tech's locations when no location is selected.
		if (selectedLocation == null
				&& new Integer(1).equals(currentTech().limitTicketView()))
		{
			// Tickets with no location stay visible alongside those at the tech's own locations.
			addOrQualifierUsingArrayAndAttribute(currentTech().locations(), "location");
		}

		// Determine if tech has NOT been granted all access to tickets and nil problem type
		//  is not allowed
		if (searchProblemType == null
				&& new Integer(1).equals(currentTech().limitTicketByTechGroup()))
		{
			addOrQualifierUsingArrayAndAttribute(currentTech().problemTypes(), "problemtype");
		}

		
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		// The arguments are entity, qualifier, no sort yet, distinct rows and a non-deep fetch.
		// Refreshing refetched objects replaces cached snapshots with the current database values.
		ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, true, false, null);
		ticketFetchSpec.setRefreshesRefetchedObjects(true);

		// Highest ticket number first.
		EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("jobTicketId", EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);

		problemTicketRowColorGenerator.setStartRowShaded(false);
		searchResults.setObjectArray(ec().objectsWithFetchSpecification(ticketFetchSpec));
		
		// The problem type is filtered in memory after the fetch, through a temporary display
		// group, so a parent type also matches its children.
		if (searchProblemType != null) {
			//If a parent ProblemType is selected with the problemType combobox, this code increases 
			//	the search to include child ProblemTypes.
			WODisplayGroup problemTypeResults = new WODisplayGroup();
			problemTypeResults.setObjectArray(searchResults.allObjects());
			problemTypeResults.setQualifier(searchProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			problemTypeResults.updateDisplayedObjects();
			searchResults.setObjectArray(problemTypeResults.displayedObjects());
		}
		// Set number of tickets per batch display
		searchResults.setNumberOfObjectsPerBatch(5);
		return null;
	}

	
	/**
	 * The field name is passed as a format argument just like the value, giving a qualifier of the
	 * form "field = value" that is appended to qualifierArray.
	 */
	public void addEqualsQualifierToArray(String searchField, Object value) {
		NSMutableArray args = new NSMutableArray();
		args.addObject(searchField);
		args.addObject(value);
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
		qualifierArray.addObject(qual);
	}
	
	/**
	 * For [L1, L2] on "location" this appends (location = L1) or (location = L2) or (location =
	 * nil). An empty array leaves only the nil clause.
	 */
	public void addOrQualifierUsingArrayAndAttribute(NSArray array, String attribute) {
		NSMutableArray qualArray = new NSMutableArray();
		for (Enumeration enumerator = array.objectEnumerator(); enumerator.hasMoreElements();) {
			Object attributeObject = enumerator.nextElement();
			NSArray args = new NSArray(attributeObject);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(attribute + " = %@", args);
			qualArray.addObject(qual);
		}
		
		EOQualifier nilQual = EOQualifier.qualifierWithQualifierFormat(attribute + "= nil", new NSArray());
		qualArray.addObject(nilQual);
		
		EOOrQualifier orQual = new EOOrQualifier(qualArray);
		qualifierArray.addObject(orQual);
	}
	
	/**
	 * The search text is wrapped with asterisks before MDSUtils builds the equals-or-like
	 * qualifier.
	 */
	public void addAsteriskedEqualsOrLikeQualifierToArray(String searchField, String value) {
		qualifierArray.addObject(MDSUtils.equalsOrLikeQualifier(searchField, MDSUtils.wrapWithAsterisks(value)));
	}
	
	public NSArray statusTypesArray()
	{
		return ((Session)session()).statusTypeArray();
	}

	public NSArray departmentArray()
	{
		return ((Session)session()).departmentArray();
	}

	public NSArray locationArray()
	{
		return ((Session)session()).locationArray();
	}
	
	private JobTicket _aJobTicketLocalInstance = null;
	private Object _prevSelectedObject = null;
	
	/**
	 * Returns the list's selected ticket as a local instance in ec(). The local instance is cached
	 * and looked up again only when the selected object changes by identity. Returns null when
	 * there is no list display group.
	 */
	public JobTicket aJobTicket()
	{
		if (_listDG == null) return null;
		Object selectedObject = _listDG.selectedObject();
		if (selectedObject != _prevSelectedObject)
		{
			_aJobTicketLocalInstance = (JobTicket)EOUtilities.localInstanceOfObject(ec(), (JobTicket)selectedObject);
			_prevSelectedObject = selectedObject;
		}
		return _aJobTicketLocalInstance;
	}

	public DialogMessage dialogMessageObject() {
		return _dialogMessageObject;
	}
	
	public EOEditingContext ec() {
		return _ec;
	}

	/**
	 * Moves aProblemTicket into this component's editing context so that it can be related to
	 * aJobTicket() within one context.
	 */
	public JobTicket aHotTicketLocalInstance() {
		return MDSUtils.localInstanceOfObject(ec(), aProblemTicket);
	}
	
	/**
	 * Used in bulk mode, where _bulkTicket is set by the constructor.
	 */
	public WOComponent linkToBulkAction() {
		_bulkTicket.setParent(aHotTicketLocalInstance());
		return null;
	}
	
	/**
	 * Checks run in order: unsaved ticket, self-link, ticket is itself a problem, ticket is
	 * already an incident. The first check that fails shows its error and stops. On success, both
	 * sides of childTickets are set, each ticket gets a history entry and the incident gets isHot
	 * = 2. Nothing is saved here; the changes stay pending in ec().
	 */
	public WOComponent link() {
		JobTicket aHotTicketLocalInstance = aHotTicketLocalInstance();
		
		if (aJobTicket().isNew()) {
			dialogMessageObject().displayErrorMessage("The ticket cannot be linked until it is saved.");
			return null;
		}
		if (MDSUtils.eoEqualsEo(aJobTicket(), aHotTicketLocalInstance)) {
			dialogMessageObject().displayErrorMessage("You cannot link a ticket to itself.");
			return null;
		}
		
		if (aJobTicket().isProblem()) {
			dialogMessageObject().displayErrorMessage("A problem ticket cannot be linked to another problem.");
			return null;
		}
		
		if (aJobTicket().isIncident()) {
			dialogMessageObject().displayErrorMessage("The ticket is already a linked Incident.");
			return null;
		}

		aHotTicketLocalInstance.addObjectToBothSidesOfRelationshipWithKey(aJobTicket(), "childTickets");
		aHotTicketLocalInstance.createHistoryEntry(ec(), _LINKED_LBL + " " + _INCIDENT_LBL + " " + aJobTicket().jobTicketId(), currentTech());
		aJobTicket().createHistoryEntry(ec(), _LINKED_LBL + " " + _PROBLEM_LBL + " " + aHotTicketLocalInstance.jobTicketId(), currentTech());
		
		// Mark the incident as linked to a problem by setting "isHot" to 2
		aJobTicket().setIsHot(new Integer(2)); 
		dialogMessageObject().displayWarningMessage(_LINKED_LBL + " " + _PROBLEM_LBL + " " + aHotTicketLocalInstance.jobTicketId() + ", but not been saved.");
		
		return null;
	}
	
	/**
	 * Reverting discards all unsaved changes in the editing context, including a pending link,
	 * before the chosen problem ticket becomes the list's selection and the parent refreshes.
	 */
	public WOComponent view() {
		_logger.debug("HotTicket.view() ec = " + _ec);
		_ec.revert();
		_listDG.setSelectedObject(aProblemTicket);
		_parentTicketComponent.refreshTicketInfo();
		return null;
	}
	
	/**
	 * False only in list mode when the selected ticket has not yet been saved.
	 */
	public boolean isLinkable() {
		if (!isForTicketBulkAction && aJobTicket().isNew())
			return false;
		return true;
	}
	
	public Tech currentTech()
	{
		return ((Session)session()).currentTech();
	}
	

}
