/*
 * Stores an uploaded image as the custom logo of a Preference, or removes that logo, saving
 * through ec() and reporting results through dialogMessage. aPreference, aFileContents and
 * dialogMessage are public fields and must be set before any action runs.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomLogo;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSData;

import org.apache.log4j.Logger;

public class CustomLogoPref extends DetailComponent {

    public CustomLogoPref(WOContext context) {
        super(context);
    }

   
	public Preference aPreference;
	private boolean defaultAction;
	public boolean defaultAction() {
		return defaultAction;
	}

	/**
	 * A true value is used at once: edit mode is turned off and the flag goes back to false, so
	 * defaultAction() always reads false after a set.
	 */
	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;
		// reset edit mode / display default view
		if (defaultAction) {
			editMode = false;
			defaultAction = false;
		}
	}
	public NSData aFileContents;
	public String aFilePath;
	
	public DialogMessage dialogMessage;
	
	protected static Logger _logger = LoggerUtils
	.getLogger(CustomLogoPref.class);
	
	 public WOComponent uploadLogo() {
		// if demo mode
		if (((Session) session()).demoMode()) {
			dialogMessage
					.displayErrorMessage("Sorry, you cannot upload files in the online demo.");
			return null;
		}

		
		// A null or empty upload skips storage entirely and falls through to the success message.
		if (aFileContents != null && aFileContents.length() >0) {
			try {
			if(aPreference.customLogo() == null) {
				//if not present create one
				CustomLogo aCustomLogo = new CustomLogo();
				// The new logo is inserted, linked on both sides and saved before its image data
				// is set; this first save is also inside the try block.
				ec().insertObject(aCustomLogo);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(aCustomLogo, "customLogo");
				ec().saveChanges();
				
			}
			aPreference.customLogo().setImageData(aFileContents);
				ec().saveChanges();
			} catch (Exception ex) {
				ec().revert();
				// Returns right away so the success message below is not shown after a failure.
				dialogMessage
				.displayErrorMessage("Problem uploading logo: " + ex);
		return null;
			}
		} 
				
		dialogMessage
				.displayInfoMessage("Preferences have been updated successfully.");
		return null;
	} 
	 
	 public WOComponent clearFile() {
		 aFileContents = null;
		 return null;
	 }
	 
	 public WOComponent restoreDefaultLogo() {
		 
		 // Unlinks the current logo on both sides and saves.
		 aPreference.removeObjectFromBothSidesOfRelationshipWithKey(aPreference.customLogo(),"customLogo");
		 ec().saveChanges();
		 return null;
	 }
	
}
