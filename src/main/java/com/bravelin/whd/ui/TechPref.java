/*
 * Shows and saves the subscriber's preferences. A successful save of the shared editing context
 * also makes the edited Preference the session's current one, and the nested DialogMessage reports
 * the outcome either way.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class TechPref extends DetailComponent {
    
    public TechPref(WOContext context) {
        super(context);
    }
    
    public boolean defaultAction;
    public boolean defaultAction() {
        return defaultAction;
    }
    
    /**
     * Works as a one-shot trigger: setting true hides the message and at once resets the field, so
     * the getter returns false right after any set.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            showMessage = false;
            defaultAction = false;
        }
    }
    
    
    public Preference aPreference;
    public Preference aPreference() {
        return aPreference;
    }

    public void setAPreference(Preference newAPreference) {
        aPreference = newAPreference;
    }

    
    /**
     * On failure this returns early, before the session preference is replaced, so the session
     * keeps its old preference after a failed save.
     */
    public WOComponent saveChanges() {
        System.out.println("saveChanges");
        try { 
            ec().saveChanges();
        } catch (Exception ex) { 
            _logger.error("ERROR while saving preferences: " + ex, ex);
            dialogMessage.displayErrorMessage("There was a problem saving the preferences: " + ex);
            return null;
        }
        
        ((Session)session()).setAPreference(aPreference); //Override the current session-preference on a successful save
        dialogMessage.displayInfoMessage("Preferences were saved successfully.");
        return null;
    }
    
    
    //
    //-- Features -----------------------------------
    //
    public NSArray charsets = MDSUtils.availableCharsets();
    public String aCharset;
    
    //
    //-- DialogMessage nested component ----------------------------------
    //
    public DialogMessage dialogMessage;
    
}
