/*
 * Renders the CustomField objects supplied by a bound CustomFieldHandler as label and data table
 * cells, either on a page for viewing or editing, or for HTML or plain-text e-mail.
 * visibleCustomFieldsPaddedHeavy fetches the list from the handler. While iterating, aCustomField
 * holds the current field, and the per-field methods combine its definition with the bound current
 * user to decide visibility, editability, required styling and whether an empty value is shown.
 * Bindings are read lazily and cached, and appendToResponse clears the caches so each render uses
 * current binding values.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.HelpdeskUser;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class InlineCustomFieldsEditor extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsEditor.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String _CUSTOM_FIELD_HANDLER_KEY = "customFieldHandler";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _LABEL_TD_CLASS_KEY = "labelTdClass";
    private static final String _LABEL_REQUIRED_TD_CLASS_KEY = "labelRequiredTdClass";
    private static final String _DATA_TD_CLASS_KEY = "dataTdClass";
    private static final String _CURRENT_USER_KEY = "currentUser";
    private static final String _FORMAT_FOR_HTML_EMAIL_KEY = "formatForHtmlEmail";
    private static final String _FORMAT_FOR_TEXT_EMAIL_KEY = "formatForTextEmail";
    private static final String _LABEL_WIDTH_KEY = "labelWidth";

    public InlineCustomFieldsEditor(WOContext context) {
        super(context);
    }

    /**
     * With automatic binding sync off, values arrive only through the valueForBinding calls in the
     * accessors, and nothing is written back to the parent's bindings.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    // *****************
    // Life Cycle
    // *****************

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The cached field list is cleared along with the bindings, so the handler is asked again
        // on every render.
        _customFieldHandler = null;
        _editMode = null;
        _labelWidth = null;
        _currentUser = null;
        _formatForHtmlEmail = null;
        _formatForTextEmail = null;
        _visibleCustomFieldsPaddedHeavy = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    // *****************
    // Bindings (Accessors) For CFH
    // *****************

    private CustomFieldHandler _customFieldHandler = null;
    
    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null) {
            // Stays null when unbound; visibleCustomFieldsPaddedHeavy then yields null instead of
            // throwing.
            _customFieldHandler = (CustomFieldHandler) valueForBinding(_CUSTOM_FIELD_HANDLER_KEY);
        }
        return _customFieldHandler;
    }

    // *****************
    // Bindings (Accessors)
    // *****************

    private Boolean _editMode = null;

    // bindings
    private HelpdeskUser _currentUser;
    private Boolean _formatForHtmlEmail;
    private Boolean _formatForTextEmail;
    private String _labelWidth;

    /**
     * Public so that the template's iteration can assign it. The per-field methods dereference it
     * and its definition, so they only work while it holds an item.
     */
    public CustomField aCustomField;    // repetition item
    
    public Boolean editMode() {
        if (_editMode == null) {
            _editMode = (Boolean) valueForBinding(_EDIT_MODE_KEY);
            if (_editMode == null)
                _editMode = Boolean.FALSE;
        }
        return _editMode;
    }

    public String labelTdClass() {
        String value = (String) valueForBinding(_LABEL_TD_CLASS_KEY);
        if (value == null)
            value = "label";
        return value;
    }

    public String labelRequiredTdClass() {
        String value = (String) valueForBinding(_LABEL_REQUIRED_TD_CLASS_KEY);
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

    public HelpdeskUser currentUser() {
        if (_currentUser == null) {
            _currentUser = (HelpdeskUser) valueForBinding(_CURRENT_USER_KEY);
            if (_currentUser == null)
                throw new RuntimeException("INTERNAL ERROR: '" + _CURRENT_USER_KEY + "' is a required binding for InlineCustomFieldsEditor.");
        }
        return _currentUser;
    }

    public Boolean formatForHtmlEmail() {
        if (_formatForHtmlEmail == null) {
            // An unbound or null e-mail flag becomes Boolean.FALSE, which lets isEmail unbox it
            // without a NullPointerException.
            _formatForHtmlEmail = (Boolean) valueForBinding(_FORMAT_FOR_HTML_EMAIL_KEY);
            if (_formatForHtmlEmail == null)
                _formatForHtmlEmail = Boolean.FALSE;
        }
        return _formatForHtmlEmail;
    }

    public Boolean formatForTextEmail() {
        if (_formatForTextEmail == null) {
            _formatForTextEmail = (Boolean) valueForBinding(_FORMAT_FOR_TEXT_EMAIL_KEY);
            if (_formatForTextEmail == null)
                _formatForTextEmail = Boolean.FALSE;
        }
        return _formatForTextEmail;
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
    // Computed Accessors
    // *****************

	public CustomField aCustomField() {
		return aCustomField;
	}

	private NSArray _visibleCustomFieldsPaddedHeavy = null;

	public NSArray visibleCustomFieldsPaddedHeavy() {
		if (_visibleCustomFieldsPaddedHeavy == null) {
			CustomFieldHandler customFieldHandler = customFieldHandler();
			if (customFieldHandler != null) {
				// A result is only cached when the handler is present. With no handler, the lookup
				// repeats on each call and keeps returning null.
				_visibleCustomFieldsPaddedHeavy = customFieldHandler.visibleCustomFieldsPaddedHeavy();
			}
		}
		return _visibleCustomFieldsPaddedHeavy;
	}

    // *****************
    // HTML Attributes
    // *****************

    public String labelOtherTagString() {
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
        // Required fields use labelRequiredTdClass, which falls back to labelTdClass and then to
        // "label". A class bound to an empty string suppresses the class attribute.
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

    public boolean aCustomFieldIsViewable() {
        return aCustomField.definition().isVisibleForUser(currentUser());
    }

    public boolean aCustomFieldIsEditable() {
        // Needs both edit mode and the definition's per-user edit right, so a field that is
        // visible but not editable for this user returns false even in edit mode.
        if (Boolean.TRUE.equals(editMode()) && aCustomField.definition().isEditableForUser(currentUser()))
            return true;
        else
            return false;
    }

    public boolean aCustomFieldIsRequired() {
        return aCustomField.definition().isRequiredForUser(currentUser());
    }

    public String requiredForClientIndicator() {
        String indicator = "";
         // The asterisk is only for client users; other users see required status through the
         // label class.
         if (currentUser().isClientUser()) {
             if (aCustomFieldIsRequired())
                 indicator = "*";
         }
        return indicator;
    }

    public boolean isEmail() {
        // True when either e-mail format is requested, so the empty-field rule below applies to
        // HTML and text mail alike.
        if (formatForHtmlEmail() || formatForTextEmail()) {
            return true;
        } else {
            return false;
        }
    }

    // true unless the field is empty and being formatted for e-mail
    public boolean isNotEmptyAndEmail() {
        // Worked cases: an empty field on a page gives true, an empty field in e-mail gives false,
        // and a filled field gives true in both.
        if (!aCustomField.isEmptyOrNull() || !isEmail())
            return true;
        else
            return false;
    }

}
