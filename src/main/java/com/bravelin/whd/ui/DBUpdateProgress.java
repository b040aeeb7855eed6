/*
 * Creates or upgrades the help-desk database on a background thread (DBConfigPanel step 3),
 * showing the progress while it runs. While it runs the application's globalInfo holds
 * isDbUpdateInProgress = true and the id of this session under dbUpdateSession, so that Main
 * refuses logins and other sessions cannot reach the database settings. When done it returns to
 * the calling DBConfigPanel's success actions.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSLongResponsePage;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.whd.HelpDeskDBLoader;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class DBUpdateProgress extends MDSLongResponsePage {
    private static Logger _logger = LoggerUtils.getLogger(DBUpdateProgress.class);

    /** The DBConfigPanel that started the update; set by its step3Continue. */
    public DBConfigPanel callingComponent;

    public MDSProgressStatus progressStatus = new MDSProgressStatus();

    public DBUpdateProgress(WOContext aContext) {
        super(aContext);
        setRefreshInterval(2);
    }

    public Object performAction() {
        MDSApplication app = (MDSApplication) application();
        String sessionId = session().sessionID();
        synchronized (app.globalInfo()) {
            if (Boolean.TRUE.equals(app.globalInfo().objectForKey("isDbUpdateInProgress"))
                    && !sessionId.equals(app.globalInfo().objectForKey("dbUpdateSession"))) {
                throw new IllegalStateException("Another session is updating the database.");
            }
            app.globalInfo().setObjectForKey(Boolean.TRUE, "isDbUpdateInProgress");
            app.globalInfo().setObjectForKey(sessionId, "dbUpdateSession");
        }
        try {
            _logger.info("Creating or updating the database...");
            HelpDeskDBLoader.createOrUpdateDatabase(progressStatus);
            _logger.info("Database is up to date.");
            return Boolean.TRUE;
        } catch (Exception e) {
            _logger.error("Database update failed: " + e, e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            synchronized (app.globalInfo()) {
                app.globalInfo().removeObjectForKey("isDbUpdateInProgress");
                app.globalInfo().removeObjectForKey("dbUpdateSession");
            }
        }
    }

    /** Back to the DB configuration: its success actions (Main's newDBSettings or continuePage). */
    public WOComponent pageForResult(Object aResult) {
        if (callingComponent == null) {
            return pageWithName("Main");
        }
        WOComponent next = callingComponent.performComponentSuccessActions();
        return next != null ? next : callingComponent.context().page();
    }

    public WOComponent pageForException(Exception anException) {
        if (callingComponent != null) {
            callingComponent.dialogMessage.displayErrorMessage("The database update failed: " + anException.getMessage());
            return callingComponent.context().page();
        }
        return super.pageForException(anException);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        if (!isDone()) {
            aResponse.appendContentString("<p>Updating the database: " + progressStatus.statusStr
                    + " (" + progressStatus.currentPercentage() + "%)</p>");
        }
    }
}
