/*
 * Drives a ticket and a client through the modification handlers against the help-desk database.
 * It covers a refused reassignment by a plain tech, an admin edit that writes history and mails
 * the new tech, ticket deletes with and without permission, and a client save and delete. Each
 * TicketModificationHandler snapshots the ticket with updatePrevValuesDict before it is changed,
 * then runs performPreSaveTicketUpdating and saveChanges in that order. Subscriber 1's SMTP and
 * delete-confirmation preferences are set for a local GreenMail server and restored in finally.
 */
package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.ui.Application;
import com.icegreen.greenmail.util.GreenMail;
import com.webobjects.appserver.WOApplication;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;
import org.junit.jupiter.api.Test;

import javax.mail.internet.MimeMessage;

import static org.junit.jupiter.api.Assertions.*;

/** The ticket edit pipeline (history, reassignment mail, delete) and client save/delete. */
public class TicketPipelineTest {
    /**
     * This per-run prefix keeps names and mail addresses unique across runs against the same
     * database.
     */
    static final String U = "tp" + System.nanoTime();

    static Tech tech(EOEditingContext ec, Subscriber s, String name) {
        Tech t = (Tech) EOUtilities.createAndInsertInstance(ec, "Tech");
        t.setSubscriber(s);
        t.takeValueForKey(s.id(), "subscriberId");
        t.setFirstName(name);
        t.setLastName("Tech");
        t.setUserName(U + name);
        t.setEmail(U + name + "@localhost");
        // The tech asks for mail on reassignment, and Ben's copy of that mail is what the test
        // waits for.
        t.takeValueForKey(1, "emailOnTicketReassignment");
        t.takeValueForKey(0, "inactive");
        return t;
    }

    /**
     * All history entry texts are joined with | so that one contains check can search them all.
     */
    static String history(JobTicket t) {
        StringBuilder b = new StringBuilder();
        for (Object o : t.historyentries()) b.append(((HistoryEntry) o).entryText()).append('|');
        return b.toString();
    }

