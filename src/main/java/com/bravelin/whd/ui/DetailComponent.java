/*
 * Base of the editor and preference panels: the counterpart of ListComponent for one object. It
 * resolves the editing context from the ec binding or the session, reads the selected object's
 * display group from the detailItemDG binding, holds the edit/new flags, the message shown by
 * the MessageDisplayer protocol and a dialog message object (bound or its own), and gives the
 * session's user, subscriber, preference and lookup lists. cancel() reverts the edits and
 * returns the page of the parent's cancelAction, when bound.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class DetailComponent
	extends MDSDynamicBindingsComponent
	implements MessageDisplayer, DialogMessageObjectHolder
{
	protected static Logger _logger = LoggerUtils.getLogger(DetailComponent.class);

	protected static final String _EC_KEY = "ec";
	protected static final String _DETAIL_ITEM_DG_KEY = "detailItemDG";
	protected static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	protected static final String _CANCEL_ACTION_KEY = "cancelAction";

	/** Whether the panel's fields are editable. */
	public boolean editMode;
	/** Whether the object shown is a new one, not saved yet. */
	public boolean isNew;

	public String selectedTabName;
	public int selectedTabIndex;

	/** The logged-in tech (the session's own instance); currentTech() gives it in ec(). */
	public Tech currentTech = ((Session) session()).currentTech();

	/** The logged-in client (the session's own instance), or null for a tech. */
	public Client currentClient = ((Session) session()).currentClient();

	/** Fetch bindings, seeded with the session subscriber's id under "subscriberId". */
	public NSMutableDictionary bindings = new NSMutableDictionary();

	/** Display group of the list this panel may build with buildList. */
	public WODisplayGroup listDG = new WODisplayGroup();

	// MessageDisplayer state
	public String message;
	public boolean showMessage;
	public boolean showButton;
	public int messageType;

	public DetailComponent(WOContext aContext) {
		super(aContext);
		Subscriber subscriber = ((Session) session()).subscriber();
		if (subscriber != null) {
			bindings.setObjectForKey(subscriber.id(), "subscriberId");
		}
	}

	public NSMutableDictionary bindings() {
		return bindings;
	}

	public boolean editMode() {
		return editMode;
	}

	public void setEditMode(boolean value) {
		editMode = value;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean value) {
		isNew = value;
	}

	/** Set true by the template's default (form) action; setup runs and it is reset. */
	public boolean defaultAction;

	public boolean defaultAction() {
		return defaultAction;
	}

	public void setDefaultAction(boolean value) {
		defaultAction = value;
		if (defaultAction) {
			setDefaultAction(false);
		}
	}

	// messages

	public void displayMessage(String aMessage, int aMessageType, boolean aShowButton) {
		showMessage = true;
		message = aMessage;
		messageType = aMessageType;
		showButton = aShowButton;
	}

	public void clearMessage() {
		showMessage = false;
	}

	public String message() {
		return message;
	}

	public boolean showMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean value) {
		showMessage = value;
	}

	private DialogMessage _dialogMessageObject = null;

	/** The bound dialog message object, else one of this panel's own. */
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObject == null) {
			_dialogMessageObject = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObject == null) {
				_dialogMessageObject = new DialogMessage();
			}
		}
		return _dialogMessageObject;
	}

	// editing context and selection

	private EOEditingContext _ec = null;

	/** The ec binding, else the session's default editing context. */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ec == null) {
				_ec = session().defaultEditingContext();
			}
		}
		return _ec;
	}

	public void setEc(EOEditingContext anEc) {
		_ec = anEc;
	}

	private WODisplayGroup _detailItemDG = null;

	/** The display group whose selected object this panel edits (detailItemDG binding). */
	public WODisplayGroup detailItemDG() {
		if (_detailItemDG == null) {
			_detailItemDG = (WODisplayGroup) valueForBinding(_DETAIL_ITEM_DG_KEY);
		}
		return _detailItemDG;
	}

	/**
	 * Drops the unsaved edits, leaves edit mode and returns the page of the parent's cancelAction
	 * (null, the same page, when none is bound).
	 */
	public WOComponent cancel() {
		ec().revert();
		setEditMode(false);
		setIsNew(false);
		String action = (String) valueForBinding(_CANCEL_ACTION_KEY);
		if (action != null && action.trim().length() > 0) {
			return (WOComponent) performParentAction(action);
		}
		return null;
	}

	/**
	 * Saves the edits of ec() and leaves edit mode; a failure is shown in the dialog message and
	 * the edits are kept for correction.
	 */
	public WOComponent save() {
		try {
			ec().saveChanges();
			setEditMode(false);
			setIsNew(false);
		} catch (RuntimeException e) {
			_logger.error("Could not save: " + e, e);
			dialogMessageObject().displayErrorMessage(e);
		}
		return null;
	}

	/**
	 * Fills listDG with the objects of the named fetch specification of the entity, bound with
	 * bindings(), showing batchSize objects a batch.
	 */
	public void buildList(String entityName, String fetchSpecName, int batchSize) {
		EOFetchSpecification fs = EOFetchSpecification.fetchSpecificationNamed(fetchSpecName, entityName)
				.fetchSpecificationWithQualifierBindings(bindings());
		NSArray objects = ec().objectsWithFetchSpecification(fs);
		listDG.setNumberOfObjectsPerBatch(batchSize);
		listDG.setObjectArray(objects);
	}

	// session values

	/** The logged-in tech, in ec(). */
	public Tech currentTech() {
		Tech tech = ((Session) session()).currentTech();
		return tech == null ? null : MDSUtils.localInstanceOfObject(ec(), tech);
	}

	public Preference aPreference() {
		return ((Session) session()).aPreference();
	}

	public Subscriber subscriber() {
		Subscriber subscriber = ((Session) session()).subscriber();
		return subscriber == null ? null : MDSUtils.localInstanceOfObject(ec(), subscriber);
	}

	public NSArray techArray() {
		return ((Session) session()).techArray();
	}

	public NSArray statusTypeArray() {
		return ((Session) session()).statusTypeArray();
	}

	/** Status types that are no approval status types. */
	public NSArray noApprovalStatusTypesArray() {
		NSMutableArray result = new NSMutableArray();
		for (Object o : statusTypeArray()) {
			if (!((StatusType) o).isApprovalType()) {
				result.addObject(o);
			}
		}
		return result;
	}

	public NSArray locationArray() {
		return ((Session) session()).locationArray();
	}

	public NSArray departmentArray() {
		return ((Session) session()).departmentArray();
	}

	public NSArray allProblemTypesArray() {
		return ((Session) session()).allProblemTypeArray();
	}
}
