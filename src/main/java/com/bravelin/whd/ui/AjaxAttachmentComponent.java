/*
 * Receives one uploaded file and attaches it to a container object. Its settings are plain fields
 * filled through setters before display, and setPreference also sets the upload limit of the Ajax
 * file request handler as a JVM-wide system property. actionFinishUpload checks the request's
 * content length header and then the data itself. Only when both are within maxAttachmentSize
 * times 1024000 bytes does it create an attachment in the container's editing context, and saving
 * is left to the owner of that context. Subclasses can react to empty or oversized uploads through
 * the two hook methods.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Attachment;
import com.bravelin.whd.AttachmentContainer;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

import er.ajax.AjaxUploadProgress;

import org.apache.log4j.Logger;

public class AjaxAttachmentComponent
	extends WOComponent
{
	private static final Logger _logger = LoggerUtils.getLogger( AjaxAttachmentLinks.class );
	/**
	 * For serialization
	 */
	static final long serialVersionUID = 1L;

	private AttachmentContainer _attachmentContainer;
	private String _attachmentEntityName;
	private String _attachmentRelationshipKey;
	private Preference _preference;
	private HelpdeskUser _currentUser;

	public String filePath;
	public NSData fileData;
    public AjaxUploadProgress uploadProgress;
    public Attachment anAttachment;
    /**
     * Set when an upload is refused for size, and never reset in this class.
     */
    public boolean fileTooLarge;	// flag to indicate attachment reached max size
    
	
	
    public AjaxAttachmentComponent( WOContext context )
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
		return _attachmentContainer;
	}
	
	public void setAttachmentContainer( AttachmentContainer value )
	{
		_attachmentContainer = value;
	}

	public String attachmentEntityName()
	{
		return _attachmentEntityName;
	}
	
	public void setAttachmentEntityName( String value )
	{
		_attachmentEntityName = value;
	}
	
	public String attachmentRelationshipKey()
	{
		return _attachmentRelationshipKey;
	}
	
	public void setAttachmentRelationshipKey( String value )
	{
		_attachmentRelationshipKey = value;
	}	
	
	public Preference preference()
	{
		return _preference;
	}
	
	public void setPreference( Preference value )
	{
		_preference = value;
		// Set the max bytes that the request handler will allow
		//  (preference().maxAttachmentSize() * 1024000).
		System.setProperty( "er.ajax.AjaxFileRequestHandler.maxUploadSize", _preference.maxAttachmentSize().intValue() * 1024000 + "" );
	}
	
	public HelpdeskUser currentUser()
	{
		return _currentUser;
	}
	
	public void setCurrentUser( HelpdeskUser value )
	{
		_currentUser = value;
	}
	
	public WOComponent actionFinishUpload()
	{
		_logger.debug( "AjaxAttachmentLinks.actionFinishUpload()" );
		
		// The header is checked first, then the actual data length below, against the same limit.
		if ( MDSUtils.contentLengthHeaderExceedsMaximum( context().request(), preference().maxAttachmentSize().intValue() * 1024000 ) )
		{
			_handleAttachmentTooLarge();
			_logger.debug( "Content length header for attachment exceeds maximum size." );
			return null;
		}

		// With an empty or null filePath, the attachment gets that value unchanged as its name.
		String fileName = filePath;
		if ( !MDSUtils.isEmptyOrNullString( filePath ) )
		{
			// Keep only the file name, without any path
			fileName = MDSUtils.fileNameFromPath( MDSUtils.decodeHtmlUnicode( filePath ) );
		}
		
		// Null or zero-length data creates no attachment; only the overridable hook runs.
		if ( ( fileData == null ) || ( fileData.length() == 0 ) )
		{
			_logger.debug( "Attachment length is 0." );
			_handleAttachmentEmpty();
			return null;
		}
		else if ( fileData.length() > preference().maxAttachmentSize().intValue() * 1024000 )
		{
			_logger.debug( "Attachment exceeds maximum size." );
			_handleAttachmentTooLarge();
			return null;
		}
		else
		{
			 // fileData !=null && fileData.length() != 0	
			EOEnterpriseObject eo = ( EOEnterpriseObject )attachmentContainer();
			EOEditingContext ec = eo.editingContext();
			_logger.debug( "AjaxAttachmentLinks.actionFinishUpload(): Inserting ticket attachment into ec '" + ec + "'..." );
			// The attachment is created in the container's own editing context, so the
			// relationship below joins objects of one context; nothing is saved here.
			Attachment attachment = ( Attachment )EOUtilities.createAndInsertInstance( ec, attachmentEntityName() );
			attachment.setFileData( fileData );
			attachment.setFileName( fileName );
			attachment.setUploadDate( new NSTimestamp() );
			eo.addObjectToBothSidesOfRelationshipWithKey( ( EOEnterpriseObject )attachment, attachmentRelationshipKey() );
			
			AttachmentContainer container = attachmentContainer();
			// Called after the relationship is set, so the container already holds the attachment
			// when it is notified.
			container.handleAttachmentWasAdded( attachment, currentUser() );
			
			return null;
		}

	}

	protected void _handleAttachmentEmpty()
	{
		// Does nothing by default; subclasses may override.
	}
	
	protected void _handleAttachmentTooLarge()
	{
		fileTooLarge = true;
		// Expects uploadProgress to be set before this runs.
		uploadProgress.setFailure( new Exception( "Attachment exceeds maximum size." ) );
	}	
}
