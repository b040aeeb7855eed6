/*
 * Lets a tech choose which custom field definitions are attached to a bound column set, with one
 * checkbox wrapper per definition. customFieldSelections builds the wrappers from the definitions
 * for the tech's preference and the bound entity type, filtered for that tech. It marks those
 * already in the column set. On submit, takeValuesFromRequest lets the framework push checkbox
 * states into the wrappers and then rebuilds the column set's selectedCustomFieldDefs from them.
 * Edits stay in the editing context until saveAction commits them or cancelAction reverts them,
 * and the outcome is reported through a DialogMessage.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class InlineCustomFieldSelectionEditor extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldSelectionEditor.class);

    // When 'true', saveAction() commits changes in this editing context only
    //  and leaves the parent object stores untouched; when 'false', the
    //  changes are also saved up through every parent editing context.
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final int _NUM_COLUMNS = 1;

    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _TECH_KEY = "tech";
    private static final String _ENTITY_TYPE_KEY = "entityType";
    private static final String _LABEL_WIDTH_KEY = "labelWidth";
    private static final String _COLUMN_SET_KEY = "columnSet";

    public InlineCustomFieldSelectionEditor(WOContext aContext) {
        super(aContext);
    }

    /////////////////////////////////// General Cached-Variable Management ///////////////////////////////////
    public boolean synchronizesVariablesWithBindings() {
       return false;
    }
    
    /**
     * Clears the per-render caches so each render rereads its bindings and rebuilds the selection
     * list from the current column set. It also resets the row counter to zero for the grid
     * helpers. The dialog message and label width caches are not cleared and last for the
     * component's lifetime.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Reset the cached values whenever the component gets rendered.
        _ecCache = null;
        _customFieldSelections = null;
        _tech = null;
        _entityType = null;
        _selectionCount = 0;
        _columnSet = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        // Must run first, because this is what stores the submitted checkbox states in the
        // wrappers' selected flags before they are read below.
        super.takeValuesFromRequest(aRequest, aContext);
        // ==================================================================
        // let's clear the 'Column Set' (we will repopulate with the user's
        //    new selections)
        // ==================================================================
        Enumeration techDefsEnum = columnSet().selectedCustomFieldDefs().objectEnumerator();
        while (techDefsEnum.hasMoreElements()) {
            CustomFieldDefinition customFieldDef = (CustomFieldDefinition)techDefsEnum.nextElement();
            columnSet().removeObjectFromBothSidesOfRelationshipWithKey(customFieldDef, "selectedCustomFieldDefs");
        }
        // ==================================================================
        // Now, let's update our Column Set with selections
        // ==================================================================
        Enumeration objEnum = customFieldSelections().objectEnumerator();
        while (objEnum.hasMoreElements()) {
            CustomFieldSelection aCustomFieldSelection = (CustomFieldSelection)objEnum.nextElement();
            if (aCustomFieldSelection.selected) {
                // Each definition is first brought into this component's editing context, since
                // both ends of an EOF relationship must live in the same editing context.
                columnSet().addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(ec(), aCustomFieldSelection.fieldDef), "selectedCustomFieldDefs");
            }
        }
    }


    /////////////////////////////////// BEGIN: Dynamic Element Mutators ///////////////////////////////////
    private EOEditingContext _ecCache = null;
    /**
     * Cached until the next render. Without an ec binding, every edit and save goes through the
     * session's default editing context.
     */
    public EOEditingContext ec() {
    	if (_ecCache == null) {
    		_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
    		// let's use a fall-back if 'ec' binding has not been provided.
    		if (_ecCache == null) {
    			_logger.debug("InlineCustomFieldSelectionEditor: No 'ec' binding provided; using session-default editing context.");		
    			_ecCache = session().defaultEditingContext();
    		}
    	}
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;
    /**
     * When the binding is absent, a new DialogMessage is created, so the save and error paths
     * never call it on null.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }

    private Tech _tech;
    /**
     * The bound tech is localized into ec(), so its preference and the user filtering work in the
     * same editing context as the column set.
     */
    public Tech tech() {
        if (_tech == null) {
            _tech = (Tech)valueForBinding(_TECH_KEY);
            _tech = MDSUtils.localInstanceOfObject(ec(), _tech);
        }
        return _tech;
    }

    private Number _entityType;
    /**
     * A null binding is not cached and is reread on each call, the same as in columnSet().
     */
    public Number entityType() {
        if (_entityType == null) {
            _entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
        }
        return _entityType;
    }
    
    private String _labelWidth;
    public String labelWidth() {
        if (_labelWidth == null) {
            Object binding = valueForBinding(_LABEL_WIDTH_KEY);
            if (binding != null) {
                _labelWidth = binding.toString();
            }
        }
        return _labelWidth;
    }
    
    private ColumnSet _columnSet;
    public ColumnSet columnSet()  {
        if (_columnSet == null) {
            _columnSet = (ColumnSet)valueForBinding(_COLUMN_SET_KEY);
        }
        return _columnSet;
    }
        
    /////////////////////////////////// END: Dynamic Element Mutators ///////////////////////////////////

    public static class CustomFieldSelection {
        public boolean selected;
        public CustomFieldDefinition fieldDef;
    }

    private NSArray _customFieldSelections = null;
    /**
     * Built once per render. For example, with definitions A, B and C visible to the tech and only
     * B in the column set, the list holds three wrappers flagged false, true and false, in the
     * order the filter returns them.
     */
    public NSArray customFieldSelections() {
        if (_customFieldSelections == null) {
            NSMutableArray selections = new NSMutableArray();
           
            NSArray customFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(tech().preference(), entityType());
            customFieldDefs = CustomFieldUtils.customFieldDefsFilteredForUser(customFieldDefs, tech());

            NSArray selectedCustomFieldDefs = columnSet().selectedCustomFieldDefs();
            Enumeration objEnum = customFieldDefs.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                CustomFieldSelection sel = new CustomFieldSelection();
                sel.fieldDef = (CustomFieldDefinition)objEnum.nextElement();
                sel.selected = MDSUtils.eoArrayContainsEo(selectedCustomFieldDefs, sel.fieldDef);
                selections.addObject(sel);
            }
            _customFieldSelections = selections;
        }
        return _customFieldSelections;
    }

    /**
     * Counts the items seen by isSelectionStartingRow during the current render; appendToResponse
     * sets it back to zero.
     */
    private int _selectionCount = 0;
    
    /**
     * Increments the counter after testing it, so it must be called exactly once per item and
     * before isSelectionEndingRow. With _NUM_COLUMNS at 1 every item starts a row. With 3 columns,
     * items at counts 0, 3 and 6 would start rows, and after the third item the counter is 3, so
     * isSelectionEndingRow returns true.
     */
    public boolean isSelectionStartingRow() {
        if ((_selectionCount++ % _NUM_COLUMNS) == 0) return true;
        return false;
    }
        
    public boolean isSelectionEndingRow() {
        if ((_selectionCount % _NUM_COLUMNS) == 0) return true;
        return false;
    }
    
    /**
     * The counter modulo the column count, which stays 0 while _NUM_COLUMNS is 1.
     */
    public int numEmptyCells() {
        return (_selectionCount % _NUM_COLUMNS);
    }


    public CustomFieldSelection aCustomFieldSelection;

    public String labelOtherTagString() {
        return labelWidthString() + " class=\"columnLabel\"";
    }
    
    /**
     * For example, a labelWidth of "120" gives width="120". An unbound or empty width gives an
     * empty string, which leaves labelOtherTagString starting with a space.
     */
    public String labelWidthString() {
        String str = "";
        if (!MDSUtils.isEmptyOrNullString(labelWidth())) {
            str = "width=\"" + labelWidth() + "\"";
        }
        return str;
    }
    

    

    /////////////////////////////////// BEGIN: Action Methods ///////////////////////////////////
    public WOComponent saveAction() {
        String msg = "";
        try {
            
            // With _SAVE_CHANGES_TO_CURRENT_EC_ONLY true, only this commit runs. In a nested
            // editing context it pushes the changes to the parent rather than to the database.
            ec().saveChanges();
            
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                // Walks upward while the parent store is itself an editing context, saving each
                // one. The loop stops at the first store that is not, such as the root
                // coordinator.
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }

            msg = "Changes have been saved.";
            dialogMessageObject().displayInfoMessage(msg);
        }
        catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("InlineCustomFieldSelectionEditor: " + msg , e);
            dialogMessageObject().displayErrorMessage(msg);
            try {
                ec().revert();
            }
            catch (Exception e2) {
            	_logger.error("InlineCustomFieldSelectionEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }

        return null;
    }

    public WOComponent cancelAction() {
        // Discards every unsaved change in ec(), including the column set edits that
        // takeValuesFromRequest made.
        ec().revert();
        return null;
    }
    /////////////////////////////////// END: Action Methods ///////////////////////////////////
    
}
