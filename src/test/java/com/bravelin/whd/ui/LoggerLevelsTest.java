/*
 * Checks the logger page's login and the level editor. Only the admin name with the admin password
 * gets in. One level change per request is applied to log4j and saved as a LoggerSetting keyed by
 * logger name. Both pages run in the application started through LoginTest.app.
 */
package com.bravelin.whd.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.LoggerSetting;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/** The logger pages: admin login, setting levels. */
class LoggerLevelsTest {

    @Test
    void onlyAnAdminWithTheRightPasswordGetsIn() {
        // With no password set, authenticate stays on the page and shows a message.
        LoggerLevelsPage page = (LoggerLevelsPage) LoginTest.app().pageWithName("LoggerLevelsPage", LoginTest.context("/"));
        page.username = "admin";
        assertNull(page.authenticate());
        assertTrue(page.showMessage);
        assertFalse(page.successfullyAuthenticatedToLoggers);

        page.password = "wrong";
        page.authenticate();
        assertFalse(page.successfullyAuthenticatedToLoggers);
        // An unknown user name, unique through nanoTime, is refused too.
        page.username = "nobody" + System.nanoTime();
        page.authenticate();
        assertFalse(page.successfullyAuthenticatedToLoggers);

        page.username = "admin";
        page.password = "admin";
        page.authenticate();
        // On failure the page's dialog message explains why.
        assertTrue(page.successfullyAuthenticatedToLoggers, page.dialogMessage);
        assertNotNull(page.aPreference);
        page.logout();
        assertFalse(page.successfullyAuthenticatedToLoggers);
    }

    @Test
    void setLevelChangesTheLoggerAndSavesSettings() {
        LoginTest.app();
        LoggerLevels page = (LoggerLevels) LoginTest.app().pageWithName("LoggerLevels", LoginTest.context("/"));
        // Takes the first child of the help-desk logger tree and that child's first child. The
        // grandchild is set to DEBUG so there is a level for the parent's change to clear.
        DisplayableLogger whd = (DisplayableLogger) page.displayableHelpdeskLogger.children.objectAtIndex(0);
        DisplayableLogger child = (DisplayableLogger) whd.children.objectAtIndex(0);
        String name = whd.logger.getName();
        Logger childLogger = child.logger;
        childLogger.setLevel(Level.DEBUG);
        // The parent's starting level, kept so it can be restored at the end.
        int before = whd.level().intValue();

        // WARN on the parent is the one change taken in this request.
        whd.setLevel(page.ec(), Integer.valueOf(Level.WARN.toInt()));
        // one change per request: a second one is ignored
        child.setLevel(page.ec(), Integer.valueOf(Level.ERROR.toInt()));
        assertNull(page.saveServerPrefs());
        assertFalse(page.dialogMessage().isShowingErrorMessage(), page.dialogMessage().message());
        assertEquals(Level.WARN, Logger.getLogger(name).getLevel());
        // The child's own level is cleared, so log4j gives it WARN from its parent, which
        // loggerLevelName reports.
        assertNull(childLogger.getLevel());
        assertEquals("WARN", child.loggerLevelName());

        EOEditingContext ec = MDSEditingContext.newEditingContext("loggerTestEc");
        // Read back in a new editing context: the parent's setting holds WARN and the child's
        // holds no level.
        LoggerSetting saved = (LoggerSetting) EOUtilities.objectWithPrimaryKeyValue(ec, "LoggerSetting", name);
        assertEquals(Level.WARN, saved.levelObject());
        assertNull(((LoggerSetting) EOUtilities.objectWithPrimaryKeyValue(ec, "LoggerSetting", childLogger.getName())).levelObject());

        // the next request may change a level again
        page.generateResponse();
        // Restores the starting level through the same save path; generateResponse above lets this
        // request make a change again.
        whd.setLevel(page.ec(), Integer.valueOf(before));
        page.saveServerPrefs();
        assertEquals(before, Logger.getLogger(name).getEffectiveLevel().toInt());
    }
}
