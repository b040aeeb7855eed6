/*
 * Renders input for one custom field value, choosing a text field, popup, checkboxes or radio
 * buttons from the bound definition and type. Bindings are pulled by hand at the start of each
 * render, with defaults for missing flags, and every cache is cleared there so each response
 * reflects the current bindings. The value travels as a single string through the selectedValue
 * binding; checkbox choices are split from it and joined back into it with semicolons.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class CustomFieldSelection extends WOComponent {
    protected static Logger _logger =
        LoggerUtils.getLogger(CustomFieldSelection.class);

    /**
     * Copied from bindings in appendToResponse. If a binding is null, editMode defaults to true
     * and isSearchField and isForBulkAction default to false.
     */
    public Boolean editMode = null;
    public Boolean isForBulkAction = null;
    public Boolean isSearchField = null;
    public Number type = null;
    public String aSelection;
    public String buttonGroupName;

    public CustomFieldSelection(WOContext context) {
        super(context);
    }

    /* (non-Javadoc)
     * @see com.webobjects.appserver.WOComponent#synchronizesVariablesWithBindings()
     */
    public boolean synchronizesVariablesWithBindings() {
        // Returning false means bindings are read only through the explicit valueForBinding calls
        // in appendToResponse and the accessors.
        return false;
    }

    /* (non-Javadoc)
     * @see com.webobjects.appserver.WOElement#takeValuesFromRequest(com.webobjects.appserver.WORequest, com.webobjects.appserver.WOContext)
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	editMode = (Boolean)valueForBinding("editMode");
    	if (editMode == null) {
            editMode = new Boolean(true);
    	}
    	isSearchField = (Boolean)valueForBinding("isSearchField");
    	if (isSearchField == null) {
            isSearchField = new Boolean(false);
    	}
    	isForBulkAction = (Boolean)valueForBinding("isForBulkAction");
    	if (isForBulkAction == null) {
            isForBulkAction = new Boolean(false);
    	}
    	type = (Number)valueForBinding("type");
    	buttonGroupName = (String)valueForBinding("uniqueNameForRadioButtonMatrix");
        // Caches are cleared on every render so a reused component instance never shows the
        // previous field's definition, options or value.
        _checkboxSelections = null;
        _selectedValue = null;
        _customFieldDefinition = null;
        _selectionsArray = null;
        super.appendToResponse(aResponse, aContext);
    }

    private String _selectedValue = null;
    /**
     * Cached per render. setSelectedValue writes only to the binding, so this cache keeps the old
     * value until appendToResponse clears it.
     */
    public String selectedValue() {
        if (_selectedValue == null)
            _selectedValue = (String)valueForBinding("selectedValue");
    	return _selectedValue;
    }
    public void setSelectedValue(String value) {
        setValueForBinding(value, "selectedValue");
    }
    
    public boolean isTextField() {
        return AnswerTypeSelector.TEXT.equals(customFieldDefinition().displayStyle());
    }
    
    /**
     * True only for the text style with a textFieldHeight of exactly 1; a height of 3, for
     * example, returns false.
     */
    public boolean isSingleRowTextField() {
        if (isTextField()) {
            if (customFieldDefinition().textFieldHeight().intValue() == 1)
                return true;
        }
        return false;
    }

    private NSMutableArray _selectionsArray;
    /**
     * Starts empty, so a missing definition or option list yields an empty array rather than null.
     * For search fields, blank options are removed, and walking from the end keeps the remaining
     * indexes valid as items go. For example, options "", "Red", "Blue" become "Red", "Blue".
     */
    public NSMutableArray selectionsArray() {
        if (_selectionsArray == null) {
            _selectionsArray = new NSMutableArray();
            CustomFieldDefinition def = customFieldDefinition();
            if ((def != null) && (def.optionsArray() != null)) {
                _selectionsArray = def.optionsArray().mutableClone();
                /* When the user is adding a search field, they should only be
                 * allowed to select options they really want to return results
                 * for. This does not include the blank first option which users
                 * generally still expect to see in the results. So here we get
                 * rid of options that are blank.
                 */
                if (isSearchField) {
                	for (int i=_selectionsArray.count()-1; i>=0; i--) {
                		if (MDSUtils.isEmptyOrNullString((String)_selectionsArray.objectAtIndex(i))) {
                			_selectionsArray.removeObjectAtIndex(i);
                		}
                	}
                }
            }
            _logger.debug(
            		"CustomFieldSelection.selectionsArray(): " +
            		_selectionsArray);
        }
        return _selectionsArray;
    }

    private CustomFieldDefinition _customFieldDefinition = null;
    public CustomFieldDefinition customFieldDefinition() {
        if (_customFieldDefinition == null) {
            _customFieldDefinition =
                (CustomFieldDefinition)valueForBinding("customFieldDefinition");
        }
        return _customFieldDefinition;
    }

    public boolean isPopupMenu() {
        // These type checks compare the bound type, while isTextField looks at the definition's
        // displayStyle.
        return AnswerTypeSelector.POPUP.equals(type);
    }

    public boolean isCheckBoxType() {
        return AnswerTypeSelector.CHECKBOX.equals(type);
    }

    public boolean isRadioBtnType() {
        return AnswerTypeSelector.RADIO_BUTTON.equals(type);
    }

    private NSArray _checkboxSelections = null;
    /**
     * Parsed lazily from selectedValue. It stays null while selectedValue is null, so parsing is
     * tried again on each call until a value exists.
     */
    public NSArray checkboxSelections() {
    	String selectedValue = selectedValue();
        if (_checkboxSelections == null && selectedValue != null) {
           	_checkboxSelections =
           		MDSUtils.parseValuesFromSemicolonDelimitedString(selectedValue, true);
        }
        return _checkboxSelections;
    }
    /**
     * An empty or null array sets the binding to null. Otherwise the choices are joined with "; ",
     * so Red and Blue become "Red; Blue".
     */
    public void setCheckboxSelections(NSArray newCheckboxSelections) {
        if (MDSUtils.isEmptyOrNullArray(newCheckboxSelections)) {
            setSelectedValue(null);
        } else {
            setSelectedValue(newCheckboxSelections.componentsJoinedByString("; "));
        }
    }
}
