/*
 * The tickets as an invoice (PDF output of the ticket print), downloaded under fileName.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class Invoice extends JobTicketPrint {

    public String fileName = "Invoice";

    public Invoice(WOContext aContext) {
        super(aContext);
    }

    public void setFileName(String value) {
        fileName = value;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        aResponse.setHeader("attachment; filename=\"" + fileName + ".pdf\"", "content-disposition");
    }
}
