/*
 * Lists the attachments of a container object, deletes one, and opens the upload page for more.
 * Every setting is read from the component's bindings on each call rather than kept in fields.
 * showAttachmentWindow copies those values into the upload component, which holds them as plain
 * fields.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Attachment;
import com.bravelin.whd.AttachmentContainer;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

import er.ajax.AjaxUploadProgress;

import org.apache.log4j.Logger;

public class AjaxAttachmentLinks
	extends WOComponent
{
	private static final Logger _logger = LoggerUtils.getLogger( AjaxAttachmentLinks.class );
	/**
	 * For serialization
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Binding names that the accessors below read through valueForBinding.
	 */
	public static final String ATTACHMENT_CONTAINER_KEY = "attachmentContainer";
	public static final String ATTACHMENT_ENTITY_NAME_KEY = "attachmentEntityName";
	public static final String ATTACHMENT_RELATIONSHIP_KEY_KEY = "attachmentRelationshipKey";
	public static final String PREFERENCE_KEY = "preference";
	public static final String CURRENT_USER_KEY = "currentUser";

	public String filePath;
	public NSData fileData;
    public AjaxUploadProgress uploadProgress;
    public Attachment anAttachment;
    
	
    public AjaxAttachmentLinks( WOContext context )
	{
		super( context );
	}

	public boolean synchronizesVariablesWithBindings()
	{
		// we dont use setValueForBinding so we need to pull
		return false;
	} 
	
	public AttachmentContainer attachmentContainer()
	{
		return ( AttachmentContainer )valueForBinding( ATTACHMENT_CONTAINER_KEY );
	}
	
	public String attachmentEntityName()
	{
		return ( String )valueForBinding( ATTACHMENT_ENTITY_NAME_KEY );
	}
	
	public String attachmentRelationshipKey()
	{
		return ( String )valueForBinding( ATTACHMENT_RELATIONSHIP_KEY_KEY );
	}
	
	public Preference preference()
	{
		return ( Preference )valueForBinding( PREFERENCE_KEY );
	}
	
	public HelpdeskUser currentUser()
	{
		return ( HelpdeskUser )valueForBinding( CURRENT_USER_KEY );
	}
	
	public NSArray attachments()
	{
		// Reads the relationship named by the attachmentRelationshipKey binding straight from the
		// container object.
		return ( NSArray )( ( EOEnterpriseObject )attachmentContainer() ).storedValueForKey( attachmentRelationshipKey() );
	}
	
	/**
	 * Acts on anAttachment, which must be set before the action runs. The link is removed from
	 * both sides first, the container is notified, and only then is the object deleted in the
	 * container's editing context; no save happens here.
	 */
	public WOComponent actionDeleteAttachment()
	{
		EOEnterpriseObject eo = ( EOEnterpriseObject )attachmentContainer();
		eo.removeObjectFromBothSidesOfRelationshipWithKey( ( EOEnterpriseObject )anAttachment, attachmentRelationshipKey() );
		attachmentContainer().handleAttachmentWillBeDeleted( anAttachment, currentUser() );
		eo.editingContext().deleteObject( ( EOEnterpriseObject )anAttachment );
	    return null;
	}
	
	public WOComponent showAttachmentWindow()
	{
		AjaxAttachmentComponent nextPage = ( AjaxAttachmentComponent )pageWithName( "AjaxAttachmentComponent" );
		// setPreference also sets the upload size limit property for the request handler.
		nextPage.setPreference( preference() );
		nextPage.setCurrentUser( currentUser() );
		nextPage.setAttachmentContainer( attachmentContainer() );
		nextPage.setAttachmentEntityName( attachmentEntityName() );
		nextPage.setAttachmentRelationshipKey( attachmentRelationshipKey() );
		return nextPage;
	}
}
