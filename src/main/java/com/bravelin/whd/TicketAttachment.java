/*
 * Persistent attachment record holding an uploaded file's bytes, name, content type and upload
 * date, linked to a job ticket and, optionally, a bulk action. Its one rule is in setFileName: the
 * name is passed, along with the width MDSDatabaseUtils reports for the fileName attribute of this
 * entity, to MDSUtils.filenameStrippedToWidth, and the result is stored.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

public class TicketAttachment extends MDSGenericRecord implements Attachment {
	public TicketAttachment() {
		super();
	}

  private String _filenameStrippedForAttributeInEntity(String filename, String attribute, String entityName) {

    // A null name becomes an empty string before the width is applied.
    filename = (filename == null ? "" : filename);

    int width = 0;
    // If the model lookup cannot find the attribute, it is treated as an internal error and
    // rethrown unchecked, so setFileName fails and stores nothing.
    try {
      width = MDSDatabaseUtils.widthOfAttributeInEntity(attribute, entityName);
    }
    catch (NoSuchFieldException e) {
      throw new RuntimeException("INTERNAL ERROR: " + e, e);
    }

    return MDSUtils.filenameStrippedToWidth(filename, width);
  }

  public String sizeString() {
    String sizeStr = "";
    // Returns an empty string when no file data is held.
    if (fileData() != null) {
      sizeStr = MDSUtils.sizeStringForByteCount(fileData().length());
    }

    return sizeStr;
  }
  
	public NSData fileData() {
		return (NSData)storedValueForKey("fileData");
	}

	public void setFileData(NSData value) {
		takeStoredValueForKey(value, "fileData");
	}

	public String fileName() {
		return (String)storedValueForKey("fileName");
	}

	public void setFileName(String value) {
    takeStoredValueForKey(_filenameStrippedForAttributeInEntity(value, "fileName", this.entityName()), "fileName");
	}

	public String contentType() {
		return (String)storedValueForKey("contentType");
	}

	public void setContentType(String value) {
		takeStoredValueForKey(value, "contentType");
	}

	public JobTicket jobticket() {
		return (JobTicket)storedValueForKey("jobticket");
	}

	public void setJobticket(JobTicket value) {
		takeStoredValueForKey(value, "jobticket");
	}
  
  public TicketBulkAction ticketBulkAction() {
    return (TicketBulkAction)storedValueForKey("ticketBulkAction");
  }

  public void setTicketBulkAction(TicketBulkAction value) {
    takeStoredValueForKey(value, "ticketBulkAction");
  }
  
	public NSTimestamp uploadDate() {
		return (NSTimestamp)storedValueForKey("uploadDate");
	}

	public void setUploadDate(NSTimestamp value) {
		takeStoredValueForKey(value, "uploadDate");
	}
}
