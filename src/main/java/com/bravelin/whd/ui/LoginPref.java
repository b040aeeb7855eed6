package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

/**
*
* This class is the component for editing the login and system preferences
*
*/
public class LoginPref extends DetailComponent {
    /** Used for logging **/
    protected static Logger _logger = LoggerUtils.getLogger(LoginPref.class);

    public Preference aPreference;
    public String selfEnrollString;
    public boolean defaultAction;

    public boolean licenseUnlocked;                             // used to lock and unlock the aPreference license editing

    public boolean roomOptionsVisible;                          // we only show room-related options if the user has chosen
                                                                // to use rooms or they are currently using rooms
    public NSArray charsets = MDSUtils.availableCharsets();     // prepopulate the charsets array with the available character sets for the JVM
    public String aCharset;

    public DialogMessage dialogMessage;                         // used to show error and info messages to the user

    public HelpDeskLicense licenseKey() {
        HelpDeskLicense lk = null;
        try {
            lk = HelpDeskLicense.licenseForNameAndKey(aPreference.licenseName(), aPreference.licenseKey());
        } catch (Exception e) { /* ignore since problems w/ the license are reported when saving */ }

        return lk;
    }

    public LoginPref(WOContext context) {
        super(context);
    }

    public boolean showSslPrefs() {
        boolean allow = true;
        if (AppProperties.isStandardDeployment()) {
            allow = AppProperties.securePort() != -1;
        }
        return allow;
    }

    public boolean showInsecurePortPref() {
        if (Preference.FORCE_HTTPS_NEVER.equals(aPreference.useHttps()) || Preference.FORCE_HTTPS_FOR_LOGIN_ONLY.equals(aPreference.useHttps()))
        {
            return true;
        }
        return false;
    }

    public boolean showSecurePortPref() {
        if (Preference.FORCE_HTTPS_ALWAYS.equals(aPreference.useHttps()) || Preference.FORCE_HTTPS_FOR_LOGIN_ONLY.equals(aPreference.useHttps()))
        {
            return true;
        }
        return false;
    }

    public Preference aPreference() {
        return aPreference;
    }

    public void setAPreference(Preference newAPreference) {
        aPreference = newAPreference;
        if (aPreference.selfEnroll().intValue() == 1) {
            // set the checkbox on the form to 'Yes' if true
            setSelfEnrollString("Yes");
        }
        else {
            // set the checkbox on the form to 'No' if false
            setSelfEnrollString("No");
        }

        // check if we should show the room dependent options
        roomOptionsVisible = (aPreference.useRooms() == null || aPreference.useRooms().intValue() != 0) ? true : false;
    }

    public String selfEnrollString() {
        return selfEnrollString;
    }

    public void setSelfEnrollString(String newSelfEnrollString) {
        selfEnrollString = newSelfEnrollString;
    }

    public boolean defaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            defaultAction = false;
        }
    }

    public WOComponent saveChanges() {
        // check the license key here (before we try to save changes) so we don't have any invalid keys in the database
        HelpDeskLicense lk;
        try {
            lk = HelpDeskLicense.licenseForNameAndKey(aPreference.licenseName(), aPreference.licenseKey());
        } catch (InvalidKeyException e) {
            dialogMessage.displayErrorMessage(e.getMessage());
            return null;
        } catch (Exception e) {
            dialogMessage.displayErrorMessage(e);
            return null;
        }

        // make sure this license allows this many *active* technicians
        if (lk != null) {
            NSArray activeTechs = ERXQ.filtered(this.techArray(), ERXQ.equals("inactive", new Integer(0)));
            if (lk.numTechs() != 0 && lk.numTechs() < activeTechs.count()) {
                int overcount = activeTechs.count() - lk.numTechs();
                dialogMessage.displayErrorMessage("You have too many active Technician accounts for this key. Please delete or inactivate " + overcount + " Technician(s)."
                        + "<br><br>Your key has been reset to its previous value.");
                ec().revert();

                // do not proceed further
                return null;
            }
            // update the Session object's number of techs and the 'isLimited' setting
            if (lk.numTechs() != 0) {
                ((Session)session()).setThings(lk.numTechs());
                ((Session)session()).setLimited(true);
            }
            else {
                ((Session)session()).setLimited(false);
            }
        }

        // now save our preference edits
        try {
            // force the login URL to be re-saved by setting it to null
            aPreference.setSavedLoginUrl(null);
            // force the hosted login address to be re-saved by re-saving the host address
            aPreference.setHostAddress(aPreference.hostAddress());

            ec().saveChanges();
        }
        catch (Exception ex) {
            dialogMessage.displayErrorMessage("Problem saving the preference: " + ex);
            _logger.error(ex, ex);

            return null;
        }

        // update the session with the new preference
        ((Session)session()).setAPreference(aPreference);

        // lock up the license settings
        licenseUnlocked = false;

        dialogMessage.displayInfoMessage("Preferences have been updated successfully.");

        return null;
    }

    public WOComponent toggleLicenseLock() {
        this.licenseUnlocked = !licenseUnlocked;
        if (licenseUnlocked) {
            aPreference.setLastSupportExpNotificationDate(null);
        }

        return null;
    }

    public String urlForHostedLogin() {
        return aPreference.loginUrl();
    }

    public WOComponent updateDisplay() {
        return null;
    }
}
