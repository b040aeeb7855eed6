/*
 * Synchronizes the clients with one LDAP connection, or with all active connections of the
 * subscriber when none is given, on a background thread while it shows the progress; when done
 * it returns to the calling component with the outcome in its dialog message.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSLongResponsePage;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Runs performAction as the page's long task; pageForResult then receives its returned string once
 * isDone() is true.
 */
public class SyncWithLDAP extends MDSLongResponsePage {
    private static Logger _logger = LoggerUtils.getLogger(SyncWithLDAP.class);

    private WOComponent _callingComponent;
    private DialogMessage _dialogMessage;
    private LdapConnection _ldapConnection;
    /**
     * Shared between the two sides: the synchronizer updates it during the work, and
     * appendToResponse reads its statusStr on each refresh.
     */
    public MDSProgressStatus progressStatus = new MDSProgressStatus();
    /**
     * Starts as FALSE; the same wrapper is passed to every synchronizer call in performAction.
     */
    private final ObjectWrapper _stopFlag = new ObjectWrapper(Boolean.FALSE);

    public SyncWithLDAP(WOContext aContext) {
        super(aContext);
        // Sets how often the progress page refreshes (2), so the status line below is shown again
        // while the work runs.
        setRefreshInterval(2);
    }

    public void setCallingComponent(WOComponent value) { _callingComponent = value; }
    public void setDialogMessage(DialogMessage value) { _dialogMessage = value; }
    /** The connection to synchronize; null for all active connections. */
    public void setLdapConnection(LdapConnection value) { _ldapConnection = value; }

    public Object performAction() {
        // A fresh editing context, not the session's, so the synchronization's objects stay apart
        // from any edits pending in the session.
        EOEditingContext ec = MDSEditingContext.newEditingContext("SyncWithLDAPEc");
        NSArray connections;
        // A single given connection is wrapped in a one-element array, so the same loop serves
        // both the one-connection and the all-connections case.
        if (_ldapConnection != null) {
            connections = new NSArray(_ldapConnection);
        } else {
            connections = ((Session) session()).subscriber().activeLdapConnections();
        }
        // Collects "name: message. " for each connection that throws; a failure is logged and the
        // loop goes on with the next connection. For connections A and B where only B throws
        // "timeout", the result is "B: timeout. ".
        StringBuilder failures = new StringBuilder();
        for (Object o : connections) {
            LdapConnection lc = (LdapConnection) o;
            try {
                HelpDeskLdapSynchronizer.refreshClientListWithLdapConnection(lc, ec, progressStatus, _stopFlag);
            } catch (Exception e) {
                _logger.error("LDAP synchronization with " + lc.displayName() + " failed: " + e, e);
                failures.append(lc.displayName()).append(": ").append(e.getMessage()).append(". ");
            }
        }
        // An empty string means every connection finished without an exception.
        return failures.toString();
    }

    public WOComponent pageForResult(Object aResult) {
        if (_dialogMessage != null) {
            String failures = (String) aResult;
            // Null or empty means no failures were collected.
            if (failures == null || failures.length() == 0) {
                _dialogMessage.displayMessage("LDAP synchronization finished.", 1, false);
            } else {
                _dialogMessage.displayErrorMessage("LDAP synchronization failed: " + failures);
            }
        }
        // Goes back to the page of the component that started the sync, or returns null when no
        // calling component was set.
        return _callingComponent == null ? null : _callingComponent.context().page();
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        // The progress line is only added while the task is still running.
        if (!isDone()) {
            aResponse.appendContentString("<p>Synchronizing with LDAP: " + progressStatus.statusStr + "</p>");
        }
    }
}
