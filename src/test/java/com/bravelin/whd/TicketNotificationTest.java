/*
 * Sends real mail through a GreenMail SMTP server on a free local port and checks who receives the
 * ticket-creation notices. Preference 1's SMTP host, port, auth type and sender address are
 * pointed at that server. They are put back in the finally from the stored values saved first. One
 * ticket is notified twice: created by its client it reaches client and tech, created by a tech
 * for himself only the client. The run prefix U keeps addresses and the subject apart from other
 * runs' messages.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.util.EmailResults;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;
import org.junit.jupiter.api.Test;

import javax.mail.internet.MimeMessage;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Creating a ticket mails its client and its assigned tech through the preference's SMTP server. */
public class TicketNotificationTest {
    /**
     * Nanosecond-clock prefix for user names, addresses and the ticket subject, unique to this
     * run.
     */
    static final String U = "tn" + System.nanoTime();

    /**
     * Inserts an active tech who wants mail on ticket assignment, with names built from the
     * prefix; for example "Tina" gives address U+"Tina@localhost".
     */
    static Tech tech(EOEditingContext ec, Subscriber s, String name) {
        Tech t = (Tech) EOUtilities.createAndInsertInstance(ec, "Tech");
        t.setSubscriber(s);
        t.takeValueForKey(s.id(), "subscriberId");
        t.setFirstName(name);
        t.setLastName("Tech");
        t.setUserName(U + name);
        t.setEmail(U + name + "@localhost");
        t.takeValueForKey(1, "emailOnTicketAssignment");
        t.takeValueForKey(0, "inactive");
        return t;
    }

    /**
     * Collects the first recipient of each received message whose subject contains subjectPart; a
     * message with several recipients adds only its first.
     */
    static List<String> recipients(GreenMail mail, String subjectPart) throws Exception {
        List<String> to = new ArrayList<String>();
        for (MimeMessage m : mail.getReceivedMessages())
            if (m.getSubject().contains(subjectPart)) to.add(m.getAllRecipients()[0].toString());
        return to;
    }

    @Test
    void creationMailsReachClientAndAssignedTech() throws Exception {
        HelpDeskDBLoader.createOrUpdateDatabase(null);
        int port;
        // Opening a socket on port 0 and closing it yields a free port number for GreenMail to
        // bind.
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) { port = ss.getLocalPort(); }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        EOEditingContext ec = MDSEditingContext.newEditingContext("ticketNotify");
        Subscriber s = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
        Preference pref = s.preference();
        // The stored values of these four keys are kept so the finally can write them back with
        // takeStoredValueForKey, bypassing the setters.
        String[] keys = { "smtpHostAddress", "smtpPort", "smtpAuthTypeId", "email" };
        Object[] saved = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) saved[i] = pref.storedValueForKey(keys[i]);
        try {
            pref.setSmtpHostAddress("localhost");
            pref.setSmtpPort(Integer.valueOf(port));
            // Anonymous authentication, since the test server is sent mail with no login.
            pref.takeValueForKey(Preference.SMTP_ANONYMOUS, "smtpAuthTypeId");
            pref.setEmail("helpdesk@localhost");
            Tech tech = tech(ec, s, "Tina");
            Tech creator = tech(ec, s, "Carl");
            Client client = (Client) EOUtilities.createAndInsertInstance(ec, "Client");
            client.setSubscriber(s);
            client.setSubscriberId(s.id());
            client.setFirstName("Cleo");
            client.setLastName("Client");
            client.setEmail(U + "cleo@localhost");
            JobTicket t = (JobTicket) EOUtilities.createAndInsertInstance(ec, "JobTicket");
            t.setSubscriber(s);
            t.setSubscriberId(s.id());
            t.setSubject(U + " printer jammed");
            t.setStatustype(pref.statusTypeOpen());
            t.setReportDate(new NSTimestamp());
            t.setClientReporter(client);
            t.setClientTech(tech);
            // The client is flagged to be mailed, which is what brings the receipt to Cleo.
            t.setSendClientEmail(1);
            // Saved before sending so the ticket, its client and techs are stored when the notices
            // are built.
            ec.saveChanges();

            // a client creates the ticket: receipt to the client, notice to the tech
            EmailResults r = EmailNotificationManager.sendCreationNotificationsForTicket(t, client);
            // Waits up to 5 seconds for two messages; false means fewer arrived in time.
            assertTrue(mail.waitForIncomingEmail(5000, 2));
            List<String> to = recipients(mail, U + " printer jammed");
            assertEquals(2, to.size(), to.toString());
            assertTrue(to.stream().anyMatch(a -> a.contains(U + "cleo@localhost")), to.toString());
            assertTrue(to.stream().anyMatch(a -> a.contains(U + "Tina@localhost")), to.toString());
            // The returned results must list both addresses as To recipients.
            assertEquals(2, r.toRecipients().count());

            // a tech creates it for himself: only the client hears of it
            mail.reset();
            // Making the creator the assigned tech is what suppresses the tech notice in this
            // second case.
            t.setClientTech(creator);
            EmailNotificationManager.sendCreationNotificationsForTicket(t, creator);
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            to = recipients(mail, U + " printer jammed");
            assertEquals(1, to.size(), to.toString());
            assertTrue(to.get(0).contains(U + "cleo@localhost"));
        } finally {
            // Restores the saved values in the same order as the keys, then saves, even when an
            // assertion failed.
            for (int i = 0; i < keys.length; i++) pref.takeStoredValueForKey(saved[i], keys[i]);
            ec.saveChanges();
            mail.stop();
        }
    }
}
