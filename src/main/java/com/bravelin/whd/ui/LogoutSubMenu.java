/*
 * Menu entry that shows the technician's name. When clicked it opens LogoutPage with the session's
 * preference, and that page uses the preference to decide whether to keep the login id cookie.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class LogoutSubMenu extends WOComponent {
    public LogoutSubMenu(WOContext context) {
        super(context);
    }

    public WOComponent logout() {
        LogoutPage nextPage = (LogoutPage) pageWithName("LogoutPage");

        nextPage.preference = ((Session) session()).aPreference();

        return nextPage;
    }

    public String logoutText() {
        return "Logout (" + ((Session) session()).currentTech().firstInitialAndLastName() + ")";
    }
}
