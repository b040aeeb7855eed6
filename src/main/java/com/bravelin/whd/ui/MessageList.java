/*
 * Shows the current tech's messages in a paged list and lets the user create, edit and soft-delete
 * them. The display group is filled from currentTech().messageList() in the constructor, after
 * each deletion, and before a render whenever it is empty. New messages are built in a private
 * editing context that ec() creates on first use. editMessage() and newMessage() only set
 * aMessageToEdit and editorVisible and return null, so the same page renders again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class MessageList extends ListComponent {
	protected static Logger _logger = LoggerUtils.getLogger( MessageList.class );
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _EC_KEY = "ec";
	public Message aMessage;
	public Message aMessageToEdit;
	public Tech aTech;
	public TechGroup aTechGroup;
	public String audienceString;

	public MessageList(WOContext context) {
        super(context);
        updateMessageList();
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext) {
    	/* Each time the component is about to render, we check whether the
    	 * list display group is empty, and if so we call updateMessageList(). */
        if ( listVisible() ) {
        	// A list that is not empty keeps its contents and batch position between renders, so
        	// it is only reloaded here when it is empty.
        	if ( MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
        		updateMessageList();
        	}
        }
        super.appendToResponse( aResponse, aContext );
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    /**
     * Created on the first ec() call and kept for the life of the component, so newMessage() and
     * deleteMessage() always work in one context.
     */
    private EOEditingContext _ecCache = null;
    @Override
    public EOEditingContext ec () {
    	if ( _ecCache == null ) {
    		_ecCache = MDSEditingContext.newEditingContext( "messageListEc" );
    	}
    	return _ecCache;
    }
    
	/**
	 * Returns the local instance array of all techgroups in the 
	 * current editingContext.
	 * @return the array returned by techGroupArray() instantiated
	 * into the current editing context.
	 */
    public NSArray localTechGroupArray() {
    	return MDSUtils.localInstancesOfObjects( ec(), techGroupArray() );
    }
    
    /**
     * Null until editMessage() or newMessage() sets it to TRUE; nothing in this class sets it
     * back.
     */
    public Boolean editorVisible = null;

    public WOComponent updateMessageList() {
    	// The batch index is saved before the array is replaced and restored afterwards, so the
    	// user stays on the same page. Batching is set to 0 while the array loads. Example: on
    	// batch 3 at 10 per batch, the list reloads and shows batch 3 again. immutableClone()
    	// gives the group a fixed copy, so later changes to the tech's list appear only on the
    	// next refresh.
    	int currentBatchIndex = listDG.currentBatchIndex();
    	listDG.setNumberOfObjectsPerBatch( 0 );
    	listDG.setObjectArray( currentTech().messageList().immutableClone() );
    	listDG.setNumberOfObjectsPerBatch( 10 );
    	listDG.setCurrentBatchIndex( currentBatchIndex );
    	// Row shading restarts on an unshaded row after every refresh.
    	rowColorGenerator.setStartRowShaded(false);
    	return null;
    }
    
    public WOComponent editMessage() {
    	editorVisible = Boolean.TRUE;
    	// No local copy is made in ec(); aMessageToEdit is the same object as aMessage.
    	aMessageToEdit = aMessage;
    	return null;
    }
    
    public WOComponent newMessage() {
    	editorVisible = Boolean.TRUE;
    	// Discard any unsaved changes before creating the new message.
    	ec().revert();
    	// The message is inserted into ec() before any relationship is set, so the related objects
    	// can be local instances in the same context.
    	aMessageToEdit = new Message();
    	ec().insertObject( aMessageToEdit );
    	// Both ends of each relationship must live in one editing context, so currentTech() and
    	// subscriber are first brought into ec() as local instances.
    	aMessageToEdit.addObjectToBothSidesOfRelationshipWithKey(
    			MDSUtils.localInstanceOfObject( ec(), currentTech() ), 
    			"creator" );
    	aMessageToEdit.addObjectToBothSidesOfRelationshipWithKey(
    			MDSUtils.localInstanceOfObject( ec(), subscriber ), 
    			"subscriber" );
    	return null;
    }
    
    public MessageViewer showMessageViewer() {
		MessageViewer nextPage = (MessageViewer)pageWithName( "MessageViewer" );
		// The viewer's tab methods display the arrays filled here, so this must run before the
		// viewer renders.
		nextPage.initNewAndAllMessagesArrays();
		return nextPage;
	}

    public WOComponent deleteMessage() {
    	// The message is only flagged with deleted = 1. The change is then saved and the list is
    	// reloaded from currentTech().messageList().
    	MDSUtils.localInstanceOfObject( ec(), aMessage ).setDeleted( new Integer(1) );
    	ec().saveChanges();
    	updateMessageList();
    	return null;
    }
}
