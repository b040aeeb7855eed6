/*
 * Lets a client save or discard pending message changes. The editing context comes from the "ec"
 * binding, or from the session's default context when that is unbound. Results are reported
 * through a DialogMessage taken from the "dialogMessageObject" binding, or one this component
 * creates. appendToResponse clears only the editing-context cache, so each render reads the
 * binding again. hideMessages marks the client messages as viewed on the session.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

public class ClientMessageViewer extends WOComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(ClientMessageViewer.class);

	/**
	 * While this is true, saveAction saves only ec() itself and not its parent contexts.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	
    public Message aMessage;
    
	public ClientMessageViewer(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing this cache lets a parent bind a different editing context between renders.
		_ecCache = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	private EOEditingContext _ecCache = null;
	
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				
				_logger.debug("ClientMessageViewer: No '" + _EC_KEY
					+ "' binding provided; using session-default editing context.");
				
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}
	
	/**
	 * Cached for the whole life of the component; a DialogMessage created here when the binding is
	 * missing is seen only by this component.
	 */
	DialogMessage _dialogMessageObjectCache = null;
	
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return _dialogMessageObjectCache;
	}
	
	/**
	 * On failure the error is logged and ec() reverted; a failure during revert is only logged.
	 * The message is shown as information on success and as an error on failure.
	 */
	public WOComponent saveAction() {

		String msg = "";
		
		try {
			ec().saveChanges();
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while( (parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
			dialogMessageObject().displayInfoMessage(msg);
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("ClientMessageViewer: " + msg, e);
			dialogMessageObject().displayErrorMessage(msg);

			try {
				ec().revert();
			} catch (Exception e2) {
				_logger.error("ClientMessageViewer: An error occurred while attempting to revert "
					+ "editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		
		return null;	
	}
	
	public WOComponent cancelAction() {		
		// Throws away all uncommitted changes in ec(), including ones made elsewhere in the same
		// context.
		ec().revert();
		return null;
	}
	
	public WOComponent hideMessages() {
		((Session) session()).setClientMessagesViewed(true);
		return null;
	}
}
