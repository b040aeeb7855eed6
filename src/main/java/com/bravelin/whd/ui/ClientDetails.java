/*
 * Shows, creates, edits and deletes one help-desk client. aClient() turns the display group's
 * selected object into a local instance in this component's own editing context, or creates and
 * selects a new client when nothing is selected. clientModificationHandler() wraps that same
 * client and is rebuilt only when the client instance changes. appendToResponse works out editMode
 * from the tech's edit right and the editMode binding, and invokeAction writes it back to the
 * parent. New clients are saved through insertClient, existing ones through the handler; either
 * way, when searchResultsHandledExternally is true the saved client is handed to parentObject as
 * clientReporter and the window is hidden.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.ClientModificationHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientPermission;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.HelpdeskPasswordGenerator;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;

import java.util.Locale;

import org.apache.log4j.Logger;

public class ClientDetails extends DetailComponent {

	protected static Logger _logger = LoggerUtils.getLogger(ClientDetails.class);

	/**
	 * Read once from the session in the constructor and passed to every modification handler built
	 * later.
	 */
	public boolean demoMode;
	public Locale selectedLocale;
	/**
	 * Set from the page: 2 means the tech types the password; any other value makes insertClient
	 * generate one, which overwrites anything typed.
	 */
	public Integer passwordResetSelection;
	
	/**
	 * refreshClientInfo sets these to true; hideWindow becomes true only after a client is handed
	 * to an external parent.
	 */
	public boolean ticketsFirstView;
	public boolean assetsFirstView;
	public boolean clientFirstView;
	public boolean hideWindow;

	/**
	 * showAsset, showTicket and redisplayClient each turn exactly one show flag on and the other
	 * two off.
	 */
	public boolean showClientPanel;
	public boolean showAssetPanel;
	public boolean showTicketPanel;
	public boolean ticketPanelFirstView;
	public boolean assetPanelFirstView;
	
	private static final String _FIRST_VIEW_KEY = "firstView";
	private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
	private static final String _PARENT_OBJECT_KEY = "parentObject";
    
	/**
	 * Created on first use and owned by this component; every client edited here is a local
	 * instance in it.
	 */
	private EOEditingContext _ec = null;
    
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec 
				= MDSEditingContext.newEditingContext("clientDetailEc");
		}
		return _ec;
	}

	public ClientDetails(WOContext context) {
		super(context);
		demoMode = ((Session) session()).demoMode();
		bindings.setObjectForKey(((Session) session()).subscriber().id(), "subscriberId");
	}

	/**
	 * Returning false turns off automatic binding sync, so bindings move only through the explicit
	 * valueForBinding and setValueForBinding calls below.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext){
		((Session) session()).setIsListVisibleForContextId(false, aContext.contextID());
		// Only an allowTechClientEdit of exactly 1 grants edit rights; null or any other value
		// leaves the page read-only.
		if (!new Integer(1).equals(currentTech().allowTechClientEdit())) {
			editMode = false;
		}
		
		// refreshClientInfo sets the firstView binding back to false, so later renders of the same
		// client skip this step.
		if (Boolean.TRUE.equals(firstView())) {
			refreshClientInfo();
		}
		
		// Calling aClient() here can itself create and select a new client when the display group
		// has no selection.
		if (aClient().isNew()) {
			editMode = true;
		} else {
			// A missing binding counts as false, so existing clients open read-only unless the
			// parent asks for edit mode.
			Boolean editModeBinding = (Boolean)valueForBinding("editMode");
			if (editModeBinding == null) {
				editModeBinding = Boolean.FALSE;
			}
			editMode = editModeBinding;
		}
		
		// The binding may have switched edit mode back on; techs without edit rights stay read-only.
		if (!new Integer(1).equals(currentTech().allowTechClientEdit())) {
			editMode = false;
		}
		
		super.appendToResponse(aResponse, aContext);
	}
	
    /**
     * Actions such as passwordReset change editMode during this phase; pushing it to the binding
     * afterwards lets the next appendToResponse read it back.
     */
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		WOActionResults results = super.invokeAction(aRequest, aContext);
		if (canSetValueForBinding("editMode")) {
			setValueForBinding(new Boolean(editMode), "editMode");
		}
		return results;
	}
	
	public Boolean firstView() {
		return (Boolean)valueForBinding(_FIRST_VIEW_KEY);
	}
	
	public EOEnterpriseObject parentObject() {
		return (EOEnterpriseObject)valueForBinding(_PARENT_OBJECT_KEY);
	}
	
	private Client _aClientLocalInstance = null;
	private Object _prevSelectedObject = null;
	
	/**
	 * Get the current Client.
	 *	Performance optimization: doesn't actually refetch the client
	 *	if the selection in the underlying display group hasn't changed.
	 */
	public Client aClient() {
		// Compared by identity with the previous selection. When there is no selection,
		// _createNewClient selects the new client, so the next call finds selectedObject equal to
		// _prevSelectedObject and returns the cached client instead of creating another.
		Object selectedObject = detailItemDG().selectedObject();
		if (selectedObject == null) {
			_aClientLocalInstance = _createNewClient();
			_prevSelectedObject = _aClientLocalInstance;
			editMode = true;
			selectedTabName = "Client Info";
		} else if (selectedObject != _prevSelectedObject) {
			_aClientLocalInstance = (Client)EOUtilities.localInstanceOfObject(ec(), (Client)selectedObject);
			_prevSelectedObject = selectedObject;
		}
		
		return _aClientLocalInstance;
	}

	private Client _createNewClient() {
		// The subscriber is brought into ec() because EOF relationships must join objects in the
		// same editing context.
		Subscriber localSubscriber = (Subscriber)EOUtilities.localInstanceOfObject(ec(), ((Session) session()).subscriber());
		Client newClient = new Client();
		ec().insertObject(newClient);
		newClient.setSubscriber(localSubscriber);
		detailItemDG().setSelectedObject(newClient);
		return newClient;
	}
	
	private ClientModificationHandler _clientModificationHandler = null;
	private Client _prevClient = null;
	
	public ClientModificationHandler clientModificationHandler() {		
		Client currentClient = aClient();
		// Identity check: a new selection or a newly created client gets a fresh handler; repeated
		// calls for the same client reuse it.
		if (currentClient != _prevClient) {
			_clientModificationHandler 
				= new ClientModificationHandler(ec(), currentClient, currentTech(), demoMode);
			_prevClient = currentClient;
		}
		return _clientModificationHandler;
	}
	
	public void refreshClientInfo(){
		hideWindow = false;
		clientFirstView = true;
		ticketsFirstView = true;
		assetsFirstView = true;
		showClientPanel = true;
		setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
	}
	
	/**
	 * Each failing step shows a message and returns null, which keeps the page in place with the
	 * client still inserted and unsaved.
	 */
	public WOComponent insertClient() {
		dialogMessageObject().clearMessage();

		Preference aPreference = ((Session) session()).aPreference();
		
		_logger.debug("ec() = " + ec());
		_logger.debug("session.subscriber = " + ((Session) session()).subscriber());
		
		aClient().setSubscriber((Subscriber)EOUtilities.localInstanceOfObject(ec(), ((Session) session()).subscriber()));
				
		_logger.debug("passwordResetSelection = " + passwordResetSelection);
        if (!passwordResetSelection.equals(new Integer(2))) {
        	_logger.debug("generating password");
        	String newPassword = HelpdeskPasswordGenerator.passwordForUserAndPreference(aClient(), aPreference);
            aClient().setPassword(newPassword);
        }
        else {
            if ( MDSUtils.isEmptyOrNullString(aClient().password()) ) {
                dialogMessageObject().displayErrorMessage("You must provide a password.");
                return null;
            }
        }

        // Required-field rules come from the client's subscriber preference; a missing field
        // appends the exception message and stops the insert.
        ClientPermission clientPermission = aClient().subscriber().preference().clientPermission();
        
        try {
            clientPermission.validateRequiredFields(
            	((Session) session()).currentTech(),
            	aClient(),
            	((Session) session()).translationDict());
        } catch (Permission.RequiredAttributeNotProvidedException e) {
            dialogMessageObject().appendMessage(e.getMessage(), 3, false);
            return null;
        }
        
        // The validator writes its own messages into dialogMessageObject; a true result only stops
        // the insert.
        if (ClientValidator.isErrorWhileHandlingUserValidation(aClient(), dialogMessageObject(), ((Session) session()).translationDict())) {
            return null;
        }
        
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            // Revert discards the pending insert and other unsaved edits in ec(), so a failed save
            // leaves nothing half-written.
            ec().revert();
            _logger.error("Problem inserting new client " + ex);
            dialogMessageObject().appendMessage("There was a problem adding the client " + ex, 
            	3, false);
            return null;
        } 
        
        // The login name is read through the key the preference names and is shown together with
        // the password.
        String msgUserName = (String)aClient().valueForKey(aPreference.loginAttributeString());
        dialogMessageObject().appendMessage("The client was added successfully and can log in with " 
        	+ aPreference.friendlyLoginAttributeString().toLowerCase() + " \"" + msgUserName 
            + "\" and password \"" + aClient().password() + "\".<br><br>", 1, false);
        
        String fromAddress = aPreference.email();
        // By this point the client is already saved; returning here skips the e-mail, the
        // display-group insert and the parent handoff.
        if (fromAddress == null) {
        	fromAddress = "";
            _logger.error("Attempt to e-mail password to " + aClient().email() 
            	+ " without first setting the Help Desk email address.");
            dialogMessageObject().appendMessage("However, login information could not be mailed to " 
            	+ aClient().email() + " because the Help Desk email address has not been specified. (See " 
            	+ "Preferences > E-Mail.)", 3, false);
            return null;
        }
        
        // Mail is sent only when emailOnAccountCreation equals 1; a mail failure is reported, but
        // the saved client stands.
        if (new Integer(1).equals(aPreference.emailOnAccountCreation())) {
            try {
            	EmailMessages.sendNewClientMessageIfEnabled(aPreference, aClient(), aClient().translationDictionaryFromLastLogin());
                dialogMessageObject().appendMessage("An e-mail has been sent to "+ aClient().email() + ".", 1, false);
            }
            catch (Exception e) {
                dialogMessageObject()
                	.appendMessage("However, an error occurred while attempting to e-mail "
                	               + "login information to " + aClient().email() + ": "
                	               + e.toString(), 1, false);
            }
        }
        
        // Index 0 makes the new client appear first in the list.
        detailItemDG().insertObjectAtIndex(aClient(), 0);

        if (Boolean.TRUE.equals(searchResultsHandledExternally())) {
        	// The parent's editing context gets its own local instance, because the parent's
        	// relationship must point at an object in that context.
        	parentObject().takeValueForKey(
        			(Client)EOUtilities.localInstanceOfObject(parentObject().editingContext(), aClient()), 
        			"clientReporter");
        	parentObject().takeValueForKey(Boolean.TRUE, "assigningNewEntity");
            hideWindow = true;
        }
        
		return null;
	}
	
	/**
	 * New clients are routed to insertClient. Existing ones go through the required-value check,
	 * then validation, then the handler's save, and the first failure shows an error and stops.
	 */
	public WOComponent saveChanges() {
		if (aClient().isNew()) {
			return insertClient();
		}
		
		dialogMessageObject().clearMessage();

		try {
			clientModificationHandler().checkForRequiredValues(((Session) session()).translationDict());
		} catch (ClientModificationHandler.RequiredValueException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}
		
		if (clientModificationHandler().isErrorWhileValidatingClient(dialogMessageObject(), ((Session) session()).translationDict())) {
			return null;
		}
		
		try {
			clientModificationHandler().saveChanges();
		} catch (ClientModificationHandler.ErrorWhileSavingChangesException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}
				
		if (Boolean.TRUE.equals(searchResultsHandledExternally())) {
        	parentObject().takeValueForKey(
        			(Client)EOUtilities.localInstanceOfObject(parentObject().editingContext(), aClient()), 
        			"clientReporter");
        	parentObject().takeValueForKey(Boolean.TRUE, "assigningNewEntity");
            hideWindow = true;
		} else {
			dialogMessageObject().appendMessage("The record was updated successfully.", 1, false);
		}
		
		return null;

	}
    public WOComponent passwordReset(){
    	// Sets the client's password to its e-mail address through the handler, which saves it,
    	// mails the client and appends its own messages to this one; edit mode is turned off.
    	setEditMode(false);
        dialogMessageObject().displayInfoMessage("The Password has been set to the Client E-mail address");
        clientModificationHandler().resetPasswordTo(aClient().email(), ((Session) session()).aPreference(), dialogMessageObject());
    	return null;
    }
    
    /**
     * asset Panel Click
     */
	public WOComponent showAsset(){  
		this.showAssetPanel = true;
		this.showTicketPanel = false;
		this.showClientPanel = false;
		assetPanelFirstView = true;
		return null;
	}
	/**
	 * Ticket Panel Click
	 */
	public WOComponent showTicket(){  
		this.showTicketPanel = true;
		this.showAssetPanel = false;
		this.showClientPanel = false;
		ticketPanelFirstView = true;
		return null;
	}
	public WOComponent redisplayClient(){
		this.showClientPanel = true;
		this.showAssetPanel = false;
		this.showTicketPanel = false;
		return null;
	}
	
	/**
	 * The display group selection is removed and cancel() called only after the handler's delete
	 * succeeds; a handler error leaves both untouched.
	 */
	public WOComponent deleteClient() {
		// FIXME: Display an alert!
		
		try {
			clientModificationHandler().deleteClient();
		} catch (ClientModificationHandler.ErrorWhileDeletingClientException e) {
			dialogMessageObject().displayErrorMessage(e.getMessage());
			return null;
		}
		
		detailItemDG().deleteSelection();
		cancel();
		
		return null;
	}
	
	public Boolean searchResultsHandledExternally() {
		return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
	}
	
	public WOComponent nextItem() {
		// Raising firstView makes the next render run refreshClientInfo; the new selection makes
		// aClient() resolve a different local instance.
		setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		detailItemDG().selectNext();
		return null;
	}
	
	public WOComponent previousItem() {
		setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
		detailItemDG().selectPrevious();
		return null;
	}
}
