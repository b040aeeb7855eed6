/*
 * An editor component for a message bound as aMessage. It maps the showTechs and showClients flags
 * to and from a single audience bitmask. saveAction checks for text, stamps the date, marks the
 * message read for its creator and limits the audience to techs unless the current tech may post
 * public messages. It then saves and refetches the subscriber. Cancel and delete return a Menubar
 * on the Home tab, and all work goes through the "ec" binding or the session's default editing
 * context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class MessageEditor extends WOComponent {

    /** Protected logging. */
    protected static Logger _logger =
        LoggerUtils.getLogger(MessageEditor.class);

    /**
     * Because this is true, saveAction saves only the component's own editing context and skips
     * the loop that saves parent contexts.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    // Binding KeyPaths
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _MESSAGE_OBJECT_KEY = "aMessage";
    private static final String _IS_NEW_KEY = "isNew";
    private static final String _EDITOR_VISIBLE_KEY = "editorVisible";
    private static final String _TECH_GROUP_KEY = "techGroupArray";
    
    public TechGroup aTechGroup;

    public MessageEditor(WOContext context) {
        super(context);
    }
    
    /** Bindings are read and written explicitly instead of being
     *  synchronized automatically.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    public void appendToResponse(WOResponse aResponse,
                                 WOContext aContext) {
        // Only the ec and isNew caches are cleared per render; the tech-group array and the dialog
        // object stay cached once they are read.
        _ecCache = null;
        _isNew = null;

        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest,
                                      WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /** ec is an optional binding.  If it is not provided explicitly,
     *  the session default EOEditingContext will be used.
     */
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("MessageEditor: No '" + _EC_KEY +
                    "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }

        return _ecCache;
    }

    /** dialogMessageObject is an optional binding. */
    DialogMessage _dialogMessageObjectCache = null;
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
    
    Message _aMessage = null;
    public Message aMessage() {
        // The binding is read on every call, so each use sees the parent's current message.
        _aMessage = (Message) valueForBinding(_MESSAGE_OBJECT_KEY);
        
        return _aMessage;
    }
    
    Boolean _isNew = null;
    public Boolean isNew() {
        if (_isNew == null) {
            _isNew = (Boolean) valueForBinding(_IS_NEW_KEY);
        }
        
        return _isNew;
    }
    
    NSArray _techGroupArray = null;
    public NSArray techGroupArray() {
        if (_techGroupArray == null) {
            _techGroupArray = (NSArray) valueForBinding(_TECH_GROUP_KEY);
        }
        
        return _techGroupArray;
    }

    /**
     * Techs map to bit 1 and clients to bit 2; for example, both flags set give 3. Since 0 is
     * replaced by 1, this never returns 0.
     */
    public Number messageAudience() {
        int value;
        int showTechs = new Integer(1).equals(aMessage().showTechs()) ? 1 : 0;
        int showClients = new Integer(1).equals(aMessage().showClients()) ? 2 : 0;
        
        value = showTechs | showClients;
        /* If neither audience is selected, default to techs only. */
        if (value == 0) {
            value = 1;
        }
        
        return new Integer(value);
    }
    
    /**
     * Example: 3 sets both flags to 1; 2 sets showTechs 0 and showClients 1. A null value throws
     * NullPointerException.
     */
    public void setMessageAudience(Number value) {
        int intValue = value.intValue();
        aMessage().setShowTechs(
            new Integer((intValue & 1) != 0 ? 1 : 0));
        aMessage().setShowClients(
            new Integer((intValue & 2) != 0 ? 1 : 0));
    }
    
    public WOComponent saveAction() {
        // Blank or whitespace-only text is rejected before any change is made, and no save takes
        // place.
        if (aMessage().text() == null ||
            aMessage().text().trim().equalsIgnoreCase("")) {
            dialogMessageObject().displayErrorMessage(
                "Please add a message.");
            return null;
        }

        String msg = "";
        
        // The date is stamped now, and the creator is marked as having read the message, so both
        // are part of the same save.
        aMessage().setDate(new NSTimestamp());
        if(aMessage().creator() != null) {
            aMessage().creator().addObjectToBothSidesOfRelationshipWithKey(aMessage(),
                "readMessages");
        }
        
        /* Restrict the audience to techs only unless the current tech's
         * 'allowTechCreatePublicMessages' is YES.
         */
        if (new Integer(0).equals(messageAudience()) || !new Integer(1).equals(
            ((Session)session()).currentTech().allowTechCreatePublicMessages())) {
            // messageAudience() never returns 0, so only the permission decides. A tech whose
            // allowTechCreatePublicMessages is not 1 has any audience, such as 3, reset to techs
            // only.
            setMessageAudience(new Integer(1));
        }
        
        try {
            ec().saveChanges();
            
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            
            msg = "Changes have been saved.";
            
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " +
                MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("MessageEditor: " + msg, e);
            dialogMessageObject().displayErrorMessage(msg);
            try {
                ec().revert();
            } catch (Exception e2) {
                _logger.error("MessageEditor: An error occurred while " +
                    "attempting to revert editing context after save failure: " +
                    MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        
        // This runs whether or not the save succeeded; invalidating the subscriber's global ID
        // makes its data refetch from the store on next access.
        NSArray objectToInvalidate = new NSArray(ec().globalIDForObject(
            aMessage().subscriber()));
        ec().invalidateObjectsWithGlobalIDs(objectToInvalidate);
        
        // msg holds either the success text or the error text set in the catch block.
        dialogMessageObject().displayInfoMessage(msg);
        
        // A warning is added when the message has no scheduled start date, because without one the
        // message will not be shown.
        if (aMessage().scheduledStartDate() == null) {
            dialogMessageObject().appendWarningMessage(
                "<br><br>" +
                "WARNING: Message will not be visible until it is given a start date.");
        }
        
        return null;
    }

    public WOComponent cancelAction() {
        ec().revert();
        // Setting editorVisible to false through the binding lets the parent hide this editor.
        setValueForBinding(Boolean.FALSE, _EDITOR_VISIBLE_KEY);
        Menubar nextPage = (Menubar)pageWithName("Menubar");
        nextPage.selectedTabIndex = Menubar.HOME_INDEX;
        return nextPage;
    }
    
    public WOComponent deleteAction() {
        // Deletion only sets a flag and saves it through saveAction. That means saveAction's text
        // check, audience rule and date stamp also apply to a delete.
        aMessage().setDeleted(new Integer(1));
        saveAction();
        Menubar nextPage = (Menubar)pageWithName("Menubar");
        nextPage.selectedTabIndex = Menubar.HOME_INDEX;
        return nextPage;
    }
}
