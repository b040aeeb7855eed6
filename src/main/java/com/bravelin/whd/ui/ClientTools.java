/*
 * The client's portal page: tabs for the client's ticket history, a new request, approvals,
 * public messages and the client's profile. Messages for the client are shown through its dialog
 * message object.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.whd.Client;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ClientTools extends WOComponent implements DialogMessageObjectHolder {

    public static final String HELP_REQUEST = "Help Request";
    public static final String HELP_HISTORY = "History";
    public static final String APPROVALS = "Approvals";
    public static final String MESSAGES = "Messages";
    public static final String PROFILE = "Profile";

    /** The tab shown. */
    public String selectedTabName = HELP_REQUEST;

    private final DialogMessage _dialogMessageObject = new DialogMessage();

    public ClientTools(WOContext aContext) {
        super(aContext);
    }

    public DialogMessage dialogMessageObject() {
        return _dialogMessageObject;
    }

    public Client currentClient() {
        return ((Session) session()).currentClient();
    }

    /** Shows the client's ticket history. */
    public WOComponent goHelpHistory() {
        selectedTabName = HELP_HISTORY;
        return null;
    }

    public WOComponent goHelpRequest() {
        selectedTabName = HELP_REQUEST;
        return null;
    }

    public WOComponent logout() {
        LogoutPage nextPage = (LogoutPage) pageWithName("LogoutPage");
        nextPage.preference = ((Session) session()).aPreference();
        return nextPage;
    }
}
