/*
 * Logout page that clears the login cookies, renders itself and then ends the session.
 * appendToResponse works in that order. It clears the active session id only for a technician and
 * terminates the session last.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class LogoutPage extends WOComponent {

    public Preference preference;
    public String appUrl;

    public LogoutPage(WOContext context) {
        super(context);
    }

    public Main returnToLogin() {
        return (Main)this.pageWithName("Main");
    }

    /**
     * Uses the preference's login URL unless it is null or the preference reports forceHttpsNever.
     * Otherwise it builds a direct-action URL with an empty action name.
     */
    public String loginUrlString() {
        appUrl = ((Session)session()).aPreference().loginUrl();
        if ((appUrl != null) && (!((Session)session()).aPreference().forceHttpsNever())) {
            return appUrl;
        }
        else {
            return MDSUtils.directActionURLForActionNamed("", null, null, "", null);
        }
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// clear the login ID cookie unless the preference allows keeping it
        if (preference == null || !preference.allowLoginIdCookieBoolean()) {
            CookieAuthenticator.clearLoginIdCookie(aResponse);
        }
        // clear the password cookie always
		CookieAuthenticator.clearPasswordCookie(aResponse);

		super.appendToResponse(aResponse, aContext);
		
		// remove the current session ID
		if (this.session() != null  &&  ((Session)session()).currentUser() instanceof Tech) {
			((Application)this.application()).setActiveSessionId(null);
		}
        // Terminated after super.appendToResponse, so the page is rendered while the session still
        // exists.
        this.session().terminate();
    }
}
