/*
 * Creates a new client account from a registration form. The page binds a new Client and a
 * confirmation password, and loads the rooms of the chosen location into roomArray. insertClient
 * runs its checks in order: required fields, user rules, optional email-domain location matching,
 * then password match. Only then does it save the editing context, make the client the session's
 * current user and return a ClientTools page that may carry an info message. Preference,
 * permission and translations are cached lazily, and three of those caches are dropped on each
 * request. The hide methods read the cached permission to decide field visibility.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessageObjectHolder;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailDomainFilter;
import com.bravelin.whd.util.EmailMessages;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class NewAccount extends DetailComponent {

  protected static Logger _logger = LoggerUtils.getLogger(NewAccount.class);

  public boolean defaultAction;
  public Client aClient;
  public String callBackAction;
  public Location aLocation;
  public WODisplayGroup roomDG;
  public Room aRoom;
  public String passwordConfirm;
  public Department aDepartment;

  /**
   * Read once when the component is built and never refreshed, unlike the lazily cached
   * preference(). insertClient and charset read this field directly.
   */
  public Preference aPreference = ((Session)session()).aPreference();
  public NSArray roomArray = new NSArray();

  private Preference _preference = null;
  private ClientPermission _clientPermission;
  private NSDictionary _translationDict;
  private NSDictionary _isHiddenDictionary;

  /**
   * Lazy accessor for the preference object.
   */
  public Preference preference() {
    // The cache is cleared in takeValuesFromRequest, so the session is asked again at most once
    // per request.
    if (_preference == null) {
      _preference = ((Session)session()).aPreference();
    }
    return _preference;
  }

  /**
   * Lazy accessor for the clientPermission object.
   */
  public ClientPermission clientPermission() {
    if (_clientPermission == null) {
      _clientPermission = preference().clientPermission();
    }
    return _clientPermission;
  }

  /**
   * Lazy accessor for the client's parsed out translations stored in the session.
   */
  public NSDictionary translationDict() {
    if (_translationDict == null) {
      _translationDict = ((Session)session()).translationDict();
    }
    return _translationDict;
  }

  /**
   * Lazy accessor for the isHiddenDictionary object.
   */
  public NSDictionary isHiddenDictionary() {
    // Unlike the other caches, this one is not cleared in takeValuesFromRequest, so it is built
    // once for the life of the component.
    if (_isHiddenDictionary == null) {
      boolean hideNoAttributes = false;
      _isHiddenDictionary = clientPermission().generateIsHiddenDictionary(hideNoAttributes);
    }
    return _isHiddenDictionary;
  }

  public NewAccount(WOContext context) {
    super(context);
  }

  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    // Form values are pushed into the bindings before the caches are dropped, so later accessors
    // in this request fetch fresh copies.
    super.takeValuesFromRequest(aRequest, aContext);
    // Clear the cached objects on each request so that updated values are
    //  properly reflected.
    _preference = null;
    _clientPermission = null;
    _translationDict = null;
  }

  @Override
  public boolean defaultAction() {
    return defaultAction;
  }

  @Override
  public void setDefaultAction(boolean newDefaultAction) {
    defaultAction = newDefaultAction;
    // When the binding sets this to true, the page runs one setup pass. It copies the client's
    // password into the confirmation field, loads rooms, then resets the flag. The recursive call
    // passes false, so it stops at once. aClient must already be set.
    if (defaultAction) {
      setPasswordConfirm(aClient.password());
      filterRooms();
      setDefaultAction(false);
    }
  }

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

  public Location aLocation() {
    return aLocation;
  }

  public void setALocation(Location newALocation) {
    aLocation = newALocation;
  }

  public void filterRooms() {
    // With no location the previous roomArray is kept, which starts out empty.
    if (aClient.location() !=null) {
      roomArray = aClient.location().sortedRooms();
    }
  }

  public Room aRoom() {
    return aRoom;
  }

  public void setARoom(Room newARoom) {
    aRoom = newARoom;
  }

  public String passwordConfirm() {
    return passwordConfirm;
  }

  public void setPasswordConfirm(String newPasswordConfirm) {
    passwordConfirm = newPasswordConfirm;
  }

  public WOComponent hideMessageBox() {
    setShowMessage(false);
    return null;
  }

  public WOComponent applyRoomFilter() {
    filterRooms();
    return null;
  }
  
  public WOComponent insertClient() {
    // Validate the required fields. If they aren't supplied the clientPermission object will throw an
    //   exception, and all the error messages will be displayed.
    ClientPermission clientPermission = aPreference.clientPermission();
    try {
      clientPermission.validateRequiredFields(aClient(), aClient(), translationDict());
    } catch (Permission.RequiredAttributeNotProvidedException e) {
      dialogMessageObject().displayErrorMessage(e.getMessage());
      return null;
    }
    
    // Validate firstName, lastName, email based on rules set in the ClientValidator.
    //   If there is a problem an exception will be thrown, and the validation error message will be 
    //   displayed.
    try {
      // Any exception here has its message shown, and returning null keeps the user on this page
      // with the entered values.
      ClientValidator.validateUser(aClient(), ((Session)session()).translationDict());
    } catch (Exception e) {
      dialogMessageObject().displayErrorMessage(e.getMessage());
      return null;
    }
    
    // Domain checks run only in the location-matching self-enroll mode. An unrecognized domain
    // stops the insertion before anything is saved.
    if (Preference.SELF_ENROLL_ENABLED_IF_LOC_MATCH.equals(aPreference.selfEnroll())) {
      // Verify that the email address is an authorized domain and assign the proper location.
      // First check that there's a legal domain.
      _logger.debug("Checking whether " + aClient.email() + " has a recognized domain...");
      if (!EmailDomainFilter.isRecognizedDomain(aClient.email(), aPreference, false)) {
        _logger.debug("  Not a recognized domain.");
        String msg =  (String)translationDict().objectForKey("na.msg.unauthorizedDomain");
        dialogMessageObject().displayErrorMessage(msg);
        return null;
      }
      // Now find and set the appropriate location.
      _logger.debug("Domain is recognized. Looking for matching location...");
      Location matchingLocation = EmailDomainFilter.locationForEmailAddress(ec(), aClient.email(), aPreference);
      // When no location matches, the client keeps whatever location the form set.
      if (matchingLocation != null) {
        _logger.debug("  Found location '" + matchingLocation.locationName() + "'");
        aClient.setLocation(matchingLocation);
      } else {
        _logger.debug("  No matching location found.");
      }
    }

    // Both values must be non-null to go on. Otherwise the passwordEmpty message in the else
    // branch is shown.
    if (aClient.password() != null && passwordConfirm() != null) {
      if (!aClient.password().equals(passwordConfirm())){
        String msg =  (String)translationDict().objectForKey("profile.msg.passwordMismatch");
        dialogMessageObject().displayErrorMessage(msg);
        return null;
      }
      try {
        // saveChanges commits every pending change in the editing context, including the new
        // client. On failure the exception text fills placeholder 1 of the error message.
        ec().saveChanges();
      } catch (Exception ex){
        _logger.error("Problem inserting new client " + ex);
        String msg =  (String)translationDict().objectForKey("na.msg.unknownAcctCreationProb");
        msg = LocalizationUtils.replaceVar(msg,1,ex.toString());
        dialogMessageObject().displayErrorMessage(msg);
        return null;
      }
      ((Session)session()).setCurrentUser(aClient);

      DialogMessageObjectHolder clientTools = (DialogMessageObjectHolder)pageWithName("ClientTools");

      // The notification email and the success message are sent only when emailOnAccountCreation
      // is 1. Otherwise ClientTools is returned with no info message. Integer.equals returns false
      // on null.
      if (new Integer(1).equals(aPreference.emailOnAccountCreation())) {
        try {
          EmailMessages.sendNewClientMessageIfEnabled(aPreference, aClient, translationDict());
          String msg = "";
          // Any message already showing on this page goes first. With message "X", the result is
          // "X " plus the translated text with the client's email as placeholder 1.
          if (showMessage()) {
            msg+= message() + " ";
          }
          msg += (String)translationDict().objectForKey("na.msg.successfulAcctCreation");
          msg = LocalizationUtils.replaceVar(msg,1,aClient.email());
          clientTools.dialogMessageObject().displayInfoMessage(msg);
        } catch (Exception e) {
          String msg = "";
          if (showMessage()) {
            msg+= message() + " ";
          }
          msg+= (String)translationDict().objectForKey("na.msg.acctCreatedButNoEmail");
          msg = LocalizationUtils.replaceVar(msg,1,aClient.email());
          msg = LocalizationUtils.replaceVar(msg,2,e.toString());
          clientTools.dialogMessageObject().displayInfoMessage(msg);
        }
      }
      return (WOComponent) clientTools;
    } else {
      String msg =  (String)translationDict().objectForKey("na.msg.passwordEmpty");
      dialogMessageObject().displayErrorMessage(msg);
      return null;
    }
  }


  public Client checkForDuplicateEmail(String aEmail) {
    Client checkClient = null;
    try {
      // Looks up a client through the EmailSearch fetch specification with the given email bound
      // to "email". A null result means no match or a failed fetch, since any exception is
      // swallowed.
      checkClient = (Client) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(),"Client","EmailSearch",    /// EmailSearch fetch specification
                                       new NSDictionary(aEmail,"email"));
    } catch (Exception e) {
      checkClient = null;
    }
    return checkClient;
  }
  


  public Main cancelNewAccount() {
    Main nextPage = (Main)pageWithName("Main");
    // Reverting drops the unsaved new client and any other pending edits before the page goes to
    // Main.
    ec().revert();   // Discard unsaved changes in the editing context.
    return nextPage;
  }

  // ****************  clientPermission Hides  ****************
  public boolean hideName() {
    // For new records the name, email and user-name fields are always shown whatever the
    // permission says. The other fields always consult the permission.
    if (isNew) {
      return false;
    } else {
      return clientPermission().name().equals(Permission.HIDE);
    }
  }

  public boolean hideEmail() {
    if (isNew) {
      return false;
    } else {
      return clientPermission().email_2().equals(Permission.HIDE);
    }
  }

  public boolean hidePhone() {
    return clientPermission().phone().equals(Permission.HIDE);
  }

  public boolean hidePhone2() {
    return clientPermission().phone2().equals(Permission.HIDE);
  }

  public boolean hideLocation() {
    return clientPermission().location().equals(Permission.HIDE);
  }

  public boolean hideRoom() {
    return clientPermission().room().equals(Permission.HIDE);
  }

  public boolean hideDepartment() {
    return clientPermission().department().equals(Permission.HIDE);
  }

  public boolean hideUserName() {
    if (isNew) {
      return false;
    } else {
      return clientPermission().userName_2().equals(Permission.HIDE);
    }
  }

  public boolean hidePassword() {
    return clientPermission().password_2().equals(Permission.HIDE);
  }

  public boolean userNameRequired() {
    // Integer.equals compares by value, so a null loginAttribute yields false.
    return new Integer(2).equals(preference().loginAttribute());
  }

  public String charset() {
    String charset = "UTF-8"; // In the event no preferences are in the db yet, use UTF-8 as default.
    // UTF-8 is returned when the session has no preference.
    if (((Session)session()).aPreference() != null) {
      charset = aPreference.charset();
    }
    return charset;
  }

}
