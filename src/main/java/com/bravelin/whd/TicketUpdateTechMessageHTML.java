/*
 * HTML variant of the tech update message, adding a last-item check for the status links.
 */
package com.bravelin.whd;

import com.webobjects.appserver.WOContext;

public class TicketUpdateTechMessageHTML extends TicketUpdateTechMessage {

    public TicketUpdateTechMessageHTML(WOContext context) {
        super(context);
    }

	public boolean isHtmlMessage()	{
		return true;
	}

	public Boolean formatForCalendar = null;

	public int statusTypeLinkIndex;

	/**
	 * With 3 links, only index 2 returns true.
	 */
	public boolean aStatusTypeLinkIsLastItem() {
		if (statusTypeLinks().count() == (statusTypeLinkIndex + 1)) {
			return true;
		}
		return false;
	}

}
