/*
 * Builds a leveled tech group, a problem type and a ticket in the help-desk database. It then
 * escalates the ticket step by step with TicketEscalationHandler, checking each time where the
 * ticket lands, which tech gets it and what history is written. It also checks which mail goes out
 * when a TicketModificationHandler saves the ticket. Subscriber 1's SMTP preferences point at a
 * GreenMail server on a free port and are restored in finally. The last part calls
 * TicketAssignmentHandler directly to show how a level's auto-assign setting picks the tech.
 */
package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.ui.Application;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;
import org.junit.jupiter.api.Test;

import javax.mail.internet.MimeMessage;

import static org.junit.jupiter.api.Assertions.*;

/** TicketEscalationHandler walks a ticket up its tech group's levels through TicketAssignmentHandler. */
public class TicketEscalationTest {
    /**
     * This per-run prefix goes into user names, mail addresses and record names, so records left
     * by earlier runs in the same database neither clash with nor get matched as this run's.
     */
    static final String U = "esc" + System.nanoTime();

    /**
     * Creates an active tech of subscriber s whose user name and mail address start with the run
     * prefix; that address is what the test later looks for among received messages.
     */
    static Tech tech(EOEditingContext ec, Subscriber s, String name) {
        Tech t = (Tech) EOUtilities.createAndInsertInstance(ec, "Tech");
        t.setSubscriber(s);
        t.takeValueForKey(s.id(), "subscriberId");
        t.setFirstName(name);
        t.setLastName("Tech");
        t.setUserName(U + name);
        t.setEmail(U + name + "@localhost");
        t.takeValueForKey(0, "inactive");
        return t;
    }

    /**
     * This is a null-safe check for an escalation entry; types are compared by int value because
     * they are Number objects that need not be the same instance.
     */
    static boolean isEscalation(Object o) {
        Number type = ((HistoryEntry) o).type();
        return type != null && type.intValue() == HistoryEntry.TECH_ESCALATION.intValue();
    }

    /** The newest escalation history entry of the ticket. */
    static HistoryEntry escalation(JobTicket t) {
        // The loop keeps the last match in history order, or returns null when the ticket has no
        // escalation entry.
        HistoryEntry last = null;
        for (Object o : t.historyentries())
            if (isEscalation(o)) last = (HistoryEntry) o;
        return last;
    }

    /**
     * Used to show that an escalation attempt beyond the lead tech adds no new entry.
     */
    static int escalations(JobTicket t) {
        int n = 0;
        for (Object o : t.historyentries()) if (isEscalation(o)) n++;
        return n;
    }

