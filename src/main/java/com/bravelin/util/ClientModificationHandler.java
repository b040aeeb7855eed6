/*
 * Applies edits, deletion and password resets to one client record in a given editing context on
 * behalf of the current tech. Failures become exceptions whose messages are written for a dialog.
 * Changes to the client stay pending in the shared editing context until saveChanges, deleteClient
 * or a password reset saves it. In demo mode, a client whose locked value is 1 can be neither
 * edited nor deleted.
 */
package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailMessages;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class ClientModificationHandler {
	protected static Logger _logger = LoggerUtils.getLogger(ClientModificationHandler.class);
	private EOEditingContext _ec;
	private Client _client;
	private Tech _currentTech;
	private boolean _demoMode;
	
	/**
	 * Saves and reverts act on ec rather than on the client, so client is expected to belong to
	 * this editing context.
	 */
	public ClientModificationHandler(EOEditingContext ec, Client client, Tech currentTech, boolean demoMode) {
		_ec = ec;
		_client = client;
		_currentTech = currentTech;
		_demoMode = demoMode;
	}
	
	/**
	 * Base type for every failure raised here; the constructor argument is the text meant for the
	 * user's dialog.
	 */
	public static class ClientModificationException extends Exception {
		public ClientModificationException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	
	public static class RequiredValueException extends ClientModificationException {
		public RequiredValueException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	
	public void checkForRequiredValues(NSDictionary translationDict) throws RequiredValueException {
		// Reverting discards any pending edits on the locked demo client before the refusal is
		// reported.
		if (_demoMode && new Integer(1).equals(_client.locked())){
			_ec.revert();
			throw new RequiredValueException("Sorry, you cannot edit a Demo account.  Feel free to create a new Client if you like.");
		}
		
		// Required fields come from the subscriber's preference, so the rules depend on the
		// client's subscriber. The permission exception is rewrapped so callers deal with one
		// exception family.
		ClientPermission clientPermission = _client.subscriber().preference().clientPermission();
		try {
			clientPermission.validateRequiredFields(_currentTech, _client, translationDict);
		} catch (Permission.RequiredAttributeNotProvidedException e) {
			throw new RequiredValueException(e.getMessage());
		}
	}
	
	/**
	 * Delegates to ClientValidator with this handler's client and returns its result unchanged.
	 */
	public boolean isErrorWhileValidatingClient(DialogMessage dialogMessageObject, NSDictionary translationDict) {
		return ClientValidator.isErrorWhileHandlingUserValidation(_client, dialogMessageObject, translationDict);
	}
	
	public static class ErrorWhileSavingChangesException extends ClientModificationException {
		public ErrorWhileSavingChangesException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	public void saveChanges() throws ErrorWhileSavingChangesException {
		try {
			// Any exception from the save is logged and rewrapped, with its text appended to the
			// user message.
			MDSDatabaseUtils.saveChangesToDatabase(_ec);
		} catch (Exception ex) {
			_logger.error("Problem saving client: " + ex, ex);
			throw new ErrorWhileSavingChangesException("There was a problem saving the record " + ex);
		}
	}
	
	public static class ErrorWhileDeletingClientException extends ClientModificationException {
		public ErrorWhileDeletingClientException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	public void deleteClient() throws ErrorWhileDeletingClientException {
		// The demo check runs before the permission check, so a locked demo client gets the demo
		// message even for a tech without delete rights.
		if (_demoMode && new Integer(1).equals(_client.locked())){
			throw new ErrorWhileDeletingClientException("Sorry, you cannot delete a Demo account.");
		}
		
		// Delete rights count only when allowTechClientDelete is exactly 1; null or any other
		// value refuses.
		if (!new Integer(1).equals(_currentTech.allowTechClientDelete())) {
			throw new ErrorWhileDeletingClientException("Sorry, you do not have permission to delete clients.");
		}

		// The client is marked with a deleted flag of 1 and saved, rather than removed by this
		// code.
		_client.setDeleted(new Integer(1));
		MDSDatabaseUtils.saveChangesToDatabase(_ec);
	}

	public void resetPasswordTo(String newPassword, Preference aPreference, DialogMessage dialogMessageObject) {
		// The password is set before the address check, so when no help desk address exists the
		// change stays unsaved in the editing context.
		_client.setPassword(newPassword);

		String fromAddress = aPreference.email();
		if (fromAddress == null) {
			fromAddress = "";
			_logger.error("Attempt to e-mail password to " + _client.email() + " without first setting the Help Desk email address.");

			// In this branch nothing is saved or mailed; only the error is shown.
			dialogMessageObject.appendErrorMessage("New login information could not be mailed to " + escapeHtml(_client.email()) + " because the Web Help Desk email address has not been specified. (See Preferences > E-Mail.)");
		} else {
			
			// save the changes session
			MDSDatabaseUtils.saveChangesToDatabase(_ec);
			dialogMessageObject.appendInfoMessage("The client's password has been reset to \"" + escapeHtml(_client.password()) + "\".<br>");

			// A mail failure is shown as a warning (type 2) after the password is already saved,
			// so the reset still stands.
			try {
				EmailMessages.sendPasswordResetMessage(aPreference, _client, _client.translationDictionaryFromLastLogin());
				dialogMessageObject.appendMessage("New login information has been sent to " + escapeHtml(_client.email()) + ".", 1, false);
			} catch (Exception e) {
				_logger.error(e, e);
				dialogMessageObject.appendMessage("An error occurred while attempting to e-mail new password to " + escapeHtml(_client.email()) + ": " + escapeHtml(e.toString()), 2, false);
			}
		}
	}

	private static String escapeHtml(String text) {
		// A null text is shown as the literal word null instead of being passed to the escaper.
		return text == null ? "null" : WOMessage.stringByEscapingHTMLString(text);
	}
}
