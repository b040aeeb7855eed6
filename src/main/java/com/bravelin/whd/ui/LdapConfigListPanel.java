/*
 * Lists the subscriber's active LDAP connections in a batched display group and drives creating,
 * editing, saving and syncing them. Per-render caches for the editing context, the active
 * connections and the preference are cleared in appendToResponse. The display group persists until
 * performRefresh drops it. The action methods toggle showConfigPanel, isEditMode and isFirstView,
 * save or revert through ec(), and report results through dialogMessageObject(). The subscriber is
 * always reached through preference(), which comes from the 'aPreference' binding or from the
 * session.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class LdapConfigListPanel extends WOComponent
{
    private static Logger _logger = LoggerUtils.getLogger(LdapConfigListPanel.class);
    /**
     * While this is true, saveAction saves only ec() and never walks up to parent editing
     * contexts.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _PREFERENCE_KEY = "aPreference";
    
    public LdapConfigListPanel(WOContext context)
    {
        super(context);
        showConfigPanel = false;
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

    public void appendToResponse(WOResponse r, WOContext ctx) {
        _ecCache = null;
        _activeLdapConnections = null;
        _preference = null;
        // Resetting the generator on every render makes row colouring start from the same state on
        // each page.
        rowColorGenerator.reset();
        super.appendToResponse(r, ctx);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext){

        super.takeValuesFromRequest(aRequest, aContext);


    }

    private EOEditingContext _ecCache = null;
    /**
     * Uses the 'ec' binding, falling back to the session's default editing context. Unlike
     * LdapConnectionEditor, it creates no nested context here, so saves act directly on this
     * context.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)this.valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("LdapConnectionEditor: No 'ec' binding provided; using session-default editing context.");
                _ecCache = this.session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;
    /**
     * Without a 'dialogMessageObject' binding, a private DialogMessage is created, and messages
     * written to it are not shared with the parent.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)this.valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage();
        }
        return _dialogMessageObjectCache;
    }


    private Preference _preference;
    /**
     * The binding takes precedence over the session preference, and the result is cached until the
     * next render clears _preference.
     */
    public Preference preference() {
        if (_preference==null){
            _preference = (Preference)this.valueForBinding(_PREFERENCE_KEY);
            if (_preference==null) {
                _preference = ((Session)session()).aPreference();
            }
        }
        System.err.println("LdapConfigListPanel.preference(): preference ec = "+_preference.editingContext());
        return _preference;
    }

    public com.bravelin.util.RowColorGenerator rowColorGenerator = new com.bravelin.util.RowColorGenerator();
    public String selectedTabName;
    public Number selectedTabIndex;
    public boolean isFirstView = true;
    public LdapConnection aLdapConnection;
    
    public boolean showConfigPanel;
    
    public void setIsEditMode(boolean value) {_isEditMode = value;}
    public boolean isEditMode() {return _isEditMode;}
    private boolean _isEditMode;

    /**
     * Returns true if more than one active ldap connection exists.
     *
     * @return true if more than one active ldap connection exists
     */
    public boolean showSyncAll() {
        boolean show = false;
        // Reads the subscriber's activeLdapConnections rather than the per-render fetch in
        // activeLdapConnections(); a null or single-element array returns false.
        NSArray activeConnections= _subscriber().activeLdapConnections();
        if (activeConnections!=null && activeConnections.count()>1) {
            show= true;
        }
        return show;
    }

    private NSArray _activeLdapConnections = null;
    public NSArray activeLdapConnections() {
        if (_activeLdapConnections == null) {
            _activeLdapConnections = LdapConnection.activeLdapConnectionsForSubscriber(ec(), _subscriber());
        }
        return _activeLdapConnections;
    }

    /**
     * Returns a message to present to the user before syncing.
     *
     * @return message to present to user in confirmation dialog
     */
    public String syncNowConfirmMessage() {
        String message= "";
        // Only an emailOnAccountCreation equal to Integer 1 produces the 'will be sent' text; null
        // or any other value produces the 'will NOT' text.
        if (new Integer(1).equals(preference().emailOnAccountCreation())) {
            message+= "An e-mail will be sent to new clients.";
        } else {
            message+= "An e-mail will NOT be sent to new clients.";
        }
        message+= " Do you wish to continue?";
        // The Java literal produces backslash-n character pairs and HTML entities, not real
        // newlines, so the text must go where those sequences are interpreted.
        message+= "\\n\\n(You may change this setting in Preferences&nbsp;&gt; Users&nbsp;&gt; Client&nbsp;Options.)";
        return message;
    }

    /**
     * Returns a display group instance storing active ldap connections for a list panel.
     *
     * @return display group instance
     */
    private WODisplayGroup _listDG= null;
    public WODisplayGroup listDG() {
        // Built once and kept across renders, so connections changed elsewhere appear only after
        // performRefresh. Rows are sorted by displayName and shown 20 per batch.
        if(_listDG==null) {
            NSArray activeLdapConnections= LdapConnection.activeLdapConnectionsForSubscriber(ec(), _subscriber());
            _listDG= new WODisplayGroup();
            _listDG.setObjectArray(activeLdapConnections);
            _listDG.setSortOrderings(new NSArray(new EOSortOrdering("displayName", EOSortOrdering.CompareAscending)));
            _listDG.setNumberOfObjectsPerBatch(20);
        }
        return _listDG;
    }

    public void performRefresh() {
        _logger.debug("Clearing listDG cache...");
        _listDG= null;
    }

    public WOComponent updatePanelLayout() {
        return null;
    }

    public WOComponent saveAction() {
        return saveAction("Changes have been saved.");
    }

    public WOComponent saveAction(String msg) {
        try {
            ec().saveChanges();
            // Each loop step moves to the parent store and saves it, stopping at the first parent
            // that is not an editing context, which commits changes up the whole nested chain.
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            dialogMessageObject().displayInfoMessage(msg);
        } catch (Exception e) {
            // The error text replaces the success message, and ec() is reverted to discard the
            // failed changes; a failure during the revert is only logged.
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("LdapConnectionEditor: " + msg, e);
            dialogMessageObject().displayErrorMessage(msg);
            try {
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

    public WOComponent edit() {
        // Selects the clicked connection, opens the config panel outside edit mode, and raises
        // isFirstView for the next render.
        listDG().setSelectedObject(aLdapConnection);
        setIsEditMode(false);
        showConfigPanel = true;
        isFirstView = true;
        return null;
    }

    public WOComponent saveCallback() {
        saveAction();
        // The panel stays open after a save but closes after a cancel or a delete.
        showConfigPanel = true;
        return null;
    }

    public WOComponent cancelCallback() {
        cancelAction();
        showConfigPanel = false;
        return null;
    }

    public WOComponent deleteCallback() {
        // Saves whatever change is pending in ec() with a deletion message, then closes the panel.
        saveAction("The LDAP Connection was successfully deleted.");
        showConfigPanel = false;
        return null;
    }

    /**
     * Used to push user to SyncWithLdap page to sync all connections
     *
     * @return sync with ldap page
     */
    public WOComponent syncAll() {
        // A null connection with this component as caller sets up syncing all connections, whereas
        // sync() passes one connection and the parent as caller.
        SyncWithLDAP syncPage= (SyncWithLDAP)pageWithName("SyncWithLDAP");
        syncPage.setCallingComponent(this);
        syncPage.setDialogMessage(dialogMessageObject());
        syncPage.setLdapConnection(null);
        return syncPage;
    }

    /**
     * Used to push user to SyncWithLdap page to sync a single ldap connection
     *
     * @return sync with ldap page
     */
    public WOComponent sync() {
        SyncWithLDAP syncPage= (SyncWithLDAP)pageWithName("SyncWithLDAP");
        syncPage.setCallingComponent(this.parent());
        syncPage.setDialogMessage(dialogMessageObject());
        syncPage.setLdapConnection(aLdapConnection);
        return syncPage;
    }

    /**
     * Action method to create a new ldap connection with default values and select it in the list.
     *
     * @return null; reloads page
     */
    public WOComponent newLdapConnection() {
        // The object is inserted into ec() before its attributes are set, so every default below
        // is a pending change that cancelAction's revert discards together with the object.
        LdapConnection newConnection= new LdapConnection();
        ec().insertObject(newConnection);
        System.out.println("isNew: " + newConnection.isNew());
        newConnection.setHost("127.0.0.1");
        newConnection.setIsActiveDirectory(new Integer(0));
        newConnection.setSchemaId(new Integer(1));
        newConnection.setSyncDepartments(new Integer(1));
        newConnection.setSyncLocations(new Integer(1));
        newConnection.setSyncRooms(new Integer(1));
        // 180 minutes after midnight, i.e. 03:00.
        newConnection.setAutoSyncMinuteOfDay(new Integer(180));
        newConnection.setAutoSyncDaysFlags(new Integer(1));
        newConnection.setBaseDN("dc=company,dc=com");
        newConnection.setMgrUserName("");
        newConnection.setMgrPassword("");
        // 389 is the standard unencrypted LDAP port, consistent with useSsl 0 below.
        newConnection.setPort(new Integer(389));
        newConnection.setSubscriber(_subscriber());
        newConnection.setSubscriberId(_subscriber().id());
        newConnection.setDeleted(new Integer(0));
        newConnection.setUseFullNameAttribute(new Integer(0));
        newConnection.setUseSsl(new Integer(0));
        newConnection.setAuthenticationAttribute("");
        newConnection.setDetectSchema(new Integer(1));
        newConnection.setIgnoreBlankValues(new Integer(1));
        // Inserting at an index equal to the current count appends at the end; the object is then
        // selected and opened in edit mode with isFirstView raised.
        listDG().insertObjectAtIndex(newConnection, listDG().allObjects().count());
        listDG().setSelectedObject(newConnection);
        setIsEditMode(true);
        showConfigPanel = true;
        isFirstView = true;
        return null;
    }

    private Subscriber _subscriber() {
        return preference().subscriber();
    }
}
