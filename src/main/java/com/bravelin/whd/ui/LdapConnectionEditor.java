/*
 * Edits one LDAP connection inside a nested editing context that is built on first use and rebuilt
 * whenever the 'isFirstView' binding arrives as true. Save and cancel act only on that nested
 * context, and outcomes go to dialogMessageObject(). The tab fields and switchedTabs are plain
 * template state.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

/**
 * Component used to edit a LDAP Connection object. Works in a nested MDSEditingContext created on top of
 * the editing context given by the "ec" binding, or on top of the session's default editing context if
 * no "ec" binding is provided.
 */
public class LdapConnectionEditor extends WOComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(LdapConnectionEditor.class);
    
    /**
     * While this is true, saveAction stops after saving the nested context; in EOF, that save
     * writes into the parent context, not the database.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
    
    private WOComponent _drawerComponent;
    
    public LdapConnectionEditor(WOContext context)
    {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    public WOComponent drawerComponent() {
        // Created once per editor instance and reused on later renders.
        if (_drawerComponent == null) {
            _drawerComponent = new TestComponent(this.context());
        }
        return _drawerComponent;
    }
    
    public void appendToResponse(WOResponse r, WOContext ctx) {
        
        // The binding is set back to false before the reset, so the nested context is dropped only
        // on the first render after the parent raises the flag, not on every render.
        if (Boolean.TRUE.equals(this.valueForBinding(_IS_FIRST_VIEW_KEY))) {
            this.setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
            _onFirstView();
        }
        
        super.appendToResponse(r, ctx);
        
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext){
        
        super.takeValuesFromRequest(aRequest, aContext);
        
    }
    
    
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)this.valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("LdapConnectionEditor: No 'ec' binding provided; using session-default editing context.");
                _ecCache = this.session().defaultEditingContext();
            }
            // Wraps the bound or default context in a new nested MDSEditingContext, so edits stay
            // isolated until saved and a revert leaves the parent untouched.
            _ecCache = MDSEditingContext.newEditingContext(_ecCache);
        }
        
        return _ecCache;
    }
    
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)this.valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage();
        }
        return _dialogMessageObjectCache;
    }
    
    public String selectedTabName;
    public int selectedTabIndex;
    public boolean switchedTabs;
    
    public WOComponent switchedTabsAction(){
        
        switchedTabs = true;
        return null;
        
    }
    
    public WOComponent updatePanelLayout(){
        
        return null;
        
    }
    
    public WOComponent saveAction() {
        
        String msg = "";
        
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
            // Set only after every requested save succeeds; an exception skips this line and the
            // catch block supplies the error text instead.
            msg = ("Changes have been saved.");
            dialogMessageObject().displayInfoMessage(msg);
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("LdapConnectionEditor: " + msg, e);
            dialogMessageObject().displayErrorMessage(msg);
            try {
                // Reverting discards the failed edits in the nested context; if the revert also
                // fails, that second error is only logged.
                ec().revert();
            } catch(Exception ee) {
                _logger.error("LdapConnectionEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(ee), ee);
            }
        }
        
        return null;
    }
    
    public WOComponent cancelAction() {
        ec().revert();
        return null;
    }
    
    /**
     * Unsaved edits in the old nested context are abandoned with it, since the next ec() call
     * builds a new child of the bound context.
     */
    private void _onFirstView() {
        
        // Drop the cached editing context so a fresh nested one is created on next use
        _ecCache = null;
        
    }
}
