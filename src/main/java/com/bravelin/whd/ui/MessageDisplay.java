/*
 * A component that shows one message, bound as aMessage, to the tech bound as aTech, and records
 * that tech as having read it. When rendered outside list view, it adds the message to the tech's
 * read messages and saves right after rendering. Its actions save, revert or close the message
 * through one editing context, taken from the "ec" binding or else the session default. Results
 * are reported through a DialogMessage from the binding or a new local one.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class MessageDisplay extends WOComponent {

    /** Protected logging. */
    protected static Logger _logger =
        LoggerUtils.getLogger(MessageDisplay.class);

    /**
     * Because this is true, saveAction saves only the component's own editing context and skips
     * the loop that saves parent contexts.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    
    // Binding KeyPaths
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _MESSAGE_KEY = "aMessage";
    private static final String _TECH_KEY = "aTech";
    private static final String _UNREAD_TAB_SELECTED_KEY = "unreadTabSelected";
    private static final String _LIST_VIEW_KEY = "listView";
    
    public Message aMessage;
    public Tech aTech;
    public NSArray unreadMessages;

    public MessageDisplay(WOContext context) { super(context); }
    
    /** Bindings are read and written explicitly instead of being
     *  synchronized automatically.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Only the editing-context cache is cleared per render; listView and unreadTabSelected
        // stay cached once they are read.
        _ecCache = null;
        super.appendToResponse(aResponse, aContext);
        // This runs after the page is rendered, and a null listView counts as detail view. Each
        // detail render therefore adds the message to the tech's read messages and saves the
        // context.
        if (!Boolean.TRUE.equals(listView())) {
            markRead();
        }
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /** ec is an optional binding.  If it is not provided explicitly,
     *  the session default EOEditingContext will be used.
     */
    private EOEditingContext _ecCache = null;
    /**
     * The context is resolved lazily, so actions and markRead within one request use the same
     * context.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("MessageDisplay: No '" + _EC_KEY +
                    "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }

        return _ecCache;
    }

    /** dialogMessageObject is an optional binding. */
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * With no binding, messages go to a new DialogMessage that only this component holds.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache =
                (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);

            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }
    
    /**
     * The binding is read on every call, with no cache, so the parent's current message is always
     * used.
     */
    public Message aMessage() {
        return (Message) valueForBinding(_MESSAGE_KEY);
    }
    
    public Tech aTech() {
        return (Tech) valueForBinding(_TECH_KEY);
    }
    
    Boolean _unreadTabSelected = null;
    public Boolean unreadTabSelected() {
        if (_unreadTabSelected == null) {
            _unreadTabSelected = (Boolean) valueForBinding(_UNREAD_TAB_SELECTED_KEY);
        }
        
        return _unreadTabSelected;
    }
    public void setUnreadTabSelected(boolean value) {}
    
    Boolean _listView = null;
    public Boolean listView() {
        if (_listView == null) {
            _listView = (Boolean) valueForBinding(_LIST_VIEW_KEY);
        }
        return _listView;
    }

    /**
     * On success an info message is shown. On failure the error is logged and shown, and the
     * context is reverted; a failure during the revert is only logged. Returning null keeps the
     * current page.
     */
    public WOComponent saveAction() {
        String msg = "";
        
        try {
            ec().saveChanges();
            
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                // Walks up through nested editing contexts and saves each one until the parent
                // store is no longer an editing context.
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            
            msg = "Changes have been saved.";
            dialogMessageObject().displayInfoMessage(msg);
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " +
                MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("MessageDisplay: " + msg, e);
            dialogMessageObject().displayErrorMessage(msg);
            try {
                ec().revert();
            } catch (Exception e2) {
                _logger.error("MessageDisplay: An error occurred while " +
                    "attempting to revert editing context after save failure: " +
                    MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        
        return null;
    }

    public WOComponent cancelAction() {
        ec().revert();
        
        return null;
    }
    
    /**
     * Marks the message as both closed and read. If the save fails, the error is logged, the
     * context is reverted, the error is shown and the page stays.
     */
    public WOComponent closeMessage() {
        // Closing also marks the message as read, so a closed message never stays unread.
        aTech().addObjectToBothSidesOfRelationshipWithKey(aMessage(),
            "closedMessages");
        
        aTech().addObjectToBothSidesOfRelationshipWithKey(aMessage(),
            "readMessages");
        
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            String msg = "An error occurred while attempting to save changes: " +
                MDSUtils.beautifiedMessageForThrowable(ex);
            _logger.error("MessageDisplay: " + msg, ex);
            ec().revert();
            dialogMessageObject().displayErrorMessage(msg);
            return null;
        }
        
        // On success a new MessageViewer is returned with its message lists rebuilt, so they
        // reflect the closed message.
        MessageViewer nextPage = (MessageViewer)pageWithName("MessageViewer");
        nextPage.initNewAndAllMessagesArrays();
        return nextPage;
    }
    
    /**
     * Unlike closeMessage, a failed save here is only logged: the context is not reverted and no
     * dialog message is shown.
     */
    public WOComponent markRead() {
        aTech().addObjectToBothSidesOfRelationshipWithKey(aMessage(),
            "readMessages");
        
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            String msg = "An error occurred while attempting to save changes: " +
                MDSUtils.beautifiedMessageForThrowable(ex);
            _logger.error("MessageDisplay: " + msg, ex);
        }
        
        return null;
    }
}
