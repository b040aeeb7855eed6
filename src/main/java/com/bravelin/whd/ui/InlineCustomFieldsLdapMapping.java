/*
 * Lets an LDAP connection's custom field mapping be viewed and edited. For each custom field
 * definition it reads and writes a string in the connection's customFieldAttributesDict, keyed by
 * the definition id converted to a string. The detected attribute labels and values are required
 * bindings. gotAttributesForCustomSchema combines the detected values with the connection's
 * schema-detection flag to report whether any attributes were found. Bindings are read lazily into
 * fields, and appendToResponse clears the connection and detected-attribute caches before each
 * render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.LdapConnection;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class InlineCustomFieldsLdapMapping extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsLdapMapping.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _LDAP_CONNECTION_KEY = "ldapConnection";
    private static final String _DETECTED_ATTRIBUTE_LABELS_KEY = "detectedAttributeLabels";
    private static final String _DETECTED_ATTRIBUTE_VALUES_KEY = "detectedAttributeValues";
    private static final String _LABEL_WIDTH_KEY = "labelWidth";

    public InlineCustomFieldsLdapMapping(WOContext context) {
        super(context);
    }

    /**
     * Bindings are read manually through valueForBinding, and nothing is synchronized back to the
     * parent automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    // *****************
    // Life Cycle
    // *****************

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The dialog message and label width are not cleared here, so once fetched they are kept
        // for the life of this component instance.
        _ldapConnection = null;
        _detectedAttributeLabels = null;
        _detectedAttributeValues = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    DialogMessage _dialogMessageObjectCache = null;

    // bindings
    private LdapConnection _ldapConnection;
    private NSArray _detectedAttributeLabels;
    private NSArray _detectedAttributeValues;
    private String _labelWidth;

    public CustomFieldDefinition aCustomFieldDefinition;    // repetition item

    // *****************
    // Bindings (Accessors)
    // *****************

    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            // Falls back to a new DialogMessage when the binding is unbound or null, so callers
            // always get an object. The fallback is cached and reused on later calls.
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage();
        }
        return _dialogMessageObjectCache;
    }

    public LdapConnection ldapConnection() {
        if (_ldapConnection == null) {
            _ldapConnection = (LdapConnection) valueForBinding(_LDAP_CONNECTION_KEY);
        }
        return _ldapConnection;
    }

    public NSArray detectedAttributeLabels() {
        if (_detectedAttributeLabels == null) {
            // hasBinding separates an unbound key from a key bound to null. An unbound key throws;
            // a null binding returns null, is not cached and is read again on the next call.
            if (hasBinding(_DETECTED_ATTRIBUTE_LABELS_KEY))
                _detectedAttributeLabels = (NSArray) valueForBinding(_DETECTED_ATTRIBUTE_LABELS_KEY);
            else
                throw new RuntimeException("INTERNAL ERROR: '" + _DETECTED_ATTRIBUTE_LABELS_KEY + "' of '" + this.getClass().getName() + "' must be bound.");
        }
        return _detectedAttributeLabels;
    }

    public NSArray detectedAttributeValues() {
        if (_detectedAttributeValues == null) {
            if (hasBinding(_DETECTED_ATTRIBUTE_VALUES_KEY))
                _detectedAttributeValues = (NSArray) valueForBinding(_DETECTED_ATTRIBUTE_VALUES_KEY);
            else
                throw new RuntimeException("INTERNAL ERROR: '" + _DETECTED_ATTRIBUTE_VALUES_KEY + "' of '" + this.getClass().getName() + "' must be bound.");
        }
        return _detectedAttributeValues;
    }

    public String labelWidth() {
        if (_labelWidth == null) {
            Object binding = valueForBinding(_LABEL_WIDTH_KEY);
            if (binding != null)
                _labelWidth = binding.toString();
        }
        return _labelWidth;
    }

    // *****************
    // Access to current customField definition object (repetition item.)
    // *****************

    public String customFieldValue() {
        // Keys are the string form of the definition id, and a definition with no mapping gives
        // null. If ldapConnection is unbound, this throws a NullPointerException.
        return (String) ldapConnection().customFieldAttributesDict().objectForKey(aCustomFieldDefinition.id().toString());
    }

    public void setCustomFieldValue(String value) {
        // A null value removes the mapping rather than storing null, so clearing the field deletes
        // that definition's entry.
        if (value == null)
            ldapConnection().customFieldAttributesDict().removeObjectForKey(aCustomFieldDefinition.id().toString());
        else
            ldapConnection().customFieldAttributesDict().setObjectForKey(value, aCustomFieldDefinition.id().toString());
    }

    // *****************
    // Convenience, other
    // *****************

    public boolean gotAttributesForCustomSchema() {
        // THINK ABOUT: if possible, give some sort of cue that attributes were detected but not mapped.
        if (ldapConnection().detectSchemaBoolean() && detectedAttributeValues() != null) {
            // Reached only when schema detection is on and values are bound. For example,
            // detection on with an empty values array still returns false.
            if (detectedAttributeValues().count() > 0)
                return true;
            else
                return false;
        }
        return false;
    }

    // *****************
    // HTML Attributes
    // *****************

    public String labelOtherTagString() {
        // The label class is fixed to "label" and only the width comes from a binding, so an empty
        // width leaves a leading space before class.
        return labelWidthString() + " class=\"label\"";
    }

    public String labelWidthString() {
        String str = "";
        if (!MDSUtils.isEmptyOrNullString(labelWidth()))
            str = "width=\"" + labelWidth() + "\"";
        return str;
    }

}
