/*
 * Runs the parts import screen. It keeps a PartImporter, built once from the session's preference
 * and current tech, in helpDeskImporter. It resolves the editing context from the "ec" binding on
 * every render, falling back to the session default. saveAction commits that context and reports
 * through a bound or locally created DialogMessage, reverting the context if the save throws.
 * cancelAction simply reverts.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.PartImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

public class ImportParts extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(ImportParts.class);

	/**
	 * As long as this is true, only the ec() context is saved and parent contexts are left
	 * untouched.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	public HelpDeskImporter helpDeskImporter;

	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

  	public ImportParts(
		WOContext context
	) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Resetting the cache per render makes a replaced "ec" binding take effect on the next
		// response instead of keeping a stale context.
		_ecCache = null;
		if (helpDeskImporter == null) {
			helpDeskImporter = new PartImporter(((Session)session()).aPreference(), ((Session)session()).currentTech());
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
		    	_logger.debug("ImportParts: No 'ec' binding provided; using session-default editing context.");
	    		_ecCache = session().defaultEditingContext();
	    	}
	    }
	    return _ecCache;
    }

    /**
     * Resolved once and never reset, so later changes to the dialogMessageObject binding are not
     * seen.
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
			// On failure the revert drops all pending edits in the context. A revert error is
			// logged separately so the failure message still reaches the dialog.
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("ImportParts: " + msg, e);
			dialogMessageObject().displayErrorMessage(msg);
			try {
				ec().revert();
			} catch (Exception e2) {
				_logger.error("ImportParts: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}

		// Returning null keeps the user on this page.
		return null;
	}

	public WOComponent cancelAction() {
		ec().revert();
		return null;
	}
}
