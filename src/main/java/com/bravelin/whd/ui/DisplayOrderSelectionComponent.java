/*
 * Lets the user reorder the items of a bound list by a bound order attribute. A
 * DisplayOrderHandler is rebuilt on every render from the "list", "orderAttributeName" and
 * "currentItem" bindings. Save commits the editing context (the bound "ec" or the session
 * default), and cancel reverts it. Results are reported through a DialogMessage taken from the
 * binding or created locally.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DisplayOrderHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;

import org.apache.log4j.Logger;

public class DisplayOrderSelectionComponent extends WOComponent {
    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(DisplayOrderSelectionComponent.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _ORDER_ATTRIBUTE_NAME_KEY = "orderAttributeName";
    private static final String _CURRENT_ITEM_KEY = "currentItem";
    private static final String _LIST_KEY = "list";
        
    public DisplayOrderSelectionComponent(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // ensure that the display order handler will be recreated for EVERY response.

        _ecCache = null;
        _list = null;
        _orderAttributeName = null;
        _currentItem = null;

        handler = new DisplayOrderHandler(list(), orderAttributeName(), currentItem());

        // Orders are refreshed before rendering, so the page shows the list's current ordering.
        handler.refreshOrdering();

        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        _logger.debug("In DisplayOrderSelectionComponent.takeValuesFromRequest()...");

        super.takeValuesFromRequest(aRequest, aContext);
    }

    private EOEditingContext _ecCache = null;

    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);

            if (_ecCache == null) {
                _logger.debug("DisplayOrderSelectionComponent: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }

        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;

    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);

            // Without a binding, messages go to an object owned by this component.
            if (_dialogMessageObjectCache == null) _dialogMessageObjectCache = new DialogMessage();
        }

        return _dialogMessageObjectCache;
    }

    private String _orderAttributeName = null;

    public String orderAttributeName() {
        if (_orderAttributeName == null) {
            _orderAttributeName = (String) valueForBinding(_ORDER_ATTRIBUTE_NAME_KEY);
        }

        return _orderAttributeName;
    }

    private NSArray _list = null;

    public NSArray list() {
        if (_list == null) _list = (NSArray) valueForBinding(_LIST_KEY);

        return _list;
    }

    private NSKeyValueCoding _currentItem = null;

    public NSKeyValueCoding currentItem() {
        if (_currentItem == null) {
            _currentItem = (NSKeyValueCoding) valueForBinding(_CURRENT_ITEM_KEY);
        }

        return _currentItem;
    }

    public Number anOrder;
    
    public DisplayOrderHandler handler;

    public WOComponent saveAction() {
        String msg = "";

        try {
            ec().saveChanges();

            // The flag is true, so only the component's own context is saved. Otherwise the loop
            // walks up through parent editing contexts and saves each one, pushing nested changes
            // all the way to the root store.
            if (! _SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;

                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext) parentObjectStore;

                    ec.saveChanges();
                }
            }
            
            msg = "Changes have been saved.";
            dialogMessageObject().displayInfoMessage(msg);
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " +
                    MDSUtils.beautifiedMessageForThrowable(e);

            _logger.error("DisplayOrderSelectionComponent: " + msg, e);
            dialogMessageObject().displayErrorMessage(msg);

            try {
                // Revert discards every unsaved change in the context, not only the ordering
                // edits. A failure here is only logged.
                ec().revert();
            } catch (Exception e2) {
                _logger.error("DisplayOrderSelectionComponent: An error occurred while attempting to revert editing context after save failure: " +
                                MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }

        // Returning null redisplays the same page with the message.
        return null;
    }

    public WOComponent cancelAction() {
        // This discards all pending changes in the context, including those made outside this
        // component.
        ec().revert();

        return null;
    }
}
