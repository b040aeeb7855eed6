/*
 * Drives the mail-to-ticket daemon end to end against the shared GreenMail server. It registers a
 * mailbox and an enabled IMAP account pointing at GreenMail, mails in a request and runs the
 * daemon once. It then checks the ticket the daemon created and the receipt sent back to the
 * client. A tech reply whose subject names the ticket and a status must update that same ticket
 * rather than open a second one. A client reply must mail only the assigned tech. The account is
 * switched off at the end so later daemon runs leave this mailbox alone.
 */
package com.bravelin.whd.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.whd.Client;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;

import org.junit.jupiter.api.Test;

/** Mail into the help desk's IMAP box becomes a ticket; a tech reply with the subject syntax updates it. */
class EmailTicketDaemonTest extends DaemonTestSupport {

    @Test
    void mailBecomesTicketAndTechReplyChangesStatus() throws Exception {
        // The GreenMail login must match the account's user name and password set below, or the
        // daemon cannot read the box.
        mail.setUser("helpdesk@localhost", "helpdesk", "secret");
        EmailAccount account = new EmailAccount();
        ec.insertObject(account);
        account.setEmailEnabled(Integer.valueOf(1));
        account.setEmailHost("localhost");
        // GreenMail's test setup has its own IMAP port, so the port is read from the running
        // server instead of being written in.
        account.setPort(Integer.valueOf(mail.getImap().getPort()));
        account.setMailTicketsProtocol(EmailAccount.IMAP_ACCOUNT);
        account.setUseSsl(Integer.valueOf(0));
        account.setUserName("helpdesk");
        account.setPassword("secret");
        account.setMailTicketsEmail("helpdesk@localhost");
        account.setEmailDaemonTimeoutCounter(Integer.valueOf(0));
        subscriber().addObjectToBothSidesOfRelationshipWithKey(account, "emailAccounts");
        Client client = new Client();
        ec.insertObject(client);
        client.setSubscriber(subscriber());
        client.setSubscriberId(subscriber().id());
        client.setFirstName("Mia");
        client.setLastName("Mailer");
        client.setEmail("mia@localhost");
        // Everything is saved before any mail is sent. The client's address is the sender of the
        // first mail, and that is how the reporter asserted below is matched.
        ec.saveChanges();

        GreenMailUtil.sendTextEmail("helpdesk@localhost", "mia@localhost", "Printer on fire", "Please help.", mail.getSmtp().getServerSetup());
        runDaemon(new WHDEmailTicketDaemon(new Object()));

        NSArray tickets = EOUtilities.objectsMatchingKeyAndValue(ec, "JobTicket", "subject", "Printer on fire");
        assertEquals(1, tickets.count());
        JobTicket ticket = (JobTicket) tickets.objectAtIndex(0);
        assertSame(client, ticket.clientReporter());
        assertEquals("Please help.", ticket.questionText());
        assertSame(pref().statusTypeOpen(), ticket.statustype());
        // the client gets the creation receipt
        assertTrue(TicketDaemonsTest.mailTo("mia@localhost", "Printer on fire"));

        // The subject carries the ticket id and a status after "Re:". It is sent from the address
        // the other tests use for the admin tech, so the daemon handles it as a tech update.
        GreenMailUtil.sendTextEmail("helpdesk@localhost", "admin@localhost",
            "Re: Ticket:" + ticket.jobTicketId() + " Status:Resolved", "Replaced the fuser.", mail.getSmtp().getServerSetup());
        runDaemon(new WHDEmailTicketDaemon(new Object()));

        assertSame(pref().statusTypeResolved(), ticket.statustype());
        // There is still exactly one ticket with this subject, so the reply changed the existing
        // ticket instead of creating another.
        assertEquals(1, EOUtilities.objectsMatchingKeyAndValue(ec, "JobTicket", "subject", "Printer on fire").count());

        // a client's reply mails the assigned tech as his level says, not a level tech who wants no client-update mail
        Tech cuz = tech("Cuz", "cuz-tech@localhost");
        Tech lev = tech("Lev", "lev-tech@localhost");
        // This level tech opts out of client-update mail, while the level below asks to copy both
        // the assigned tech and the level techs.
        lev.__setEmailOnClientUpdate(Preference.NO_EMAIL_ON_CLIENT_UPDATES);
        TechGroupLevel level = new TechGroupLevel();
        ec.insertObject(level);
        level.setLevel(Integer.valueOf(1));
        level.setSendClientUpdateToTechBoolean(true);
        level.setSendClientUpdateToLevelTechsBoolean(true);
        level.addObjectToBothSidesOfRelationshipWithKey(lev, "techs");
        ticket.setTechGroupLevel(level);
        ticket.setClientTech(cuz);
        ec.saveChanges();
        GreenMailUtil.sendTextEmail("helpdesk@localhost", "mia@localhost",
            "Re: Ticket:" + ticket.jobTicketId(), "Still smoking.", mail.getSmtp().getServerSetup());
        runDaemon(new WHDEmailTicketDaemon(new Object()));
        // Traced: one message reaches the assigned tech and none reaches the level tech, although
        // the level has both send flags on.
        assertEquals(1, mail.getReceivedMessagesForDomain("cuz-tech@localhost").length);
        assertEquals(0, mail.getReceivedMessagesForDomain("lev-tech@localhost").length);

        // Disabling the account keeps any later daemon run in this store from polling the mailbox
        // again.
        account.setEmailEnabled(Integer.valueOf(0));
        ec.saveChanges();
    }

    /**
     * Returns an unsaved tech of subscriber 1 with a name and mail address; the caller saves it
     * together with its other changes.
     */
    private static Tech tech(String name, String email) {
        Tech tech = new Tech();
        ec.insertObject(tech);
        subscriber().addObjectToBothSidesOfRelationshipWithKey(tech, "techs");
        tech.setFirstName(name);
        tech.setLastName("Tech");
        tech.setEmail(email);
        return tech;
    }
}
