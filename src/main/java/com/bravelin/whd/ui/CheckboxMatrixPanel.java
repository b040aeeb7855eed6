/*
 * Renders a checkbox matrix over a bound master list and keeps the bound selections in step as
 * items are checked, removed, saved or reverted. synchronizesVariablesWithBindings returns false,
 * so every value is read from its binding on each access. Only the editing context and the dialog
 * message object are cached for the component's life, and the list is cached until the next
 * appendToResponse. On the first render, the isFirstView binding is set to false and the cached
 * editing context is dropped, so ec() looks it up again. Saves go either to the editing context
 * alone or straight to the database, depending on a static switch, and the outcome is reported
 * through dialogMessageObject().
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class CheckboxMatrixPanel extends WOComponent {

	// ========================================================================
	// ========================== CLASS CONSTANTS =============================
	// ========================================================================
	
	// Logging and Debugging

	protected static Logger _logger = LoggerUtils.getLogger(CheckboxMatrixPanel.class);
	// If set to true, edits will be saved only to current editing context.
	// Otherwise, changes will be committed directly to the database
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
	
	// Set to true to use an editing context nested in the bound one
	private static boolean _USE_NESTED_EC                   = false;
	
	// Bindings keys
	
	// The editing context to use
	private static final String _EC_KEY               = "ec";
	// Reference to the common DialogMessage instance, which handles
	// error and information messages
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	// Set to false after the panel's first view
	private static final String _IS_FIRST_VIEW_KEY         = "isFirstView";
	// Individual item in matrix
	private static final String _ITEM_KEY                  = "item";
	// Individual item in matrix, as a unique string.
	private static final String _DISPLAY_STRING_KEY        = "displayString";
	// The master list of items.
	private static final String _LIST_KEY                  = "list";	
	// The currently selected items, which changes dynamically
	// as the user checks or unchecks items.
	private static final String _SELECTIONS_KEY            = "selections";
	// Performs common display group item handling tasks
	private static final String _DISPLAY_GROUP_ITEM_HANDLER_KEY
	                                                       = "displayGroupItemHandler";
	// ========================================================================
	// ========================= INSTANCE VARIABLES ===========================
	// ========================================================================

	// CUSTOM BINDINGS
	// Objects corresponding to bindings are available as methods
	// with the name of the key used to set the binding.
	
	// ========================================================================
	// ========================== METHODS =====================================
	// ========================================================================
	
	public CheckboxMatrixPanel(WOContext context) {
		super(context);
	}
	
	/**
	 * Returning false stops WebObjects from pushing and pulling instance variables on its own;
	 * every binding is read and written explicitly through the accessors below.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Any binding value other than Boolean.FALSE, including an unbound null, counts as a first
		// view, so an unbound panel runs _onFirstView on every render. The binding is written back
		// only when it can be set.
		if(_isFirstView()) {
			if(canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
				setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
			}
			_onFirstView();
		}
		// Resetting the generator restarts row shading from the first row on each render. Clearing
		// _list makes list() read the binding again, so changes to the bound list appear on the
		// next page.
		rowColorGenerator.reset();
		_list = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	private EOEditingContext _ec = null;
	
	/**
	 * Returns the EOEditingContext available using the <code>ec</code> binding if
	 * the binding is set. If not, the session-default editing context is returned.
	 * @return the editing context
	 */
	public EOEditingContext ec() {
		// The lookup runs only while nothing is cached: a bound ec wins, then the session default.
		// When _USE_NESTED_EC is set, the chosen context is replaced by the one
		// MDSEditingContext.newEditingContext builds from it, and that one is what saves and
		// reverts act on.
		if(_ec == null) {
			_ec = (EOEditingContext)valueForBinding(_EC_KEY);
			if(_ec == null) {
				_logger.debug("ReportScheduleEditor: No 'ec' binding provided; using session-default editing context.");
				_ec = session().defaultEditingContext();
			}
			if(_USE_NESTED_EC) {
				_ec = MDSEditingContext.newEditingContext(_ec);
			}
		}
		return _ec;
	}
	
	DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject() {
		// Falls back to a private DialogMessage when none is bound, so the actions always have
		// somewhere to record messages, even though the parent will not see that private instance.
		if(_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if(_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return _dialogMessageObjectCache;
	}
	
	public Object item() {
		return valueForBinding(_ITEM_KEY);
	}
	public void setItem(Object value) {
		setValueForBinding(value, _ITEM_KEY);
	}
	
	/**
	 * Never returns null: an unbound or null value becomes the empty string, and anything else
	 * becomes its toString(). The delete confirmation texts rely on this.
	 */
	public Object displayString() {
		Object value = valueForBinding(_DISPLAY_STRING_KEY);
		if(value == null) {
			value = "";
		}
		else {
			value = value.toString();
		}
		return value;
	}
	
	private NSArray _list = null;
	
	/**
	 * This is the full list of possible selections from which users can choose.
	 * It should not be modified while it is being iterated over in the matrix.
	 * The list is cached until the next response is generated.
	 * @return the list of valid selections
	 */
	public NSArray list() {
		if(_list == null) {
			_list = (NSArray)valueForBinding(_LIST_KEY);
		}
		return _list;
	}
	
	public NSMutableArray selections() {
		return (NSMutableArray)valueForBinding(_SELECTIONS_KEY);
	}
	
	/**
	 * Merges rather than replaces, and works on a clone, so the bound array itself is left
	 * unchanged. For example, selections A,B and incoming B,C give A,B,B,C, because
	 * addObjectsFromArray keeps duplicates. The existing selections binding must not be null.
	 */
	public void setSelections(NSMutableArray value) {
		// This sets new values for the selections binding, but ADDS, rather than
		// REPLACES the selections, so that all those already selected
		// will not be lost as values are selected in the matrix.
		NSMutableArray totalSelections 
			= ((NSArray)selections()).mutableClone();
		totalSelections.addObjectsFromArray(value);
		setValueForBinding(totalSelections, _SELECTIONS_KEY);
	}
	
	public DisplayGroupItemHandler displayGroupItemHandler() {
		return (DisplayGroupItemHandler)valueForBinding(_DISPLAY_GROUP_ITEM_HANDLER_KEY);
	}
	
	// Generates the alternating background colors for the list rows.
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	
	/**
	 * Returns the items of list() that are not in selections(), recomputed by
	 * MDSUtils.eoArrayByRemovingEoArray on every call.
	 */
	public NSArray unselectedList() {
		return MDSUtils.eoArrayByRemovingEoArray(list(), selections());
	}
	
	/**
	 * On success the editor closes and a confirmation is shown. On failure the editing context is
	 * reverted, which discards all its unsaved edits, and the error text is shown instead. A
	 * failing revert is only logged, so the action still reports the save error. Returning null
	 * keeps the current page.
	 */
	public WOComponent saveAction() {
		String msg = "";
		try {
			if(_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				ec().saveChanges();			
			}	
			else {
				MDSDatabaseUtils.saveChangesToDatabase(ec());
			}
			showEditor = false;
			msg = "Changes have been saved.";
			dialogMessageObject().displayInfoMessage(msg);
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: "
				+ MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("ReportScheduleEditor: " + msg, e);
			dialogMessageObject().displayErrorMessage(msg);
			try {
				ec().revert();
			} catch (Exception e2) {				
				_logger.error("ReportScheduleEditor: An error occurred while "
						+ "attempting to revert editing context after save failure: "
						+ MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		return null;
	}
	
	/**
	 * Controls whether the add editor is shown; addAction sets it, and a successful save or
	 * cancelAction clears it.
	 */
	public boolean showEditor;
	public WOComponent addAction() {
		showEditor = true;
		return null;
	}
	/**
	 * The display string goes through MDSUtils.escapeJavaScriptText because it is placed inside a
	 * single-quoted JavaScript string literal in the confirm call.
	 */
	public String onClickBeforeDeleteMessage() {
		return "confirm('Really remove \"" + MDSUtils.escapeJavaScriptText(displayString().toString()) + "\" from the list?')";
	}
	public String deleteConfirmationMessage() {
		return "Really remove \"" + MDSUtils.escapeJavaScriptText(displayString().toString()) + "\" from the list?";
	}
	/**
	 * Removes the current item from a copy of the selections, rebinds the copy and saves at once.
	 * Unlike saveAction, a failed save here does not revert; the edits stay in the editing context
	 * and an error message is shown.
	 */
	public WOComponent deleteAction() {
		NSMutableArray selections = new NSMutableArray();
		selections.addObjectsFromArray((NSArray)selections());
		selections.removeObject(item());
		setValueForBinding(selections, _SELECTIONS_KEY);
		try {
			if(_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				ec().saveChanges();			
			}	
			else {
				MDSDatabaseUtils.saveChangesToDatabase(ec());
			}
			return null;
		} catch (Exception ex) {
			_logger.error("Error while deleting problem type: " + ex);
			dialogMessageObject().displayErrorMessage("Error: " + ex);
		}
		return null;
	}
	
	/**
	 * Reverting discards every unsaved change in the context returned by ec(), which may be the
	 * bound or session context shared with the page, not only this panel's edits.
	 */
	public WOComponent cancelAction() {
		showEditor = false;
		ec().revert();
		return null;
	}
	
	private boolean _isFirstView() {
		return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
	}
	
	private void _onFirstView() {
		_ec = null; // look the editing context up again on next use
	}
}
