/*
 * Base of the small detail panels of a ticket (the aJobTicket binding).
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TicketAssetDetail extends WOComponent {

    public TicketAssetDetail(WOContext aContext) {
        super(aContext);
    }

    public JobTicket aJobTicket() {
        return (JobTicket) valueForBinding("aJobTicket");
    }
}
