/*
 * Shows and edits a set of custom field values that live in a bound NSMutableDictionary keyed by
 * definition id, laid out as label and data table cells. customFieldDefinitions builds the list of
 * definitions to iterate: it keeps those the bound current user may see, then narrows them by
 * problem type or asset type. During iteration aCustomFieldDefinition holds the current item, and
 * the per-field methods read and write its value and decide its visibility, editability and
 * required styling. Bindings are read on demand and cached in fields, and appendToResponse clears
 * those caches so each render starts from current binding values.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class InlineCustomFieldsDictEditor extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsDictEditor.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _LABEL_TD_CLASS_KEY = "labelTdClass";
    private static final String _LABEL_REQUIRED_TD_CLASS_KEY = "labelRequiredTdClass";
    private static final String _DATA_TD_CLASS_KEY = "dataTdClass";
    private static final String _CURRENT_USER_KEY = "currentUser";
    private static final String _ENTITY_TYPE_KEY = "entityType";
    private static final String _CUSTOM_FIELDS_DICT_KEY = "customFieldsDict";
    private static final String _LABEL_WIDTH_KEY = "labelWidth";
    private static final String _PROBLEM_TYPE_FOR_FILTERING_KEY = "problemTypeForFiltering";
    private static final String _ASSET_TYPE_FOR_FILTERING_KEY = "assetTypeForFiltering";

    public InlineCustomFieldsDictEditor(WOContext context) {
        super(context);
    }

    /**
     * Returning false turns off automatic binding sync. Values arrive only through the
     * valueForBinding calls below, and nothing is pushed back to the parent's bindings; edits are
     * written into the dictionary that customFieldsDict returns.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    // *****************
    // Life Cycle
    // *****************

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The cached bindings and the definition list are cleared before rendering so that this
        // render reads fresh values. Anything cached while the request is handled stays until the
        // next render.
        _editMode = null;
        _labelWidth = null;
        _currentUser = null;
        _entityType = null;
        _customFieldsDict = null;
        _customFieldDefinitions = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    private Boolean _editMode = null;
    private String _labelWidth;

    // bindings
    private HelpdeskUser _currentUser;
    private Number _entityType;
    private NSMutableDictionary _customFieldsDict;
    
    /**
     * Set to each definition while iterating. Every aCustomField... method dereferences it, so
     * those methods only work while it holds an item.
     */
    public CustomFieldDefinition aCustomFieldDefinition;    // repetition item

    // computed (cached)
    private NSArray _customFieldDefinitions;

    // *****************
    // Bindings (Accessors)
    // *****************

    public Boolean editMode() {
        // A missing binding becomes Boolean.FALSE, so editMode never returns null.
        if (_editMode == null) {
            _editMode = (Boolean) valueForBinding(_EDIT_MODE_KEY);
            if (_editMode == null)
                _editMode = Boolean.FALSE;
        }
        return _editMode;
    }

    public String labelTdClass() {
        // Not cached: the binding is read on every call and falls back to "label" when it is
        // unbound or null.
        String value = (String) valueForBinding(_LABEL_TD_CLASS_KEY);
        if (value == null)
            value = "label";
        return value;
    }
    
    public String labelRequiredTdClass() {
        String value = (String) valueForBinding(_LABEL_REQUIRED_TD_CLASS_KEY);
        // Falls back through labelTdClass, so when neither binding is set, required and ordinary
        // labels both get "label".
        if (value == null)
            value = labelTdClass();
        return value;
    }

    public String dataTdClass() {
        String value = (String) valueForBinding(_DATA_TD_CLASS_KEY);
        if (value == null)
            value = "data";
        return value;
    }

    public String labelWidth() {
        if (_labelWidth == null) {
            Object binding = valueForBinding(_LABEL_WIDTH_KEY);
            // Stays null when unbound, and labelWidthString then emits no width attribute. A
            // non-string binding such as the number 120 is stored as "120".
            if (binding != null)
                _labelWidth = binding.toString();
        }
        return _labelWidth;
    }

    public HelpdeskUser currentUser() {
        if (_currentUser == null) {
            _currentUser = (HelpdeskUser) valueForBinding(_CURRENT_USER_KEY);
            // Definitions are filtered by this user and every per-field permission check uses it.
            // A missing binding therefore throws a RuntimeException at the first access.
            if (_currentUser == null)
                throw new RuntimeException("INTERNAL ERROR: '" + _CURRENT_USER_KEY + "' is a required binding for InlineCustomFieldsEditor.");
        }
        return _currentUser;
    }

    public Number entityType() {
        if (_entityType == null)
            _entityType = (Number) valueForBinding(_ENTITY_TYPE_KEY);
        return _entityType;
    }

    public NSMutableDictionary customFieldsDict() {
        if (_customFieldsDict == null)
            _customFieldsDict = (NSMutableDictionary) valueForBinding(_CUSTOM_FIELDS_DICT_KEY);
        return _customFieldsDict;
    }

    public NSArray customFieldDefinitions() {
        if (_customFieldDefinitions == null) {
            // Starts from the definitions for the user's subscriber preference and the bound
            // entity type, then drops those the user may not see. The result is cached until the
            // next appendToResponse.
            _customFieldDefinitions = CustomFieldUtils.customFieldDefsFilteredForUser(
                    CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(currentUser().subscriber().preference(), entityType()),
                    currentUser());
            // support for filtering by problem type or asset type
            if (CustomField.TICKET_TYPE.equals(entityType())) {
                // Only tickets are narrowed by problem type and only assets by asset type. An
                // unbound filter, or any other entity type including null, leaves the
                // user-filtered list unchanged.
                ProblemType problemType = (ProblemType) valueForBinding(_PROBLEM_TYPE_FOR_FILTERING_KEY);
                if (problemType != null)
                    _customFieldDefinitions = CustomFieldUtils.filteredCustomFieldDefsForProblemType(_customFieldDefinitions, problemType);
            } else if (CustomField.ASSET_TYPE.equals(entityType())) {
                AssetType assetType = (AssetType) valueForBinding(_ASSET_TYPE_FOR_FILTERING_KEY);
                if (assetType != null)
                    _customFieldDefinitions = CustomFieldUtils.filteredCustomFieldDefsForAssetType(_customFieldDefinitions, assetType);
            }
        }
        return _customFieldDefinitions;  
    }
    
    // *****************
    // HTML Attributes
    // *****************

    public String labelOtherTagString() {
        // Joins the two attribute strings with a space, for example width="120" class="label".
        // When either part is empty, the result carries a leading or trailing space.
        return labelWidthString() + " " + labelClassString();
    }

    public String labelWidthString() {
        String str = "";
        if (!MDSUtils.isEmptyOrNullString(labelWidth()))
            str = "width=\"" + labelWidth() + "\"";
        return str;
    }

    public String labelClassString() {
        String str = "";
        // Required fields use the required label class. A class bound to an empty string yields no
        // class attribute at all rather than class="".
        String tdClass = (aCustomFieldIsRequired()) ? labelRequiredTdClass() : labelTdClass();
        if (!"".equals(tdClass))
            str = "class=\"" + tdClass + "\"";
        return str;
    }

    public String dataClassString() {
        String str = "";
        String tdClass = dataTdClass();
        if (!"".equals(tdClass))
            str = "class=\"" + tdClass + "\"";
        return str;
    }

    // *****************
    // Access to current CustomField.
    // *****************

    public Object aCustomFieldValue() {
        // Looks up the value by the definition's id object; a field with nothing stored returns
        // null.
        return customFieldsDict().objectForKey(aCustomFieldDefinition.id());
    }
    
    public void setACustomFieldValue(Object value) {
        // A null value removes the key instead of being stored, because NSMutableDictionary cannot
        // hold null. Clearing a field therefore leaves no entry for that id.
        if (value == null)
            customFieldsDict().removeObjectForKey(aCustomFieldDefinition.id());
        else
            customFieldsDict().setObjectForKey(value, aCustomFieldDefinition.id());
    }
    
    public boolean aCustomFieldIsViewable() {
        return aCustomFieldDefinition.isVisibleForUser(currentUser());
    }

    public boolean aCustomFieldIsEditable() {
        // Returns true only when edit mode is on and the definition lets this user edit the field.
        if (Boolean.TRUE.equals(editMode()) && aCustomFieldDefinition.isEditableForUser(currentUser()))
            return true;
        else
            return false;
    }

    public boolean aCustomFieldIsRequired() {
        return aCustomFieldDefinition.isRequiredForUser(currentUser());
    }

    public String requiredForClientIndicator() {
        String indicator = "";
         // Only client users get the asterisk; for others, required status shows only through
         // labelClassString.
         if (currentUser().isClientUser()) {
             if (aCustomFieldIsRequired())
                 indicator = "*";
         }
        return indicator;
    }

}
