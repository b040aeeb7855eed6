/*
 * Edits one tech group, or a new unsaved one, and owns its save, save-and-new and delete actions.
 * appendToResponse sets the edit mode and the visibility of the mail checkbox before each render.
 * save checks the required fields and, for an existing unlocked group with a mail account, checks
 * that the mailbox address is unique and that the account settings work. saveAndNew calls save and
 * starts a new group only if save shows no error. After a successful save or delete, the session's
 * cached tech group array is cleared, the subscriber's refresh flag is updated and refreshTechs is
 * called so other views rebuild.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Logic for editing an existing departmental tech group or preparing a new one.
 *
 */

public class GroupDetail extends TechGroupContainer {

	public Tech aTechnician;
	public ProblemType aProblemType;
	/**
	 * Recomputed on every render from the group's locked and new state, so a value set elsewhere
	 * is overwritten before the page draws.
	 */
	public boolean emailEnabledCheckboxVisible;

	public GroupDetail(WOContext context) {
		super(context);
	}

	protected static Logger _logger = LoggerUtils.getLogger(GroupDetail.class);

	@Override
	public void appendToResponse(WOResponse r, WOContext c) {

		// A group that has never been saved is always shown in edit mode, because there is no
		// read-only view to show for it yet.
		if (aTechGroup().isNew()) {
			editMode = true;
		}

		// A mail account can only be turned on for a group that already exists and is not locked.
		if (aTechGroup().isLocked() || aTechGroup().isNew()) {
			emailEnabledCheckboxVisible = false;
		} else {
			emailEnabledCheckboxVisible = true;
		}

		super.appendToResponse(r, c);
	}

	public WOComponent delete() {
		
		TechGroup 	aTechGroup = aTechGroup();
		
		// The locked group is refused before any relationship is touched, so nothing is changed in
		// the editing context.
		if (aTechGroup.isLocked()) {
			dialogMessageObject().displayErrorMessage("The E-Mail Reports group cannot be deleted.");
			return null;
		}
		
		EmailAccount 	aEmailAccount = aTechGroup.emailAccount();

		// Both sides of the mail account link are cleared before the account is deleted; a null
		// account just skips both steps.
		if (aEmailAccount != null) {
			aEmailAccount.setTechgroup(null);	
		}
		aTechGroup.setEmailAccount(null);
		if (aEmailAccount != null) {
			ec().deleteObject(aEmailAccount);
		}
		
		// Null entries in the level list are skipped, not deleted.
		Enumeration 	groupLevelEnum = aTechGroup.techGroupLevels().objectEnumerator();
		
		while(groupLevelEnum.hasMoreElements()) {
			TechGroupLevel aLevel = (TechGroupLevel) groupLevelEnum.nextElement();
			if (aLevel != null) {
				ec().deleteObject(aLevel); 
			}
		}

		
		// Problem types are only detached, not deleted, so they survive the group and show up
		// again as unassigned.
		Enumeration				problemTypeEnum = aTechGroup.problemtypes().objectEnumerator();
		ProblemType				aProblemType;
		
		while(problemTypeEnum.hasMoreElements()) {
			aProblemType = (ProblemType) problemTypeEnum.nextElement();
			aProblemType.setTechgroup(null);			
		}
				
		// The cleared relationships are committed first; if this save fails, the method returns
		// before the group itself is deleted.
		try {
			ec().saveChanges();
		} 
		catch (Exception ex) {
			dialogMessageObject().displayErrorMessage(("Problem clearing relationships: " + ex));
			return null;
		}
		
		// Reloads the group from the store after the first commit, so the delete below works on
		// its saved state.
		ec().refreshObject(aTechGroup);
		
		// Second commit: the group is deleted only after its dependents are gone.
		try {
			
			ec().deleteObject(aTechGroup);
			ec().saveChanges();
		}
		catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem deleting the Tech Group: " + ex);
			return null;
		}

		// Clears the selection so the detail area does not keep pointing at the deleted group.
		detailItemDG().setSelectedObject(null);

