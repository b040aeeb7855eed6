/*
 * Client-import page that caches one importer, since building it queries the database heavily. The
 * constructor registers the page as a refresh listener for the session's subscriber, and
 * performRefresh drops the cache. appendToResponse also drops the cache on a first view and clears
 * that flag. It then builds a ClientImporter from the session's preference and current tech
 * whenever the cache is empty.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.RefreshFlagListener;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.ClientImporter;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class ClientImport extends DetailComponent implements RefreshFlagListener {
	
	public DialogMessage dialogMessage;
	
	/**
	 * Name of the binding that signals a first view; the page sets it back to false after using
	 * it.
	 */
	public static String IS_FIRST_VIEW_KEY = "isFirstView";
	
	// This object hits the database quite a bit, so cache it at the page level.
	//  It also needs to be flushed upon switching subscribers!
	public HelpDeskImporter helpDeskImporter = null;
	
	/** Implement hooks to control refreshing. */
	
	public void performRefresh() {
		System.err.println("ClientImport.performRefresh()");
		helpDeskImporter = null;
	}

	public ClientImport(WOContext context) {
		super(context);
		RefreshFlagHandler.addToRefreshFlagListeners("Client Importer", this, ((Session) session()).subscriber().id());
	}
		
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public boolean isFirstView() {
		// Only Boolean.TRUE counts; an unbound or null value means not a first view.
		return Boolean.TRUE.equals(valueForBinding(IS_FIRST_VIEW_KEY));
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		Integer.parseInt(aContext.contextID());

		if (isFirstView()) {
			System.err.println("ClientImport.appendToResponse(): Is first view!");
			helpDeskImporter = null;
			setValueForBinding(Boolean.FALSE, IS_FIRST_VIEW_KEY);
		}
		
		// Rebuilt lazily, so several refreshes between renders cost only one construction, on the
		// next render.
		if (helpDeskImporter == null) {
			helpDeskImporter = new ClientImporter(
				((Session) session()).aPreference(),
				((Session) session()).currentTech());
		}
		
		super.appendToResponse(aResponse, aContext);
	}

	public void displayMessage(String message, int messageType, boolean showButton) {
		dialogMessage.displayMessage(message, messageType, showButton);
	}
}
