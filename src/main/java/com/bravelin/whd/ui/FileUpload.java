package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSTimestamp;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class FileUpload extends TicketAttachmentComponent {

	private static final Logger _logger = LoggerUtils.getLogger(FileUpload.class);
	public FAQAttachment aFAQAttachment;
	public FAQ aFAQ;

	public InputStream inputStream;

	public FileUpload(WOContext context) {
        super(context);
    	
    }

	public void setAFAQAttachment(FAQAttachment newFAQAttachment) {
		aFAQAttachment = newFAQAttachment;
	}
	
	public WOComponent uploadFile() {
		if (MDSUtils.isEmptyOrNullString(aFilePath))
			return null;
		// first barrier: check the Content-Length header
		if (MDSUtils.contentLengthHeaderExceedsMaximum(context().request(),
				aPreference().maxAttachmentSize().intValue() * 1024000)) {
			fileTooLarge = true;
			return null;
		}
		// now get the file name and contents
	    aFAQAttachment.setFileName(MDSUtils.fileNameFromPath(MDSUtils.decodeHtmlUnicode(aFilePath)));
		aFAQAttachment.setFileData(MDSUtils.dataFromInputStream(inputStream));
		// second barrier: if, for some reason, we get to here but there's no data, display a failure message
		if (aFAQAttachment.fileData().length() == 0){
			setUploadComplete(false);
			return null;
		}
		// third barrier: check the actual size of the data received
		if (aFAQAttachment.fileData().length() > aPreference().maxAttachmentSize().intValue() * 1024000) {
			_logger.debug("Attachment size of " + aFAQAttachment.fileData().length() +
					"B exceeds max attachment size of " + aPreference().maxAttachmentSize() + "MB");
			fileTooLarge = true;
			uploadAttempted = true;
			return null;
		}
		// if we've got here, no barriers stopped us
		ec().insertObject(aFAQAttachment);
		aFAQAttachment.setUploadDate(new NSTimestamp());
		aFAQAttachment.addObjectToBothSidesOfRelationshipWithKey(aFAQ, "faq"); 
		setUploadComplete(true);
		uploadAttempted = true;
		return null;
	}

    public void setAFAQ(FAQ newAFAQ) {
        aFAQ = newAFAQ;
    }

    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            setAFAQAttachment(new FAQAttachment());
        	defaultAction = false;
        }

    }
}
