/*
 * Static entry points for ticket notification email. The creation path picks a client or tech
 * message descriptor by the executor's user kind and hands it, with the ticket's preference, to
 * EmailMessageController.
 */
package com.bravelin.whd;

import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.TechCreationEmailMessageDescriptor;

public class EmailNotificationManager {

	/**
	 * The executor is cast to Client or Tech according to isClientUser, so it must be an instance
	 * of the matching class. The empty EmailResults created first is always replaced by the
	 * controller's results.
	 */
	public static EmailResults sendCreationNotificationsForTicket(JobTicket aJobTicket, HelpdeskUser executor) {
	    EmailResults results = new EmailResults(); //this represents no results - no message were sent.
        if (executor.isClientUser()) {
            results = EmailMessageController.sendMessagesForDescriptor(new ClientCreationEmailMessageDescriptor(aJobTicket, (Client) executor, null), aJobTicket.preference());
        } else {
            results = EmailMessageController.sendMessagesForDescriptor(new TechCreationEmailMessageDescriptor(aJobTicket, (Tech) executor, null), aJobTicket.preference());
        }
        
        return results;
	}
	
	public static void sendUpdateNotificationsForTicket(JobTicket ticket, HelpdeskUser executor) {
		if (executor.isClientUser()) {
		} else {
		}
	}
	
	public static void sendEscalationNotificationsForTicket(JobTicket ticket, HelpdeskUser executor, JobTicket.ResponsibleParty oldParty, JobTicket.ResponsibleParty newParty) {
		
	}
	
	public static void sendReassignmentNotificationsForTicket(JobTicket ticket, HelpdeskUser executor, JobTicket.ResponsibleParty oldParty, JobTicket.ResponsibleParty newParty) {
		
	}

	public static void sendDeletionNotificationsForTiket(JobTicket ticket, HelpdeskUser executor) {
		
	}
}
