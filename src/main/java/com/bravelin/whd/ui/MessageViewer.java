/*
 * Shows the current tech's messages under two tabs, unread and all, and records in the session
 * which tab was last viewed. initNewAndAllMessagesArrays() takes the tech's unread and visible
 * messages once. The tab methods then point messagesToDisplay at one of those arrays and set the
 * two button image paths. Before each render, appendToResponse chooses the tab. A one-time
 * override forces the unread tab. Otherwise the session state decides, and when no state is
 * recorded the unread tab is used if the tech has unread messages.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class MessageViewer extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger( MessageViewer.class );
    
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	public NSArray messagesToDisplay;
	/**
	 * These are assigned only in initNewAndAllMessagesArrays() and never on later renders, so
	 * switching tabs shows the same two arrays.
	 */
	private NSArray _newMessagesAtFirstView;
	private NSArray _allMessagesAtFirstView;
	public String allMessagesButtonPath;
	public String newMessagesButtonPath;
	public boolean unreadTabSelected;
    
    public MessageViewer(WOContext context) {
        super(context);
	}
    
	/**
	 * Unless this runs before the first render, as MessageList.showMessageViewer() does, both tab
	 * methods set messagesToDisplay to null.
	 */
	public void initNewAndAllMessagesArrays() {
		_newMessagesAtFirstView = aTech().unreadMessages();
		_allMessagesAtFirstView = aTech().visibleMessages();
	}
	
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext) {
    	if ( showUnreadMessagesOverride ) {
    		/* Show the unread tab once when requested; otherwise show the
    		 * tab that was last viewed.
    		 */
    		goUnreadMessages();
    		// Cleared after one use, so later renders go through _showLastViewedTab() and keep the
    		// tab the user picks.
    		showUnreadMessagesOverride = false;
    	}
    	else {
    		_showLastViewedTab();
    	}
        super.appendToResponse( aResponse, aContext );
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    /**
     * Set to true through setShowUnreadMessagesOverride(). appendToResponse sets it back to false
     * once it has forced the unread tab.
     */
    public boolean showUnreadMessagesOverride = false;
    public void setShowUnreadMessagesOverride( boolean value ) {
    	showUnreadMessagesOverride = value;
    }

    private EOEditingContext _ecCache = null;
    /**
     * Created on the first call and reused, so aTech() and any changes made here stay in the one
     * context this component owns.
     */
    public EOEditingContext ec () {
    	if ( _ecCache == null ) {
    		_ecCache = MDSEditingContext.newEditingContext( "messageViewerEc" );
    	}
    	return _ecCache;
    }
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject () {
    	/* Takes the DialogMessage from the binding, or creates a new one
    	 * if none is bound.
    	 */
    	if ( _dialogMessageObjectCache == null ) {
    		// Cached after the first lookup, so the binding is read only once per component
    		// instance.
    		_dialogMessageObjectCache = 
    			(DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY );
    		if ( _dialogMessageObjectCache == null ) {
    			_dialogMessageObjectCache = new DialogMessage();
    		}
    		
    	}
    	return _dialogMessageObjectCache;
    }
    public Message aMessage;
	Tech _aTech = null;
    public Tech aTech () {
    	// Cached on first use. The session's current tech is brought into ec() as a local
    	// instance, so its unread and visible messages are read through this component's context.
    	if ( _aTech == null ) {
    		_aTech = MDSUtils.localInstanceOfObject(
    				ec(),
    				((Session)session()).currentTech() );
    	}
    	return _aTech;
    }

	/**
	 * Session state 1 means the unread tab and 2 means the all-messages tab, and the toggle moves
	 * to the other one. Example: state 1 calls goReadMessages(), which sets the state to 2. A null
	 * or any other state leaves the view unchanged.
	 */
	public WOComponent toggleMessagViewer() {
		if ( Integer.valueOf(1).equals(((Session)session()).messageViewerState())) {
			goReadMessages();
			return null;
		}
		if ( Integer.valueOf(2).equals(((Session)session()).messageViewerState())) {
			goUnreadMessages();
			return null;
		}
		return null;
	}
    
	public WOComponent goReadMessages() {
		((Session)session()).setMessageViewerState( Integer.valueOf(2) );
		// The choice is stored in the session, so later renders, including those of a new viewer
		// page, reopen this tab.
		messagesToDisplay = _allMessagesAtFirstView;
		newMessagesButtonPath = "/helpdesk/message/new_messages_button_up.gif";
		allMessagesButtonPath = "/helpdesk/message/all_messages_button_down.gif";
		unreadTabSelected = false;
		return null;
	}
	
	public WOComponent goUnreadMessages() {
		((Session)session()).setMessageViewerState( Integer.valueOf(1) );
		messagesToDisplay = _newMessagesAtFirstView;
		newMessagesButtonPath = "/helpdesk/message/new_messages_button_down.gif";
		allMessagesButtonPath = "/helpdesk/message/all_messages_button_up.gif";
		unreadTabSelected = true;
		return null;
	}
	
	private void _showLastViewedTab() {
		// The unread check chooses a tab only when no state is recorded. Either branch sets the
		// state, so the switch below applies the same tab again. Example: state null with unread
		// messages calls goUnreadMessages(), the state becomes 1, and case 1 calls it once more.
		if ( ((Session)session()).messageViewerState() == null && aTech().hasUnreadMessages() ) {
		   	goUnreadMessages();
		} else if ( ((Session)session()).messageViewerState() == null && !aTech().hasUnreadMessages() ) {
				goReadMessages();
		}
		if ( ((Session)session()).messageViewerState() != null ) {
			// Any value other than 1 or 2 leaves messagesToDisplay and the button paths as they
			// were.
			switch (((Session)session()).messageViewerState().intValue()) {
			case 1:  goUnreadMessages(); break;
			case 2:  goReadMessages(); break;
			default: break;
			}			
		}
	}
}
