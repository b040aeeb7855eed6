/*
 * Edits the session's Preference and saves it only when both the red and yellow status values are
 * set, reporting each outcome through dialogMessage.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class JobTicketPrefs extends DetailComponent {

    protected static Logger _logger = LoggerUtils.getLogger(JobTicketPrefs.class);

    public Preference aPreference;
    public PriorityType aPriorityType;
    public boolean defaultAction;
    public StatusType aStatusType;
    public DialogMessage dialogMessage;

    public JobTicketPrefs(WOContext context) {
        super(context);
        // Starts from the preference the session holds, so edits apply to that same object until
        // saveChanges stores it back into the session.
        aPreference = ((Session)session()).aPreference();
    }

    public void setAPreference(Preference newAPreference) {
        aPreference = newAPreference;
    }

    public boolean defaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
    }


    public WOComponent saveChanges(){

        // Both status values are required; if either is null, nothing is saved and only the error
        // message is shown.
        if(aPreference.statusRed()!=null && aPreference.statusYellow()!=null){

            try{
                ec().saveChanges();
            } catch (Exception ex) {
                dialogMessage.displayErrorMessage("Problem saving the prefs: "+ex);
                // Returning null keeps the user on this page with the error, and the session's
                // preference is left as it was.
                return null;
            }

            ((Session)session()).setAPreference(aPreference);
            dialogMessage.displayInfoMessage("Preferences were saved successfully.");

        }else{

            dialogMessage.displayErrorMessage("Both Red and Yellow status color values must be set.");

        }

        return null;

    }

}
