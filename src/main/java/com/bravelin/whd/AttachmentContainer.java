/*
 * Callback contract that is told, along with the editing user, after an attachment is added and
 * before one is deleted.
 */
package com.bravelin.whd;

public interface AttachmentContainer {

	public void handleAttachmentWasAdded(Attachment attachment, HelpdeskUser editingUser);
	public void handleAttachmentWillBeDeleted(Attachment attachment, HelpdeskUser editingUser);
	
}
