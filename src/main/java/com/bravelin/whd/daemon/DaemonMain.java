/*
 * Default page of the daemon program: a plain status page naming the application, whether the
 * daemons can reach their database, the daemon intervals and the memory use.
 */
package com.bravelin.whd.daemon;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSTimestamp;

/**
 * Status page of the daemon program.
 */
public class DaemonMain extends WOComponent {

    public DaemonMain(WOContext context) {
        super(context);
    }

    /**
     * The component renders first, then a hand-built HTML page is appended with one list item per
     * figure; only the application name and the memory string are escaped, as the other values are
     * numbers, timestamps or fixed words.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        boolean dbOkay;
        // Any exception or error from the database check is caught, so the status page still
        // renders and simply reports the database as not available.
        try {
            dbOkay = DaemonDBManager.mgr.isOkayToUseDatabase();
        } catch (Throwable t) {
            dbOkay = false;
        }
        aResponse.appendContentString("<html><head><title>" + WOMessage.stringByEscapingHTMLString(application().name())
            + "</title></head><body>\n<h1>" + WOMessage.stringByEscapingHTMLString(application().name()) + "</h1>\n<ul>\n");
        aResponse.appendContentString("<li>Time: " + new NSTimestamp() + "</li>\n");
        aResponse.appendContentString("<li>Database: " + (dbOkay ? "connected" : "not available") + "</li>\n");
        aResponse.appendContentString("<li>Daemon interval: " + Application.interval() + " seconds</li>\n");
        aResponse.appendContentString("<li>Cleanup interval: " + WHDCleanupDaemon.interval() + " seconds</li>\n");
        // Read afresh from WHDMessageCloserInterval on each render and raised to at least 60
        // seconds, so the page shows the interval the next run would use.
        aResponse.appendContentString("<li>Message closer interval: " + MessageCloserDaemon.interval() + " seconds</li>\n");
        aResponse.appendContentString("<li>" + WOMessage.stringByEscapingHTMLString(Application.memFreeString()) + "</li>\n");
        aResponse.appendContentString("</ul>\n</body></html>");
    }
}
