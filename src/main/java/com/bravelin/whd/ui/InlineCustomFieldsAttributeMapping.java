/*
 * Edits custom field values held in a bound mutable dictionary keyed by each definition's id as a
 * string, with aCustomFieldDefinition marking the definition currently being read or written.
 * customFieldValue and setCustomFieldValue change that dictionary in place, so edits reach the
 * bound object with no save step. The attributeLabels and attributeValues bindings are required,
 * and their accessors throw when unbound. The dictionary, labels and values are reread after each
 * render, while the definitions, label width and dialog message stay cached for the instance's
 * life.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class InlineCustomFieldsAttributeMapping extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsAttributeMapping.class);

    // When 'true', changes are meant to be committed in the current editing
    //  context only, leaving the parent object stores untouched.
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _CUSTOM_FIELD_ATTRIBUTES_DICT_KEY = "customFieldAttributesDictionary";
    private static final String _CUSTOM_FIELD_DEFINITIONS_KEY = "customFieldDefinitions";
    private static final String _ATTRIBUTE_LABELS_KEY = "attributeLabels";
    private static final String _ATTRIBUTE_VALUES_KEY = "attributeValues";
    private static final String _LABEL_WIDTH_KEY = "labelWidth";

    public InlineCustomFieldsAttributeMapping(WOContext aContext) {
        super(aContext);
    }

    /////////////////////////////////// General Cached-Variable Management ///////////////////////////////////
    public boolean synchronizesVariablesWithBindings() {
       return false;
    }
    
    /**
     * Dropping these three caches lets a render pick up a dictionary or arrays that the parent has
     * replaced since the last render.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Reset the cached values whenever the component gets rendered.
        _customFieldAttributesDictionary = null;
        _attributeLabels = null;
        _attributeValues = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }


    /////////////////////////////////// BEGIN: Dynamic Element Mutators ///////////////////////////////////
   
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * When the binding is absent, a new DialogMessage is created so callers never receive null.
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

    private NSArray _customFieldDefinitions;
    public NSArray customFieldDefinitions() {
        if (_customFieldDefinitions == null) {
            _customFieldDefinitions = (NSArray)valueForBinding(_CUSTOM_FIELD_DEFINITIONS_KEY);
        }
        return _customFieldDefinitions;
    }
    
    private NSMutableDictionary _customFieldAttributesDictionary = null;
    /**
     * Returns the parent's own dictionary object, so any change made through it is visible to the
     * binder at once.
     */
    private NSMutableDictionary customFieldAttributesDictionary() {
        if (_customFieldAttributesDictionary == null) {
            _customFieldAttributesDictionary = (NSMutableDictionary)valueForBinding(_CUSTOM_FIELD_ATTRIBUTES_DICT_KEY);
        }
        return _customFieldAttributesDictionary;
    }
    
    private NSArray _attributeLabels;
    public NSArray attributeLabels() {
        if (_attributeLabels == null) {
            // Checks whether the binding exists, not what it holds. A binding that resolves to
            // null passes the check, returns null and is reread on each call.
            if (!hasBinding(_ATTRIBUTE_LABELS_KEY))
                throw new RuntimeException("INTERNAL ERROR: '" + _ATTRIBUTE_LABELS_KEY + "' of '" + this.getClass().getName() + "' must be bound.");
            _attributeLabels = (NSArray)valueForBinding(_ATTRIBUTE_LABELS_KEY);
        }
        return _attributeLabels;
    }

    private NSArray _attributeValues;
    public NSArray attributeValues() {
        if (_attributeValues == null) {
            if (!hasBinding(_ATTRIBUTE_VALUES_KEY))
                throw new RuntimeException("INTERNAL ERROR: '" + _ATTRIBUTE_VALUES_KEY + "' of '" + this.getClass().getName() + "' must be bound.");
            _attributeValues = (NSArray)valueForBinding(_ATTRIBUTE_VALUES_KEY);
        }
        return _attributeValues;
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
    
    public CustomFieldDefinition aCustomFieldDefinition;

    public String customFieldValue() {
        // The key is the id's string form, so id 42 reads the entry "42". The stored value is cast
        // to String.
        return (String)customFieldAttributesDictionary().objectForKey(aCustomFieldDefinition.id().toString());
    }

    public void setCustomFieldValue(String newCustomFieldValue) {
        Object value = newCustomFieldValue;
        // A null value removes the entry, since Foundation dictionaries cannot hold nulls, so a
        // cleared field leaves no key behind.
        if (value == null) {
            customFieldAttributesDictionary().removeObjectForKey(aCustomFieldDefinition.id().toString());
        }
        else {            
            customFieldAttributesDictionary().setObjectForKey(value, aCustomFieldDefinition.id().toString());
        }
    }

    /**
     * Gives, for example, width="120" class="label", or just a leading space before class="label"
     * when no width is bound.
     */
    public String labelOtherTagString() {
        return labelWidthString() + " class=\"label\"";
    }
    
    public String labelWidthString() {
        String str = "";
        if (!MDSUtils.isEmptyOrNullString(labelWidth())) {
            str = "width=\"" + labelWidth() + "\"";
        }
        return str;
    }
    

}
