/*
 * Lets a user get a new password by e-mail address. submitEmail looks up Tech and Client accounts
 * by the lowercased address, scoped to a subscriber when the session carries one from a direct
 * action, and goes on only if exactly one account matches. resetPasswordForUser does the same for
 * the account in aUser. _attemptPasswordResetForUser refuses locked demo accounts and LDAP
 * clients, sets a random password and sends the reset message. It saves the new password only if
 * sending succeeds and reverts otherwise. showForm, showMessage and errorMessage decide what the
 * page displays.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class ForgotPassword extends WOComponent {

	protected static Logger _logger = LoggerUtils.getLogger(ForgotPassword.class);
	public boolean showForm, showMessage;
	public Client aClient;
	public String email;
	/**
	 * This is the session's default editing context, so the revert and saveChanges calls below
	 * also act on any other pending changes in it.
	 */
	public EOEditingContext ec = (EOEditingContext)session().defaultEditingContext();
	public Preference aPreference;
	public boolean emailNotFound;
	public String errorMessage = null;
    public boolean isLdapClient;
	/**
	 * Starts empty and is emptied again after a successful reset.
	 */
	public NSArray matchingUsers = NSArray.EmptyArray;
	public EOEnterpriseObject aUser;
	private NSDictionary _translationDict;


	public NSDictionary translationDict() {
		if (_translationDict == null)
			_translationDict = ((Session)session()).translationDict();
		return _translationDict;
	}

	public ForgotPassword(WOContext context) {
        super(context);
        // A fresh page shows the entry form with no message.
        setShowForm(true);
        setShowMessage(false);
    }

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Cleared so the next translationDict call during this render reads the dictionary from
		// the session again.
		_translationDict = null;
    	super.appendToResponse(aResponse, aContext);
    }

    public boolean showForm() {
    	return showForm;
    }
    
    public void setShowForm(boolean newShowForm) {
        showForm = newShowForm;
    }
    
    public boolean showMessage() {
    	return showMessage;
    }
    
    public void setShowMessage(boolean newShowMessage) {
        showMessage = newShowMessage;
    }

	public Client aClient() {
		return aClient;
	}

	public void setAClient(Client newAClient) {
		aClient = newAClient;		
	}

    public String email() {
    	return email;
    }
    
    public void setEmail(String newEmail) {
    	email = newEmail;
    }
    
    public WOComponent submitEmail() {

		// A null or blank address is ignored without any message.
		if (email == null || email.trim().equals(""))
			return null;
		
		// Clears the result of any earlier attempt before searching again.
		errorMessage = null;
		showMessage = false;

		// first look up an account having that e-mail address
		NSMutableDictionary bindings = new NSMutableDictionary();
		if (((Session)session()).subscriberIdFromDirectAction != null)
			bindings.setObjectForKey(((Session)session()).subscriberIdFromDirectAction, "subscriberId");
		bindings.setObjectForKey(email.toLowerCase(), "email");

		matchingUsers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "EmailSearch", bindings);
		NSArray matchingClients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client", "EmailSearch", bindings);
		// Techs and clients are searched separately and merged, techs first.
		matchingUsers = matchingUsers.arrayByAddingObjectsFromArray(matchingClients);

		if (matchingUsers.count() == 0){
			setShowMessage(true);
			errorMessage = (String)translationDict().objectForKey("fp.msg.noAccountFoundForAddress");
			return null;
		}
		
		// Matches are counted across both kinds of account. A tech and a client sharing one
		// address give a count of 2, and no reset happens.
		if (matchingUsers.count() > 1){
			setShowMessage(true);
			errorMessage =	(String)translationDict().objectForKey("fp.msg.moreThanOneAcctFound");
			return null;
		}
		
		// at this point we have exactly one account to send password info for
		_attemptPasswordResetForUser((EOEnterpriseObject)matchingUsers.objectAtIndex(0));
		
		return null;
    }   

    public WOComponent resetPasswordForUser() {
    	// aUser must be set before this action runs, because the reset dereferences it at once.
    	_attemptPasswordResetForUser(aUser);
    	return null;
    }
    
    private void _attemptPasswordResetForUser(EOEnterpriseObject user) {

    	// Refused only when the account's locked value is 1 and the application runs in demo mode.
    	if (new Integer(1).equals((Number)user.valueForKey("locked")) && AppProperties.isDemo()) {
			showMessage = true;
			errorMessage = (String)translationDict().objectForKey("fp.msg.featureUnavailableForDemoAcct");
			return;    		
    	}

    	// Client accounts authenticated through LDAP cannot be reset here.
    	if (user instanceof Client && ((Client)user).isLdapClient()) {
			showMessage = true;
			errorMessage = (String)translationDict().objectForKey("fp.msg.featureUnavailableForLDAPAcct");
			return;    		
    	}

    	String msgEmail = (String)user.valueForKey("email");

    	// The preference comes from the account's own subscriber and is put in the session, so
    	// later session lookups such as charset use it.
    	Preference aPreference = (Preference)user.valueForKeyPath("subscriber.preference");
		
		// reset the password
		String msgNewPassword = HelpdeskPasswordGenerator.randomPassword();
		// The new password exists only in the editing context until saveChanges below.
		user.takeValueForKey(msgNewPassword, "password");
		
		((Session)session()).setAPreference(aPreference);
		
		// now send an e-mail message with the account info
		NSMutableArray sendTo = new NSMutableArray(msgEmail);
		String fromAddress = aPreference.email();
		if (fromAddress == null) {
			fromAddress = "";
			_logger.error("Attempt to e-mail forgotten password to " + msgEmail + " without first setting the Help Desk email address.");
		}

		// figure out what kind of user we're dealing with
		HelpdeskUser aUser;
		if (user instanceof Client)
			aUser = (Client)user;
		else
			aUser = (Tech)user;
		
		// If sending throws, placeholder 1 is filled with the recipient list, 2 with the exception
		// message and 3 with the help desk contact info. The context is then reverted so the old
		// password stays valid.
		try {
			EmailMessages.sendPasswordResetMessage(aPreference, aUser, translationDict());
		} catch (Exception e) {
			_logger.error("", e);
			showMessage = true;
			errorMessage =  (String)translationDict().objectForKey("fp.msg.emailFailed");
			errorMessage = LocalizationUtils.replaceVar(errorMessage,1,sendTo);
			errorMessage = LocalizationUtils.replaceVar(errorMessage,2,e.getMessage());
			errorMessage = LocalizationUtils.replaceVar(errorMessage,3,aPreference.helpDeskContactInfo());
			ec.revert();
			return;
		}
		
		// commit pw change for acct
		ec.saveChanges();
		
		// Hiding the form marks the reset as done.
		setShowForm(false);
		
		matchingUsers = NSArray.EmptyArray;
    }

    /**
     * Leaves this page for the Main page.
     */
    public Main returnToLogin() {
    	return (Main)pageWithName("Main");
    }
    
    public Preference aPreference() {
    	return aPreference;
    }
    
    public void setAPreference(Preference newAPreference) {
    	aPreference = newAPreference;
    }
    
    public String acctInfoOnItsWayMsg() {
    	String msg = (String)((Session)session()).translationDict().objectForKey("fp.msg.acctInfoOnTheWay");
    	// Placeholder 1 becomes the address the user typed.
    	msg = LocalizationUtils.replaceVar(msg,1,email());
    	return msg;
    }
    
	public String charset() {
		// UTF-8 is used whenever the session has no preference yet.
		String charset = "UTF-8";// default value
		if ((((Session)session()).aPreference() != null))
			charset = ((Session)session()).aPreference().charset();
		return charset;
	}
    
}
