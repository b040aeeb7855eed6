/*
 * Runs the inventory import screen. Each render re-reads the "ec" binding and creates an
 * InventoryImporter once per component instance, from the session's preference and current tech,
 * in the public helpDeskImporter field. Bindings are read on demand, not pushed. When the parent
 * binds nothing, the component falls back to the session's default editing context and its own
 * DialogMessage. saveAction commits that context and cancelAction discards it; both keep the user
 * on the current page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.InventoryImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

public class ImportInventory extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(ImportInventory.class);

	/**
	 * While this stays true, saveAction commits only the context that ec() returns, and the branch
	 * that walks parent contexts is skipped.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	public HelpDeskImporter helpDeskImporter;

	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

    public ImportInventory(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the cache makes ec() read the "ec" binding afresh for every response, so a
		// parent that supplies a different context on a later request is used.
		_ecCache = null;
		if (helpDeskImporter == null) {
			helpDeskImporter = new InventoryImporter(((Session)session()).aPreference(), ((Session)session()).currentTech());
		}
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
		    	_logger.debug("ImportInventory: No 'ec' binding provided; using session-default editing context.");
	    		_ecCache = session().defaultEditingContext();
	    	}
	    }
	    return _ecCache;
    }

    /**
     * This cache is never cleared, so the first message object resolved is kept for the
     * component's lifetime.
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

	public WOComponent saveAction() {
		String msg = "";
		try {
			ec().saveChanges();

			if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY == false) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}

			msg = "Changes have been saved.";
			dialogMessageObject().displayInfoMessage(msg);
		} catch (Exception e) {
			// Any failure reverts the whole context, discarding every unsaved change in it. A
			// failing revert is only logged, so the user still sees the message.
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("ImportInventory: " + msg, e);
			dialogMessageObject().displayErrorMessage(msg);
			try {
				ec().revert();
			} catch (Exception e2) {
				_logger.error("ImportInventory: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}

		// A null result redisplays the current page with the message.
		return null;
	}

	public WOComponent cancelAction() {
		ec().revert();
		return null;
	}
}