    @Test
    void escalateWalksLevelsToLeadTechWithHistoryAndMail() throws Exception {
        // The help-desk Application class is required, so a new one is made unless it is already
        // the running application.
        if (!(WOApplication.application() instanceof Application)) new Application();
        // The schema is created or updated before any fetch; subscriber 1 and the admin tech are
        // looked up right after.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
        int port;
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) { port = ss.getLocalPort(); }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        EOEditingContext ec = MDSEditingContext.newEditingContext("ticketEscalation");
        Subscriber s = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
        Preference pref = s.preference();
        // These four preferences are changed below, so their stored values are copied first and
        // written back in finally, leaving the original mail settings for other tests.
        String[] keys = { "smtpHostAddress", "smtpPort", "smtpAuthTypeId", "email" };
        Object[] saved = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) saved[i] = pref.storedValueForKey(keys[i]);
        try {
            pref.setSmtpHostAddress("localhost");
            pref.setSmtpPort(Integer.valueOf(port));
            pref.takeValueForKey(Preference.SMTP_ANONYMOUS, "smtpAuthTypeId");
            pref.setEmail("helpdesk@localhost");
            Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", HelpDeskDBLoader.ADMIN_USER_NAME);
            Tech ann = tech(ec, s, "Ann"), bob = tech(ec, s, "Bob");
            Tech max = tech(ec, s, "Max"), lea = tech(ec, s, "Lea");

            // a leveled group: level 1 (Ann), level 2 (Bob, auto-assigned), manager Max; lead tech Lea
            TechGroup group = (TechGroup) EOUtilities.createAndInsertInstance(ec, "TechGroup");
            group.setName(U + "Network");
            group.setSubscriber(s);
            group.setManager(max);
            ec.saveChanges(); // the store links the levels made on insertion to their group
            TechGroupLevel one = group.levelOne();
            assertNotNull(one, "a new group has a first level");
            one.addObjectToBothSidesOfRelationshipWithKey(ann, "techs");
            // Level two is built by hand: it auto-assigns to its own techs and sends mail to the
            // tech on escalation.
            TechGroupLevel two = new TechGroupLevel();
            ec.insertObject(two);
            two.setLevel(Integer.valueOf(2));
            two.setTechGroup(group);
            two.setAutoAssign(Integer.valueOf(TechGroupLevel.LEVEL_TECH));
            two.setSendTechEmail(Integer.valueOf(1));
            two.addObjectToBothSidesOfRelationshipWithKey(bob, "techs");
            // A second save after adding level two lets level one find it as its next level.
            ec.saveChanges();
            assertSame(two, one.nextLevel());
            ProblemType type = (ProblemType) EOUtilities.createAndInsertInstance(ec, "ProblemType");
            type.setProblemTypeName(U + "Router");
            type.setSubscriber(s);
            type.setSubscriberId(s.id());
            type.setTechgroup(group);
            // The problem type's client is set to Lea, and the lead-tech step later hands the
            // ticket to her.
            type.setClient(lea);

            Client client = (Client) EOUtilities.createAndInsertInstance(ec, "Client");
            client.setSubscriber(s);
            client.setSubscriberId(s.id());
            client.setEmail(U + "cli@localhost");
            JobTicket t = (JobTicket) EOUtilities.createAndInsertInstance(ec, "JobTicket");
            t.setSubscriber(s);
            t.setSubscriberId(s.id());
            t.setSubject(U + " router down");
            t.setStatustype(pref.statusTypeOpen());
            t.setPrioritytype(pref.defaultPriority());
            t.setProblemtype(type);
            // The ticket starts on level one with Ann assigned.
            t.setTechGroupLevel(one);
            t.setReportDate(new NSTimestamp());
            t.setClientReporter(client);
            t.setClientTech(ann);
            ec.saveChanges();

            // level 1 -> level 2: Bob takes it, history explains, the save mails Bob about the escalation
            TicketModificationHandler h = new TicketModificationHandler(ec, t, admin);
            // The snapshot of the ticket's values is taken before escalating, so the later save
            // sees the level and tech changes and sends the escalation mail.
            h.updatePrevValuesDict();
            // Level one has a next level, so the ticket moves to level two, whose auto-assign
            // picks Bob.
            new TicketEscalationHandler(ec, t, admin).escalateTicket();
            assertSame(two, t.techGroupLevel());
            assertSame(bob, t.clientTech());
            assertTrue(t.isEscalated());
            HistoryEntry e = escalation(t);
            assertNotNull(e);
            assertSame(admin, e.tech());
            assertTrue(e.entryText().startsWith("Escalated to ") && e.entryText().contains("Bob"), e.entryText());
            // The detail text names the old level and tech and the new level, with [b] markup
            // around the names.
            assertTrue(e.detailText().contains("Level 1 tech [b]Ann Tech[/b] to [b]Level 2[/b]"), e.detailText());
            // sendTechEmail is taken from the new level's setting, which is 1 here.
            assertEquals(1, t.sendTechEmail().intValue(), "the new level's mail settings");
            DialogMessage dialog = new DialogMessage();
            // The save sends the escalation mail and reports it in the dialog message.
            h.saveChanges(dialog, false, false, null);
            assertFalse(dialog.isShowingErrorMessage(), dialog.message());
            assertTrue(dialog.message().contains("escalation"), dialog.message());
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            boolean bobMailed = false;
            for (MimeMessage m : mail.getReceivedMessages())
                bobMailed |= m.getAllRecipients()[0].toString().contains(U + "Bob@localhost") && m.getSubject().contains("Escalated");
            assertTrue(bobMailed);
            assertFalse(t.isEscalated(), "the flag is cleared by the save");

            // top level -> group manager -> lead tech, then no further
            new TicketEscalationHandler(ec, t, admin).escalateTicket();
            assertSame(group.managerLevel(), t.techGroupLevel());
            assertSame(max, t.clientTech());
            assertTrue(escalation(t).detailText().contains("the group's manager"), escalation(t).detailText());
            new TicketEscalationHandler(ec, t, admin).escalateTicket();
            assertSame(group.leadTechLevel(), t.techGroupLevel());
            assertSame(lea, t.clientTech());
            assertTrue(escalation(t).detailText().contains("lead tech for problem type"), escalation(t).detailText());
            int count = escalations(t);
            // At the lead tech level there is nowhere further to go: the tech stays Lea and no
            // history entry is added.
            new TicketEscalationHandler(ec, t, admin).escalateTicket();
            assertSame(lea, t.clientTech());
            assertEquals(count, escalations(t));

            // a forced auto-assign follows the level's setting, and a disabled level goes to its techs
            t.setTechGroupLevel(one);
            // With GROUP_MANAGER, the level assigns Max, the group's manager.
            one.setAutoAssign(Integer.valueOf(TechGroupLevel.GROUP_MANAGER));
            new TicketAssignmentHandler(ec, t).autoAssignJob(admin);
            assertSame(max, t.clientTech());
            // With NONE, the ticket goes to the level's own techs, here only Ann.
            one.setAutoAssign(Integer.valueOf(TechGroupLevel.NONE));
            new TicketAssignmentHandler(ec, t).autoAssignJob(admin);
            assertSame(ann, t.clientTech());
            ec.saveChanges();
        } finally {
            // The original values are restored even when an assertion failed, then saved, and the
            // mail server is stopped.
            for (int i = 0; i < keys.length; i++) pref.takeStoredValueForKey(saved[i], keys[i]);
            ec.saveChanges();
            mail.stop();
        }
    }
}
