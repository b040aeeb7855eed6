/*
 * Backs a form for editing a user's profile (a `Client`) and saving it through the component's
 * editing context. The session's preference, client permission, hidden-field dictionary and
 * translation dictionary are cached lazily and dropped after each `appendToResponse`, so every
 * request reads fresh values. `awake` records the session client's password at the start of each
 * request, and `save` compares against that copy to decide whether the password changed. `save`
 * binds the client to the session subscriber, validates, checks the password confirmation, sends
 * mail and hashes a changed password, stamps activity time and saves. Setting `defaultAction` to
 * true resets the form to stored values.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailMessages;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class UserProfile extends DetailComponent {

  // Constants
  protected static Logger _logger = LoggerUtils.getLogger(UserProfile.class);

  // Local instance variables
  public boolean defaultAction;
  public Client aClient;
  public String callBackAction;
  public Location aLocation;
  public Room aRoom;
  public String passwordConfirm;
  public Department aDepartment;
  public NSMutableArray employmentStatusArray = new NSMutableArray();
  private String oldPassword;
  public NSArray roomArray = new NSArray();
  /**
   * These four caches are filled on first use and cleared in `appendToResponse`, so they never
   * outlive one request-response cycle.
   */
  private Preference _preference = null;
  private ClientPermission _clientPermission;
  private NSDictionary _isHiddenDictionary;
  private NSDictionary _translationDict;

  public Preference preference() {
    if (_preference == null) {
      _preference = ((Session) session()).aPreference();
    }
    return _preference;
  }

  public ClientPermission clientPermission() {
    if (_clientPermission == null) {
      _clientPermission = preference().clientPermission();
    }
    return _clientPermission;
  }

  public NSDictionary isHiddenDictionary() {
    if (_isHiddenDictionary == null) {
      boolean hideNoAttributes = false;
      // Built once per cycle from the permission, with `hideNoAttributes` false; bindings can look
      // up a field's hidden flag here without rebuilding it.
      _isHiddenDictionary = clientPermission().generateIsHiddenDictionary(hideNoAttributes);
    }
    return _isHiddenDictionary;
  }

  public NSDictionary translationDict() {
    if (_translationDict == null) {
      _translationDict = ((Session) session()).translationDict();
    }
    return _translationDict;
  }

  public UserProfile(WOContext context) {
    super(context);
    // Fills `roomArray` before the first render; `filterRooms` reads the inherited
    // `currentClient`, not `aClient`.
    filterRooms();
  }

  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    super.appendToResponse(aResponse, aContext);
    _preference = null;
    _clientPermission = null;
    _isHiddenDictionary = null;
    _translationDict = null;
  }

  public void awake() {
    // Runs at the start of every request, before form values are applied, so `oldPassword` holds
    // the stored value and not the submitted one; a null stored password stays null, and `save`
    // then treats any non-null password as changed.
    if (((Session) session()).currentClient().password() != null) {
      oldPassword = new String(((Session) session()).currentClient().password());
    }
    else {
      oldPassword = null;
    }
  }

  public boolean showSaveButton() {
    // The Save button appears only when the permission lets the session's current user edit
    // `aClient`.
    return clientPermission().isClientEditableForUser(((Session) session()).currentUser(), aClient);
  }

  public boolean defaultAction() {
    return defaultAction;
  }

  public void setDefaultAction(boolean newDefaultAction) {
    defaultAction = newDefaultAction;
    // A true value works as a reset trigger: it reverts unsaved edits, reloads the confirm field
    // with the stored password, refreshes rooms, and clears the flag again (the nested call with
    // false does nothing more).
    if (defaultAction) {
      // Discard pending changes before re-initializing the form
      ec().revert();
      setPasswordConfirm(aClient.password());
      filterRooms();
      setDefaultAction(false);

      // Validate required fields
      try {
        clientPermission().validateRequiredFields(((Session) session()).currentUser(), aClient, ((Session) session()).translationDict());
      } catch (Permission.RequiredAttributeNotProvidedException e) {
        // Returning here skips `setShowMessage(false)`, so the required-field error stays visible.
        dialogMessageObject().displayMessage(e.getMessage(), 3, false);
        return; // Return here so that setShowMessage() below is not reached.
      }

      setShowMessage(false);
    }
  }

  // Bound setter/getter methods
  public Client aClient() {
    return aClient;
  }

  public void setAClient(Client newAClient) {
    aClient = newAClient;
  }

  public String callBackAction() {
    return callBackAction;
  }
  public void setCallBackAction(String newCallBackAction) {
    callBackAction = newCallBackAction;
  }

  // Action Methods
  public WOComponent save() {
    // Each path returns null, so the same page is redrawn with whatever message was set. The order
    // matters: demo lock, subscriber binding, validation, password handling, timestamp, then the
    // database write.
    _logger.debug("UserProfile.save(): about to save changes...");
    dialogMessageObject().clearMessage();

    // Check for an attempt to change locked accounts in demo mode
    if (((Session) session()).demoMode() && new Integer(1).equals(aClient.locked())) {
      String msg = (String) translationDict().objectForKey("profile.msg.demoAcctUneditable");
      dialogMessageObject().displayMessage(msg, 3, false);
      ec().revert();
      return null;
    }

    // Ensure that this user is associated with their logged-in subscriber
    aClient.setSubscriber(((Session) session()).subscriber());
    aClient.setSubscriberId(aClient.subscriber().id());

    // Validate required fields
    ClientPermission clientPermission = aClient.subscriber().preference().clientPermission();
    try {
      clientPermission.validateRequiredFields(((Session) session()).currentUser(), aClient, ((Session) session()).translationDict());
    } catch (Permission.RequiredAttributeNotProvidedException e) {
      dialogMessageObject().displayMessage(e.getMessage(), 3, false);
      return null;
    }

    // Make sure our user info validates successfully...
    if (ClientValidator.isErrorWhileHandlingUserValidation(aClient, dialogMessageObject(), ((Session) session()).translationDict())) {
      return null;
    }

    // Evaluate password fields
    if (aClient.isLdapClient() || (aClient.password() == null)) {
      // If this is an LDAP connection, or if no password was provided, skip the following validation...
    }
    else {
      // Make sure passwords match
      if (!aClient.password().equals(passwordConfirm())) {
        String msg = (String) translationDict().objectForKey("profile.msg.passwordMismatch");
        dialogMessageObject().displayMessage(msg, 3, false);
        return null;
      }
      // Handle the case where we have a modified password (nothing is e-mailed if the
      // password is the same as was stored)...
      if (!aClient.password().equals(oldPassword)) {
        // Try to notify the client of the new password
        Preference aPreference = ((Session) session()).aPreference();

        // Determine what userName to send
        String msgUserName = (String) aClient.valueForKey(aPreference.loginAttributeString());

        // Attempt to send out e-mail
        String fromAddress = aPreference.email();
        // Without a help desk address no mail is sent, but the new password is still hashed and
        // saved below.
        if (fromAddress == null) {
          fromAddress = "";
          _logger.error("Attempt to e-mail new password to " + aClient.email() + 
              " without first setting the help desk email address.");
        }
        else {
          try {
            EmailMessages.sendPasswordResetByClientMessage(aPreference, aClient, translationDict());
          } catch (Exception e) {
            _logger.error("An error occurred while attempting to e-mail new password to " + 
                aClient.email() + ": " + MDSUtils.beautifiedMessageForThrowable(e), e);
          }
        }

        // Store the password hashed in the DB (only after the e-mail attempt)
        String newPassword = aClient.password();
        // The plain text is swapped for its hash before `saveChanges`. The confirm field gets the
        // same hash, so the redrawn form still passes the match check on the next save.
        String md5Password = MD5.encrypt(newPassword);
        aClient.setPassword(md5Password);
        setPasswordConfirm(md5Password);
      }
    }

    aClient.setLastActivity(new NSTimestamp());

    try {
      // Persist our changes to the DB
      ec().saveChanges();
    } catch (Exception ex) {
      _logger.error("ERROR while saving user profile: " + ex, ex);
      String msg = (String) translationDict().objectForKey("profile.msg.unknownErrorDuringSave");
      msg = LocalizationUtils.replaceVar(msg, 1, ex.toString());
      dialogMessageObject().displayMessage(msg, 3, false);
      return null;
    }

    // Let the user know that we were successful.
    String msg = (String) translationDict().objectForKey("profile.msg.successfulProfileUpdate");
    // `appendMessage` adds to any earlier messages; level 1 here versus 3 on the error paths.
    dialogMessageObject().appendMessage(msg, 1, false);
    return null;
  }

  public Location aLocation() {
    return aLocation;
  }

  public void setALocation(Location newALocation) {
    aLocation = newALocation;
  }

  public void filterRooms() {
    // The rooms come from the location of the inherited `currentClient`, already sorted. If there
    // is no location, the list is empty rather than null.
    if (currentClient.location() != null) {
      roomArray = currentClient.location().sortedRooms();
    }
    else {
      roomArray = new NSArray();
    }
  }

  public Room aRoom() {
    return aRoom;
  }

  public void setARoom(Room newARoom) {
    aRoom = newARoom;
  }

  public String passwordConfirm() {
    _logger.debug("Returning passwordConfirm");
    return passwordConfirm;
  }

  public void setPasswordConfirm(String newPasswordConfirm) {
    _logger.debug("Setting passwordConfirm");
    passwordConfirm = newPasswordConfirm;
  }

  public boolean hideName() {
    // On a new record the field is always shown; on an existing one it is hidden only when the
    // permission value equals `Permission.HIDE`.
    if (isNew) return false;
    return clientPermission().name().equals(Permission.HIDE);
  }

  public boolean hideEmail() {
    if (isNew) return false;
    return clientPermission().email_2().equals(Permission.HIDE);
  }

  public boolean hideUserName() {
    // A new record shows the user name only when it is required for login; otherwise the
    // permission decides.
    if ((isNew) && (userNameRequired())) return false;
    return clientPermission().userName_2().equals(Permission.HIDE);
  }

  public boolean userNameRequired() {
    // `Integer.equals` returns false when `loginAttribute()` is null.
    return new Integer(2).equals(preference().loginAttribute());
  }

}
