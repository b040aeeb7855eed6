/*
 * Gates a log4j logging-level page behind a login that only administrator technicians pass.
 * authenticate() reads the bound username and password, looks the technician up with the Tech
 * entity's EmailSearch fetch specification, and compares the stored password with MD5.encrypt of
 * the entered one. On success it sets successfullyAuthenticatedToLoggers and keeps the
 * technician's preference. Every outcome goes through the MessageDisplayer fields that the
 * template reads. Each action returns null so the same page is shown again, and logout() clears
 * the flag and the credentials.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 *
 * This class provides a means to set the log4j
 * logging levels while the application is running
 *
 */
public class LoggerLevelsPage extends WOComponent implements MessageDisplayer {
    protected static Logger _logger = LoggerUtils.getLogger(LoggerLevels.class);

    public Preference aPreference;

    public String username;
    public String password;

    /**
     * Set to true only by authenticate() after an administrator's password matches, and reset by
     * logout().
     */
    public boolean successfullyAuthenticatedToLoggers = false;

    public String dialogMessage;
    public int messageType;
    public boolean showMessage;

    public boolean showButton;

    public DisplayableLogger displayableDaemonLogger;   // loggers for displaying and manipulating the root logger
    public DisplayableLogger displayableHelpdeskLogger; // loggers for displaying and manipulating the com.bravelin.whd logger

    public MessageDisplayer thisMessageDisplayer = this;

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}

    public LoggerLevelsPage(WOContext context) {
        super(context);
    }

    public void clearMessage() {
        showMessage = false;
    }

    /**
     * Turns the message box on and stores the text, type code and button flag for the template.
     * clearMessage() and removeMessageBox() only switch showMessage off and leave the other fields
     * as they were.
     */
    public void displayMessage(String message, int type, boolean showButton) {
        this.showMessage = true;
        this.dialogMessage = message;
        this.messageType = type;
        this.showButton = showButton;
    }

    public static class NoUserFoundException extends Exception {}
    public static class MoreThanOneUserFoundException extends Exception {}

    /**
     * Null checks run first, so a missing username or password never reaches the database. A
     * lookup that finds zero or several technicians leaves aTech null and shows the same generic
     * message as a wrong password.
     */
    public WOComponent authenticate() {
        EOEditingContext ec = session().defaultEditingContext();

        // ensure that the user entered a username before attempting to authenticate
        if (username == null) {
            _logger.debug("Did not enter a user name");
            displayMessage("Please enter a user name.", 3, false);
            return null;
        }
        // ensure that the user entered a password before attempting to authenticate
        if (password == null) {
            _logger.debug("Did not enter a password");
            displayMessage("Please enter a password.", 3, false);
            return null;
        }

        Tech aTech = null;

        // validate the username and check against the db to see what password it has. Checks for exactly one user returned
        try {
            NSMutableDictionary bindings = new NSMutableDictionary();
            // The fetch is given a fixed subscriberId binding of 1 together with the entered user
            // name.
            bindings.setObjectForKey(new Integer(1), "subscriberId");
            bindings.setObjectForKey(username, "userName");

            NSArray techArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "EmailSearch", bindings);
            // Several matches count as a failure rather than picking one, so an ambiguous user
            // name cannot log in.
            if (techArray.count() > 1) {
                throw new MoreThanOneUserFoundException();
            }
            if (techArray.count() == 0) {
                throw new NoUserFoundException();
            }

            aTech = (Tech)techArray.objectAtIndex(0);

        } catch (MoreThanOneUserFoundException ex) {
            _logger.error("More than one match found for technician '" + username + ".", ex);
            this.displayMessage("Incorrect username or password.  Please try again.", 3, false);
        } catch (NoUserFoundException ex) {
            _logger.debug("Could not find Tech: " + username + " in database.");
            this.displayMessage("Incorrect username or password.  Please try again.", 3, false);
        }

        if (aTech != null) {
            // check that the password is correct and that the tech is an administrator
            if (aTech.isAdmin()) {
                // The stored password is compared with MD5.encrypt of the entered text, not with
                // the raw input.
                if (!aTech.password().equals(MD5.encrypt(password))) {
                    _logger.debug("Incorrect username or password.");
                    this.displayMessage("Incorrect username or password.  Please try again.", 3, false);
                    return null;
                }
                // On success the technician's preference is kept, the authenticated flag is set
                // and any earlier error message is hidden.
                aPreference = aTech.preference();
                successfullyAuthenticatedToLoggers = true;
                showMessage = false;
            }
            else {
                // A non-administrator still has the password checked first. A wrong password gets
                // the generic error, and only a correct one shows the administrator requirement.
                if (!aTech.password().equals(MD5.encrypt(password))) {
                    _logger.debug("Incorrect username or password.");
                    this.displayMessage("Incorrect username or password.  Please try again.", 3, false);
                    return null;
                }
                _logger.debug("You must be an administrator to change the loggers.");
                this.displayMessage("You must be an administrator to change the loggers.", 3, false);
            }
        }
        return null;
    }

    public WOComponent removeMessageBox() {
        showMessage = false;
        return null;
    }

    /**
     * Returns to the login state. Username and password are nulled so the form comes back empty.
     */
    public WOComponent logout() {
        successfullyAuthenticatedToLoggers = false;
        username = null;
        password = null;
        return null;
    }
}
