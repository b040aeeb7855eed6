/*
 * Base list component that the list pages share: a list display group, a list-visibility flag,
 * sort and message state, and pass-throughs to lookup arrays held by the session. ec() resolves
 * the editing context from the ec binding or the session default and caches it. appendToResponse
 * clears that cache unless nesting is on, and it records list visibility under the context id so
 * that takeValuesFromRequest can restore it on a backtracked page. sort flips a direction stored
 * on the current tech and saves it, while clientSort flips only an in-memory flag. The qualifier
 * helpers append to qualifierArray, which must be assigned before any of them is called, because
 * nothing here initializes it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class ListComponent
	extends MDSDynamicBindingsComponent
	implements MessageDisplayer, DialogMessageObjectHolder
{
	/** holds the commonly used "ec" key */
	protected static final String _EC_KEY = "ec";
	
	/**
	 * Logger for list components.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(ListComponent.class);	


	public boolean isNew; // is the item being viewed a new record?

	public String showList;

	public String cancelAction;

	/**
	 * Null means undecided; listVisible() treats that as visible and stores TRUE on first read.
	 */
	private Boolean _listVisible = null;

	public boolean defaultAction;
	public boolean popupView;

	public WODisplayGroup listDG = new MDSEODisplayGroup();

	public boolean globalAdmin;
	public boolean sortDescending;

	public boolean editMode;

	public NSMutableDictionary listBindings = new NSMutableDictionary();
	public NSMutableDictionary bindings = new NSMutableDictionary();
	/**
	 * Seeded with the session subscriber's id under "subscriberId"; like the fields below, it is
	 * evaluated when the component is constructed, so the session must already hold a subscriber.
	 */
	public NSMutableDictionary popupBindings = new NSMutableDictionary(((Session)session()).subscriber().id(),"subscriberId");
	
	/**
	 * This field holds the session's own Tech instance, while currentTech() returns a copy local
	 * to ec(); logoutText uses this field.
	 */
	public Tech currentTech = ((Session)session()).currentTech();
	public Preference aPreference = ((Session)session()).aPreference();

	/**
	 * Parsed from the tech's subOptionPrefs property-list string, or from "{}" when no tech is
	 * logged in, which yields an empty dictionary.
	 */
	public NSMutableDictionary prefsDict = (NSMutableDictionary)NSPropertyListSerialization.propertyListFromString((((Session)session()).currentTech() != null ? ((Session)session()).currentTech().subOptionPrefs() : "{}"));

	public Subscriber subscriber = ((Session)session()).subscriber();

	public ListPanel listPanel;

	// column header flags
	public boolean col1;
	public boolean col2;
	public boolean col3;
	public boolean col4;
	public boolean col5;
	public boolean col6;
	public boolean col7;
	
	public String message; // message to display

	public boolean showButton; // show a button; used in conjunction with MessageDisplayer interface
	public boolean showMessage; // show the message

	public int messageType;

	/**
	 * Only hides the message; the text, type and button flag stay as they were until the next
	 * displayMessage.
	 */
	public void clearMessage() {
		showMessage = false;
	}
	public void displayMessage(String aMessage,int aMessageType,boolean aShowButton) {

		showMessage = true;
		message = aMessage; // set instance variable to value passed in

		messageType = aMessageType;
		showButton = aShowButton;
	}

	/**
	 * Never initialized here; every add...ToArray helper below calls addObject on it, so it must
	 * be assigned first.
	 */
	public NSMutableArray qualifierArray;

	/**
	 * These are the values stored in Tech.sortOrder and compared in sort().
	 */
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 0;

	/** 
	 * Public constructor
	 * @param aContext the context.
	 */	
	public ListComponent(WOContext aContext) {
		super(aContext);
	}


	DialogMessage _dialogMessageObjectCache = null;
	/**
	 * The first call reads the binding and creates a fresh DialogMessage when nothing is bound;
	 * the result is cached for the life of the component, so a later change to the binding is not
	 * seen.
	 */
	public DialogMessage dialogMessageObject()
	{
		if ( _dialogMessageObjectCache == null ) {
			
			_logger.debug("ListComponent (" + getClass().getName() + "): attempting to pull dialogMessageObject from binding...");		
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);

			if ( _dialogMessageObjectCache == null ) {
				_logger.debug("ListComponent (" + getClass().getName() + "): dialogMessageObject is null.  Creating new...");
				_dialogMessageObjectCache = new DialogMessage();
			}
		}

		return _dialogMessageObjectCache;
	}


	public void takeValuesFromRequest(WORequest aRequest,WOContext aContext)
	{
		// On a backtracked page the session's record can only switch the list back to visible, and
		// this happens before super processes the form values; it never forces the list hidden.
		if ( ((Session) session()).isBacktrackedPage() ) {
			_logger.debug("Backtracked page; checking whether list is visible...");

			if ( ((Session) session()).isListVisible() ) {
				setListVisible(true);
				_logger.debug("  List is visible.");
			}
		}

		super.takeValuesFromRequest(aRequest,aContext);
	}


	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		rowColorGenerator.reset();

		// Clearing the cache makes the next ec() call re-read the binding, so a parent that
		// rebinds ec between renders is honored; in nested mode the same child context is kept.
		if ( !usingNestedEditingContext() ) {
			_ecCache = null;
		}

		((Session) session()).setIsListVisibleForContextId(listVisible(),aContext.contextID());
		super.appendToResponse(aResponse,aContext);
	}





	private EOEditingContext _ecCache = null;
	/**
	 * Returns false here; if it returned true, ec() would wrap the resolved context in a new
	 * nested context and keep it across renders.
	 */
	protected boolean usingNestedEditingContext()
	{
		return false;
	}

	/**
	 * Resolution order: the ec binding, then the session's default editing context, then an
	 * optional nested child of whichever was found.
	 */
	public EOEditingContext ec()
	{
		if ( _ecCache == null ) {
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);

			if ( _ecCache == null ) {
				_logger.debug("ListComponent (" + getClass().getName() + "): No 'ec' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}

			if ( usingNestedEditingContext() ) {
				_ecCache = MDSEditingContext.newEditingContext(_ecCache,"nested from [" + _ecCache.toString() + "]");
			}
		}

		return _ecCache;

	}

	/**
	 * The argument is ignored, so a two-way ec binding can never replace the context; ec() always
	 * resolves it by itself.
	 */
	public void setEc(EOEditingContext dummy)
	{
	}




	public Tech currentTech()
	{
		// Returns the session tech localized into ec(), so edits to it, such as the sortOrder flip
		// in sort(), are committed by ec().saveChanges().
		return MDSUtils.localInstanceOfObject(ec(),((Session) session()).currentTech());

	}


	public boolean isAdmin() {
		return ((Session)session()).currentTech().isAdmin();
	}

	public void resetColumnHeaders() {
		col7=false;
		col6=false;
		col5=false;
		col4=false;
		col3=false;
		col2=false;
		col1=false;
	}

	Boolean _defaultAction = null;

	public boolean defaultAction() {
		return defaultAction;
	}

	/**
	 * A true value triggers a one-level recursive call with false, so defaultAction is always
	 * false once this method returns.
	 */
	public void setDefaultAction(boolean newDefaultAction) {

		defaultAction = newDefaultAction;

		if ( defaultAction ) {
			setDefaultAction(false);
		}
	}

	/**
	 * returns the showList string
	 */
	public String showList() {
		return showList;
	}

	/**
	 * sets the showList string to the passed-in value
	 */
	public void setShowList(String newShowList) {
		showList = newShowList;
	}

	public WOComponent hideDetail() {
		setListVisible(true);

		return null;
	}

	public WOComponent hideDeletedDetail() {
		
		// The selection is deleted through the display group and the displayed objects are
		// refreshed before the list is shown again; nothing is saved here.
		listDG.deleteSelection();
		listDG.updateDisplayedObjects();

		setListVisible(true);
		return null;
	}


	public boolean listVisible() {

		if ( _listVisible == null ) {
			_listVisible = Boolean.TRUE;	    
		}

		return _listVisible;
	}

	public void setListVisible(boolean newListVisible) {
		_listVisible = new Boolean(newListVisible);
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean newIsNew) {
		isNew = newIsNew;
	}

	public WODisplayGroup listDG() {
		return listDG;
	}

	public void setListDG(WODisplayGroup newListDG) {
		listDG = newListDG;
	}

	public boolean globalAdmin() {
		return globalAdmin;
	}

	public void setGlobalAdmin(boolean newGlobalAdmin) {
		globalAdmin = newGlobalAdmin;
	}


	/**
	 * The direction comes from the tech's stored sortOrder, or from sortDescending when no tech is
	 * present. Only key1 follows that direction, and key2 and key3 always sort ascending as
	 * tie-breakers. A stored 0 sorts key1 descending and stores 1, so the next call sorts
	 * ascending and stores 0 again, toggling on each click.
	 */
	public void sort(WODisplayGroup aDisplayGroup,String key1,String key2,String key3)
	{
		NSMutableArray orderings = new NSMutableArray();
		Tech currentTech = currentTech();

		if ( (currentTech == null && sortDescending) || (currentTech != null && currentTech.sortOrder().intValue() == SORT_DESCENDING) ) {
			sortDescending = true;

			if ( key1 != null ) {
				EOSortOrdering s1 = new EOSortOrdering(key1,EOSortOrdering.CompareCaseInsensitiveDescending);
				orderings.addObject(s1);
			}
		
			if ( key2 != null ) {
				EOSortOrdering s2 = new EOSortOrdering(key2,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s2);
			}
		
			if ( key3 != null ) {
				EOSortOrdering s3 = new EOSortOrdering(key3,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s3);
			}

			if ( currentTech != null ) {
				currentTech.setSortOrder(new Integer(SORT_ASCENDING));
			}
		}
		else {
			sortDescending = false;

			if ( key1 != null ) {
				EOSortOrdering s1 = new EOSortOrdering(key1,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s1);
			}
		
			if ( key2 != null ) {
				EOSortOrdering s2 = new EOSortOrdering(key2,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s2);
			}
		
			if ( key3 != null ) {
				EOSortOrdering s3 = new EOSortOrdering(key3,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s3);
			}

			if ( currentTech != null ) {
				currentTech.setSortOrder(new Integer(SORT_DESCENDING));
			}
		}
    
		aDisplayGroup.setSortOrderings(new NSArray(orderings));
		// Batch size 0 puts every object on one page; updateDisplayedObjects applies the
		// orderings, and setObjectArray then makes the sorted result the group's underlying array.
		aDisplayGroup.setNumberOfObjectsPerBatch(0);

		aDisplayGroup.updateDisplayedObjects();
		aDisplayGroup.setObjectArray(aDisplayGroup.displayedObjects());

		// This commits the flipped sortOrder together with any other pending changes in ec().
		ec().saveChanges();
	}
	/**
	 * Same orderings as sort(), but the toggle lives only in sortDescending and nothing is saved;
	 * when the flag is false, key1 sorts descending and the flag becomes true.
	 */
	public void clientSort(WODisplayGroup aDisplayGroup,String key1,String key2,String key3)
	{
		NSMutableArray orderings = new NSMutableArray();
		
		if ( !sortDescending ) {
			if ( key1 != null ) {
				EOSortOrdering s1 = new EOSortOrdering(key1,EOSortOrdering.CompareCaseInsensitiveDescending);
				orderings.addObject(s1);
			}
		
			if ( key2 != null ) {
				EOSortOrdering s2 = new EOSortOrdering(key2,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s2);
			}
		
			if ( key3 != null ) {
				EOSortOrdering s3 = new EOSortOrdering(key3,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s3);
			}

			sortDescending = true;
		}
		else {
			sortDescending = false;
		
			if ( key1 != null ) {
				EOSortOrdering s1 = new EOSortOrdering(key1,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s1);
			}
		
			if ( key2 != null ) {
				EOSortOrdering s2 = new EOSortOrdering(key2,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s2);
			}
		
			if ( key3 != null ) {
				EOSortOrdering s3 = new EOSortOrdering(key3,EOSortOrdering.CompareCaseInsensitiveAscending);
				orderings.addObject(s3);
			}
		}
    
		aDisplayGroup.setSortOrderings(new NSArray(orderings));
		aDisplayGroup.setNumberOfObjectsPerBatch(0);

		aDisplayGroup.updateDisplayedObjects();
		aDisplayGroup.setObjectArray(aDisplayGroup.displayedObjects());
	}

	/**
	 * Returns the fetch bindings used for list queries (the current subscriber's id).
	 */
	public NSDictionary bindings() {
		// A new dictionary is built on each call; buildList uses this method, not the bindings
		// field.
		return new NSDictionary(((Session)session()).subscriber().id(),"subscriberId");
	}

	public void buildList(String entity, String fetchspec, int batchSize) {

		// Runs the named fetch specification on the entity in ec(), bound to the subscriber id,
		// and replaces the list contents; a batchSize of 0 shows all rows at once.
		listDG.setObjectArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),entity,fetchspec,bindings()));
		listDG.setNumberOfObjectsPerBatch(batchSize);
	}


	public boolean editMode() {
		return editMode;
	}

	public void setEditMode(boolean newEditMode) {
		editMode = newEditMode;
	}

	public WOComponent toggleMode() {

		if ( editMode ) {
			setEditMode(false);
		}
		else {
			setEditMode(true);
		}

		return null;
	}


	public String cancelAction() {
		return cancelAction;
	}

	public void setCancelAction(String newCancelAction) {
		cancelAction = newCancelAction;
	}

	public WOComponent parentCancel() {
		// The revert discards unsaved edits before the parent action named by the cancelAction
		// binding runs.
		ec().revert();
		performParentAction(cancelAction());
		return null;
	}
	
	public WOComponent parentNext() {
		// Asks the parent to run its nextItem action; returning null keeps this page as the
		// response.
		performParentAction("nextItem");
		return null;
	}

	public WOComponent parentPrevious() {
		performParentAction("previousItem");
		return null;
	}


	public void updatePrefsDict(String option,String subOption) {

		// The preference is written and saved only when the stored value differs: with an empty
		// prefsDict, calling ("list","view") stores view=list and saves, and repeating the same
		// call does nothing.
		if ( prefsDict.objectForKey(subOption) == null || !((String) prefsDict.objectForKey(subOption)).equals(option) ) {

			prefsDict.setObjectForKey(option,subOption);
			currentTech().updateSubOptionPrefs(prefsDict);

			ec().saveChanges();
		}
	}


	public Tech currentUser() {
		return currentTech();
	}




	public WOComponent logout() {
		LogoutPage nextPage = (LogoutPage) pageWithName("LogoutPage");
		// The logout page is given the session's preference before it is returned as the next
		// page.
		nextPage.preference = ((Session)session()).aPreference();

		return nextPage;
	}

	public String logoutText() {

		return "Logout " + currentTech.firstInitialAndLastName();
	}


	public NSArray ldapConnectionArray() {
		return ((Session)session()).ldapConnectionArray();
	}


	public NSArray techArray() {
		return ((Session)session()).techArray();
	}

	public NSArray locationArray() {
		return ((Session)session()).locationArray();
	}

	public NSArray locationGroupArray() {
		return ((Session)session()).locationGroupArray();
	}

	public NSArray techGroupArray() {
		return ((Session)session()).techGroupArray();
	}

	public NSArray modelArray() {
		return ((Session)session()).modelByManufacturerArray();
	}

	public NSArray manufacturerArray() {
		return ((Session)session()).manufacturerArray();
	}

	public NSArray departmentArray() {
		return ((Session)session()).departmentArray();
	}

	public NSArray departmentGroupArray() {
		return ((Session)session()).departmentGroupArray();
	}


	public NSArray discoveryConnectionArray() {
		return ((Session)session()).discoveryConnectionArray();
	}

	public NSArray assetTypeArray() {
		return ((Session)session()).assetTypeArray();
	}

	public NSArray warrantyTypeArray() {
		return ((Session)session()).warrantyTypeArray();
	}

	public NSArray assetStatusArray() {
		return ((Session)session()).assetStatusArray();
	}

	public NSArray leaseTypeArray() {
		return ((Session)session()).leaseTypeArray();
	}


	public NSArray vendorArray() {
		return ((Session)session()).vendorArray();
	}



	public NSArray statusTypesArray() {
		return ((Session)session()).statusTypeArray();
	}

	public NSArray priorityTypesArray() {
		return ((Session)session()).priorityTypeArray();
	}

	public NSArray problemTypeArray() {
		return ((Session)session()).problemTypeArrayForCurrentTech();
	}

	public NSArray allProblemTypesArray() {
		return ((Session)session()).allProblemTypeArray();
	}

	public NSArray billingRateArray() {
		return ((Session)session()).billingRateArray();
	}


	public NSArray billingTermArray() {
		return ((Session)session()).billingTermArray();
	}


	public NSArray activeStatusTypes() {
		return ((Session)session()).activeStatusTypes();
	}

	public NSArray listFilterStatusTypes() {
		return ((Session)session()).listFilterStatusTypes();
	}


	/**
	* Returns the detailItemDG binding, which holds the selected detail item;
	* the value is cached after the first lookup.
	**/
	private WODisplayGroup _detailItemDG = null;
	/**
	 * The binding is read once and cached, but a null result is not cached, so an unbound
	 * detailItemDG is looked up again on every call; saveAction and deleteAction follow the same
	 * pattern.
	 */
	public WODisplayGroup detailItemDG() {

		if ( _detailItemDG == null ) {
			_detailItemDG = (WODisplayGroup) valueForBinding(_DETAIL_ITEM_DG_KEY);
		}

		return _detailItemDG;
	}



	/** holds the commonly used "detailItemDG" key */
	protected static final String _DETAIL_ITEM_DG_KEY = "detailItemDG";

	/** holds the commonly used "dialogMessageObject" key */
	protected static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	/** holds the commonly used "saveAction" key */
	protected static final String _SAVE_ACTION_KEY    = "saveAction";

	/** holds the commonly used "deleteAction" key */
	protected static final String _DELETE_ACTION_KEY  = "deleteAction";


	private String _saveAction=null;
	public String saveAction() {

		if(_saveAction == null) {
			_saveAction = (String) valueForBinding(_SAVE_ACTION_KEY);
		}

		return _saveAction;
	}


	private String _deleteAction=null;

	public String deleteAction() {

		if(_deleteAction == null) {
			_deleteAction = (String) valueForBinding(_DELETE_ACTION_KEY);
		}

		return _deleteAction;
	}

	public WOComponent parentDelete() {
		// Runs the parent action whose name is bound under deleteAction.
		performParentAction(deleteAction());
		return null;
	}

	public void addEqualsQualifierToArray(String searchField,Object value)
	{
		qualifierArray.addObject(ERXQ.equals(searchField,value));
	}

	public void addAsteriskedEqualsOrLikeQualifierToArray(String searchField,String value)
	{
		// The value goes through MDSUtils.wrapWithAsterisks here and through
		// MDSUtils.appendAsterisk in the next helper, and the result is then handed to
		// MDSUtils.equalsOrLikeQualifier.
		qualifierArray.addObject(MDSUtils.equalsOrLikeQualifier(searchField,MDSUtils.wrapWithAsterisks(value)));
	}

	public void addEqualsOrLikeQualifierToArray(String searchField,String value)
	{
		qualifierArray.addObject(MDSUtils.equalsOrLikeQualifier(searchField,MDSUtils.appendAsterisk(value)));
	}

	/**
	 * Builds one OR of equality tests, one for each object, plus an isNull test, so rows with the
	 * attribute unset also match; two objects a and b give (attr = a OR attr = b OR attr is null),
	 * and an empty array leaves only the null test.
	 */
	public void addOrQualifierUsingArrayAndAttribute(NSArray array,String attribute)
	{
		NSMutableArray qualArray = new NSMutableArray();

		for(EOEnterpriseObject aObject : (NSArray<EOEnterpriseObject>)array) {
			qualArray.addObject(ERXQ.equals(attribute, aObject) );
		}

		qualArray.addObject( ERXQ.isNull(attribute) );

		EOOrQualifier orQual = new EOOrQualifier(qualArray);
		qualifierArray.addObject(orQual);
	}

	/**
	 * Same as the helper above but with no isNull clause, so only rows pointing at one of the
	 * given objects match.
	 */
	public void addOrQualifierUsingArrayAndAttributeWithNoNil(NSArray array,String attribute)
	{
		NSMutableArray qualArray = new NSMutableArray();

		for(EOEnterpriseObject aObject : (NSArray<EOEnterpriseObject>)array) {
			qualArray.addObject(ERXQ.equals(attribute,aObject) );
		}

		EOOrQualifier orQual = new EOOrQualifier(qualArray);
		qualifierArray.addObject(orQual);
	}




	/**
	 * appendToResponse resets this generator on every render, so the row striping starts from the
	 * same color each time the list is drawn.
	 */
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();



	public String selectedTabName;
	public int selectedTabIndex;


}
