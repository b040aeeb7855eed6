/*
 * Base of the tabs of the ticket editor: the ticket is the aJobTicket binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class TicketDetailsTab extends WOComponent {

    public TicketDetailsTab(WOContext aContext) {
        super(aContext);
    }

    public JobTicket aJobTicket() {
        return (JobTicket) valueForBinding("aJobTicket");
    }
}