    @Test
    void editReassignDeleteTicketAndDeleteClient() throws Exception {
        // the help-desk application names itself in the mails
        if (!(WOApplication.application() instanceof Application)) new Application();
        HelpDeskDBLoader.createOrUpdateDatabase(null);
        int port;
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) { port = ss.getLocalPort(); }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        EOEditingContext ec = MDSEditingContext.newEditingContext("ticketPipeline");
        Subscriber s = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
        Preference pref = s.preference();
        // emailDeleteConfirmation is among the saved keys because it is set to 0 below.
        String[] keys = { "smtpHostAddress", "smtpPort", "smtpAuthTypeId", "email", "emailDeleteConfirmation" };
        Object[] saved = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) saved[i] = pref.storedValueForKey(keys[i]);
        try {
            pref.setSmtpHostAddress("localhost");
            pref.setSmtpPort(Integer.valueOf(port));
            pref.takeValueForKey(Preference.SMTP_ANONYMOUS, "smtpAuthTypeId");
            pref.setEmail("helpdesk@localhost");
            pref.takeValueForKey(0, "emailDeleteConfirmation");
            Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", HelpDeskDBLoader.ADMIN_USER_NAME);
            Tech amy = tech(ec, s, "Amy");
            Tech ben = tech(ec, s, "Ben");
            // These are the first two priority types of subscriber 1 in fetch order; the ticket
            // starts at the first and is moved to the second.
            NSArray prios = ec.objectsWithFetchSpecification(new EOFetchSpecification("PriorityType",
                EOQualifier.qualifierWithQualifierFormat("subscriberId = 1", null), null));
            PriorityType p1 = (PriorityType) prios.objectAtIndex(0), p2 = (PriorityType) prios.objectAtIndex(1);
            Client client = (Client) EOUtilities.createAndInsertInstance(ec, "Client");
            client.setSubscriber(s);
            client.setSubscriberId(s.id());
            client.setEmail(U + "cli@localhost");
            JobTicket t = (JobTicket) EOUtilities.createAndInsertInstance(ec, "JobTicket");
            t.setSubscriber(s);
            t.setSubscriberId(s.id());
            t.setSubject(U + " broken screen");
            t.setStatustype(pref.statusTypeOpen());
            t.setPrioritytype(p1);
            t.setProblemtype((com.bravelin.whd.ProblemType) ec.objectsWithFetchSpecification(new EOFetchSpecification("ProblemType",
                EOQualifier.qualifierWithQualifierFormat("subscriberId = 1", null), null)).objectAtIndex(0));
            t.setReportDate(new NSTimestamp());
            // The ticket is due 86400000 ms, one day, after now.
            t.setDueDate(new NSTimestamp(System.currentTimeMillis() + 86400000L));
            t.setClientReporter(client);
            t.setClientTech(amy);
            ec.saveChanges();

            // a tech may not hand someone else's ticket to another tech
            TicketModificationHandler byAmy = new TicketModificationHandler(ec, t, amy);
            byAmy.updatePrevValuesDict();
            t.setClientTech(ben);
            assertThrows(TicketModificationHandler.IllegalTicketChangeException.class,
                () -> byAmy.performPreSaveTicketUpdating(null, new DialogMessage(), false));
            // The refused change is undone, and the ticket is Amy's again.
            assertSame(amy, t.clientTech());

            // the admin changes priority and reassigns: history entries, reassignment mail to the new tech
            TicketModificationHandler h = new TicketModificationHandler(ec, t, admin);
            h.updatePrevValuesDict();
            t.setPrioritytype(p2);
            t.setClientTech(ben);
            // The returned array is passed on to saveChanges as its last argument.
            NSArray closed = h.performPreSaveTicketUpdating(null, new DialogMessage(), false);
            DialogMessage dialog = new DialogMessage();
            h.saveChanges(dialog, false, false, closed);
            assertFalse(dialog.isShowingErrorMessage(), dialog.message());
            assertTrue(dialog.message().contains("saved successfully"), dialog.message());
            String hist = history(t);
            // History records the new priority's name and the reassignment to Ben.
            assertTrue(hist.contains(p2.priorityTypeName()), hist);
            assertTrue(hist.contains("Assigned to") && hist.contains("Ben"), hist);
            assertTrue(mail.waitForIncomingEmail(5000, 1), dialog.message());
            boolean benMailed = false;
            // Ben's message is recognized by its first recipient and a subject that mentions the
            // reassignment.
            for (MimeMessage m : mail.getReceivedMessages())
                benMailed |= m.getAllRecipients()[0].toString().contains(U + "Ben@localhost") && m.getSubject().contains("Reassigned");
            assertTrue(benMailed);

            // delete: refused without the permission, done with it
            dialog = new DialogMessage();
            // Ben lacks the delete permission, so the dialog says so and the deleted flag stays
            // unset; a null flag is counted as 0.
            new TicketModificationHandler(ec, t, ben).deleteTicket(dialog);
            assertTrue(dialog.message().contains("permission"), dialog.message());
            assertNotEquals(1, t.deleted() == null ? 0 : t.deleted().intValue());
            // The admin is given the delete permission, and the delete runs through the handler
            // made for the admin.
            admin.takeValueForKey(1, "allowTechTicketDelete");
            h.deleteTicket(dialog = new DialogMessage());
            assertTrue(dialog.message().contains("deleted successfully"), dialog.message());
            // Deleting sets deleted to 1 and adds a history entry naming who deleted the ticket.
            assertEquals(1, t.deleted().intValue());
            assertTrue(history(t).contains("Deleted by"), history(t));

            // client delete needs the tech's permission
            ClientModificationHandler.ErrorWhileDeletingClientException ce = assertThrows(
                ClientModificationHandler.ErrorWhileDeletingClientException.class,
                () -> new ClientModificationHandler(ec, client, ben, false).deleteClient());
            // Ben has no client delete permission, so deleteClient throws with a message saying
            // so.
            assertTrue(ce.getMessage().contains("permission"));
            client.setFirstName("Cora");
            // A plain save by the admin stores the new first name.
            new ClientModificationHandler(ec, client, admin, false).saveChanges();
            admin.takeValueForKey(1, "allowTechClientDelete");
            // With the permission granted, the client is deleted.
            new ClientModificationHandler(ec, client, admin, false).deleteClient();
            // A fresh editing context reads the stored row: the client keeps the saved name and
            // has deleted set to 1, so it is marked rather than removed.
            EOEditingContext other = new EOEditingContext();
            Client fresh = (Client) EOUtilities.objectWithPrimaryKeyValue(other, "Client", client.valueForKey("clientId"));
            assertEquals("Cora", fresh.firstName());
            assertEquals(1, ((Number) fresh.valueForKey("deleted")).intValue());
        } finally {
            for (int i = 0; i < keys.length; i++) pref.takeStoredValueForKey(saved[i], keys[i]);
            ec.saveChanges();
            mail.stop();
        }
    }
}
