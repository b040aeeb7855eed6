/*
 * Home page of the mobile program, shown after a tech logs in (MobileMain). It greets the tech
 * and leads to the tech's ticket list (MobileMyTickets) or logs out.
 */
package com.bravelin.whd.mobile;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * Mobile start page after log-in.
 */
public class MobileHome extends WOComponent {

    private static Logger _logger = LoggerUtils.getLogger(MobileHome.class);

    /** Element ids of the page's two links. */
    private static final String MY_TICKETS_ID = "1";
    private static final String LOGOUT_ID = "2";

    public MobileHome(WOContext context) {
        super(context);
    }

    public Tech currentTech() {
        return ((Session) session()).currentTech();
    }

    /** Opens the logged-in tech's ticket list. */
    public WOComponent myTickets() {
        return pageWithName("MobileMyTickets");
    }

    /** Ends the session and returns to the log-in page. */
    public WOComponent logout() {
        _logger.debug("Mobile logout of " + (currentTech() == null ? "?" : currentTech().fullName()));
        session().terminate();
        return pageWithName("MobileMain");
    }

    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        String sender = aContext.senderID();
        if (MY_TICKETS_ID.equals(sender)) return myTickets();
        if (LOGOUT_ID.equals(sender)) return logout();
        return super.invokeAction(aRequest, aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        Tech tech = currentTech();
        String name = tech == null ? "" : tech.fullName();
        aResponse.appendContentString("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Help Desk</title></head><body>\n");
        aResponse.appendContentString("<h2>Welcome, " + WOMessage.stringByEscapingHTMLString(name == null ? "" : name) + "</h2>\n<ul>\n");
        aResponse.appendContentString("<li><a href=\"" + _actionURL(aContext, MY_TICKETS_ID) + "\">My Tickets</a></li>\n");
        aResponse.appendContentString("<li><a href=\"" + _actionURL(aContext, LOGOUT_ID) + "\">Log Out</a></li>\n");
        aResponse.appendContentString("</ul>\n</body></html>");
    }

    /** Component action URL of this page for the given element id. */
    private String _actionURL(WOContext aContext, String elementID) {
        return aContext.urlWithRequestHandlerKey("wo", session().sessionID() + "/" + aContext.contextID() + "." + elementID, null);
    }
}