		((Session)session())._techGroupArray = null;
		// With the session cache cleared on the line above, this flag and refreshTechs make other
		// views rebuild their group lists.
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);	

		refreshTechs();

		cancel();

		return null;
	}

	/**
	 * Validates input, checks the group's mail account settings if enabled, and saves.
	 */
	@Override
	public WOComponent save() {

		// Checked before anything else, so a group with no name or manager is never saved.
		if (aTechGroup().name() == null ||
				aTechGroup().manager() == null) {
			dialogMessageObject().displayErrorMessage("You must provide a Group Name and a Group Manager.");
			return null;
		}

		// The mail checks run only for an existing, unlocked group that has a mail account.
		if (!aTechGroup().isLocked() && !aTechGroup().isNew()
				&& aTechGroup().emailAccountCreatedIfNecessary() != null) {
				
			// The counter is reset to 0 here and set to 1 below when the mailbox is a duplicate or
			// the connection test fails.
			aTechGroup().emailAccountCreatedIfNecessary().setEmailDaemonTimeoutCounter(new Integer(0));

			// First, check for unique mailbox address if enabled for this tech group.
			if (aTechGroup().emailAccountCreatedIfNecessary().emailEnabled().equals(new Integer(1))) {

				// If duplicate mailbox, alert user and return without saving.
				if (duplicateMailBox()) {
					// duplicateMailBox has already shown the error, and returning here skips
					// saveChanges.
					aTechGroup().emailAccountCreatedIfNecessary().setEmailDaemonTimeoutCounter(new Integer(1));
					return null;
				}

				// A null result means the account settings passed validation; any other string is
				// shown to the user in the warning.
				String acctSettingErrorMsg = EmailUtils.messageForAccountValidationFailure(aTechGroup().emailAccountCreatedIfNecessary());

				if (acctSettingErrorMsg == null) {
					dialogMessageObject().displayInfoMessage("The Tech Group was saved successfully.");
				}

				// If the connection to the inbox failed, warn the user and stay in
				// edit mode; the changes are still saved below.
				else {
					dialogMessageObject().displayWarningMessage("Preferences were updated successfully. However, " +
							"the following error occurred while attempting " + 
							"a connection with the mail server: <br><br>" + "<font color=\"red\">" 
							+ acctSettingErrorMsg + "</font>"
							);

					aTechGroup().emailAccountCreatedIfNecessary().setEmailDaemonTimeoutCounter(new Integer(1));
					setEditMode(true);
				}
			}

			else {
				dialogMessageObject().displayInfoMessage("The Tech Group was saved successfully.");					
			}				
		}	

		else {
			dialogMessageObject().displayInfoMessage("The Tech Group was saved successfully.");			
		}

		try {	      
			ec().saveChanges();
		}

		catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem saving the Tech Group: " + ex);
			return null;
		}

		refreshTechs();

		((Session)session())._techGroupArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);	

		return null;
	}

	/**
	 * Save this TechGroup and prepare for creating and editing a new one.
	 */

	public WOComponent saveAndNew() {

		// saveAndNew goes on only if save left no error message, for example after a failed check
		// or a failed commit; after the connection warning the group is still saved and a new one
		// is started.
		save();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			TechGroup aTechGroup = new TechGroup();
			ec().insertObject(aTechGroup);
			aTechGroup.setSubscriber(subscriber());
			detailItemDG().setSelectedObject(aTechGroup);
			dialogMessageObject().appendInfoMessage("<br>Editing new Tech Group.");	    
		}

		return null;
	}

	public boolean duplicateMailBox() {

		// A null mailbox address can never be a duplicate, so the method returns false.
		if (aTechGroup().emailAccountCreatedIfNecessary().mailTicketsEmail() != null) {

			Enumeration enumerator = ((Session) session()).subscriber().emailAccounts().objectEnumerator();

			while (enumerator.hasMoreElements()) {

				EmailAccount emailAccount = (EmailAccount)enumerator.nextElement();

				// Checks every mail account of the session's subscriber and skips the group's own
				// account by comparing objects, so saving again with an unchanged address is not
				// reported as a duplicate.
				if (emailAccount.mailTicketsEmail() != null
						&& emailAccount.mailTicketsEmail().equals(aTechGroup().emailAccountCreatedIfNecessary().mailTicketsEmail()) 
						&& !MDSUtils.eoEqualsEo(emailAccount, aTechGroup().emailAccountCreatedIfNecessary())) {

					dialogMessageObject().displayErrorMessage(
							aTechGroup().emailAccountCreatedIfNecessary().mailTicketsEmail() + " is already in use. " +
							"Please choose a unique e-mail address."
							);
					return true;
				}
			}
		}

		return false;
	}
}
