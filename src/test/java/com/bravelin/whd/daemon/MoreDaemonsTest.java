/*
 * Runs the client reminder, task, LDAP sync, asset alert, asset discovery, report schedule and
 * approval reminder daemons, plus the mail-to-ticket daemon, against the shared store and
 * GreenMail server. Each test builds the smallest set of entities its daemon needs, runs the
 * daemon once or twice through runDaemon, and checks the dates, flags or counters the daemon wrote
 * and the mails it sent. The helpers create unsaved clients, find tickets by subject and scan
 * every message GreenMail has received. Because of that, mail checks also see mail from earlier
 * tests, and they depend on unique addresses and subjects. An in-memory LDAP directory and a
 * closed loopback port stand in for outside systems. The mail account and the connections are
 * disabled or marked deleted at the end, so later runs skip them.
 */
package com.bravelin.whd.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.IntervalSelectionProvider;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ReportSchedule;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Task;
import com.bravelin.whd.TaskElement;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/** Tasks, LDAP sync, asset alerts and discovery, scheduled reports, approval reminders. */
class MoreDaemonsTest extends DaemonTestSupport {

    /**
     * One day is 86,400,000 ms; it is used to place records in the past or future relative to now.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * Scans every message received since GreenMail started, not only this test's mail, and looks
     * only at the first recipient. An empty subjectPart matches any subject, so mailTo(x, "") asks
     * whether anything at all went to x.
     */
    static boolean mailTo(String address, String subjectPart) throws Exception {
        for (MimeMessage m : mail.getReceivedMessages()) {
            if (m.getAllRecipients()[0].toString().contains(address) && m.getSubject().contains(subjectPart)) return true;
        }
        return false;
    }

    /**
     * Returns an unsaved client of subscriber 1; callers save it along with the rest of their
     * set-up.
     */
    static Client client(String first, String email) {
        Client c = new Client();
        ec.insertObject(c);
        c.setSubscriber(subscriber());
        c.setFirstName(first);
        c.setLastName("Tester");
        c.setEmail(email);
        return c;
    }

    /**
     * Looks up tickets by exact subject in the shared context, so every test must use subjects
     * that no other test uses.
     */
    static NSArray tickets(String subject) {
        return EOUtilities.objectsMatchingKeyAndValue(ec, "JobTicket", "subject", subject);
    }

    /** The ticket's subscriberId comes from its subscriber on save, so the subscriber's fetches find it. */
    @Test
    void mailTicketIsFoundByClientReminderDaemon() throws Exception {
        // This test has its own mailbox and account, separate from the other mail test, so its run
        // reads only the mail sent to this box.
        mail.setUser("fk@localhost", "fkdesk", "secret");
        EmailAccount account = new EmailAccount();
        ec.insertObject(account);
        account.setEmailEnabled(Integer.valueOf(1));
        account.setEmailHost("localhost");
        account.setPort(Integer.valueOf(mail.getImap().getPort()));
        account.setMailTicketsProtocol(EmailAccount.IMAP_ACCOUNT);
        account.setUseSsl(Integer.valueOf(0));
        account.setUserName("fkdesk");
        account.setPassword("secret");
        account.setMailTicketsEmail("fk@localhost");
        account.setEmailDaemonTimeoutCounter(Integer.valueOf(0));
        subscriber().addObjectToBothSidesOfRelationshipWithKey(account, "emailAccounts");
        client("Fay", "fay@localhost");
        ec.saveChanges();
        GreenMailUtil.sendTextEmail("fk@localhost", "fay@localhost", "Scanner jammed", "Help.", mail.getSmtp().getServerSetup());
        runDaemon(new WHDEmailTicketDaemon(new Object()));
        // The account is disabled right after its single run, so the later daemon runs in this
        // class do not poll the box.
        account.setEmailEnabled(Integer.valueOf(0));
        ec.saveChanges();

        // The daemon, not the test, created this ticket, so it is found by subject. Finding it
        // later in the reminder daemon's fetch is the point of the test.
        JobTicket ticket = (JobTicket) tickets("Scanner jammed").objectAtIndex(0);
        StatusType st = new StatusType();
        ec.insertObject(st);
        st.setStatusTypeName("FkWaiting");
        st.setSubscriber(subscriber());
        st.setClientReminderEnabled(Integer.valueOf(1));
        PriorityType pt = new PriorityType();
        ec.insertObject(pt);
        pt.setPriorityTypeName("FkPrio");
        pt.setSubscriber(subscriber());
        pt.setDisplayOrder(Integer.valueOf(9));
        // A 60-minute client reminder interval. With the report date set a day back below, the
        // ticket is about 1440 minutes old, well past the interval.
        pt.setClientReminderInterval(Integer.valueOf(60));
        pt.setClientReminderIntervalUnit(MDSTimePeriod.MINUTES);
        ticket.setStatustype(st);
        ticket.setPrioritytype(pt);
        ticket.setReportDate(new NSTimestamp(System.currentTimeMillis() - DAY));
        ec.saveChanges();

        // A stamped last client reminder date and a mail to the client show that the reminder
        // daemon found the ticket created from mail.
        runDaemon(new ClientReminderDaemon(new Object()));
        assertNotNull(ticket.lastClientReminderDate());
        assertTrue(mailTo("fay@localhost", ""));
    }

    @Test
    void taskDaemonRunsDueTaskAndOpensNextElementWhenTicketCloses() {
        Task task = new Task();
        ec.insertObject(task);
        task.setSubscriber(subscriber());
        task.setName("Onboarding");
        task.setEnabled(Integer.valueOf(1));
        // A next run date one minute in the past makes the task due on the first daemon run.
        task.setNextRunDate(new NSTimestamp(System.currentTimeMillis() - 60000));
        task.setRunInterval(Integer.valueOf(1));
        // With a one-week interval, the run must push the next run date more than six days ahead,
        // as asserted after the first run.
        task.setRunIntervalUnit(MDSTimePeriod.WEEKS);
        task.setClient(client("Tina", "tina@localhost"));
        String[] subjects = { "task step one", "task step two" };
        for (int i = 0; i < 2; i++) {
            TaskElement el = new TaskElement();
            ec.insertObject(el);
            el.setSubject(subjects[i]);
            el.setElementOrder(Integer.valueOf(i + 1));
            // Each element lists the closed status among its statuses; the second run relies on
            // this to treat step one as complete once its ticket is closed.
            el.addObjectToBothSidesOfRelationshipWithKey(pref().statusTypeClosed(), "statusTypes");
            task.addObjectToBothSidesOfRelationshipWithKey(el, "taskElements");
        }
        ec.saveChanges();

        // The first run opens a ticket only for the first element; the second element waits.
        runDaemon(new TaskDaemon(new Object()));
        assertEquals(1, tickets(subjects[0]).count());
        assertEquals(0, tickets(subjects[1]).count());
        assertTrue(task.nextRunDate().getTime() > System.currentTimeMillis() + 6 * DAY);

        JobTicket first = (JobTicket) tickets(subjects[0]).objectAtIndex(0);
        // Closing the first ticket lets the second run mark its element complete and open step
        // two. The task is not due again, so step one is not duplicated.
        first.setStatustype(pref().statusTypeClosed());
        ec.saveChanges();
        runDaemon(new TaskDaemon(new Object()));
        assertEquals(1, first.taskElementComplete().intValue());
        assertEquals(1, tickets(subjects[1]).count());
        assertEquals(1, tickets(subjects[0]).count());
    }

    @Test
    void ldapSyncDaemonAddsDirectoryUsersAsClients() throws Exception {
        // An in-memory directory with one base DN and a manager bind that matches the connection's
        // credentials below.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=whd,dc=test");
        config.addAdditionalBindCredentials("cn=Manager", "secret");
        // Port 0 lets the system choose a free port, which is read back with getListenPort for the
        // connection.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
        ds.startListening();
        try {
            ds.add("dn: dc=whd,dc=test", "objectClass: top", "objectClass: domain", "dc: whd");
            ds.add("dn: uid=lena,dc=whd,dc=test", "objectClass: inetOrgPerson", "uid: lena",
                "cn: Lena Ldap", "givenName: Lena", "sn: Ldap", "mail: lena@ldap.test");
            LdapConnection lc = new LdapConnection();
            ec.insertObject(lc);
            lc.setSubscriber(subscriber());
            lc.setHost("localhost");
            lc.setPort(Integer.valueOf(ds.getListenPort()));
            lc.setBaseDN("dc=whd,dc=test");
            lc.setMgrUserName("cn=Manager");
            lc.setMgrPassword("secret");
            lc.setSchemaId(LdapConnection.STANDARD_SCHEMA);
            lc.setIsSubtreeScope(Integer.valueOf(1));
            lc.setSyncKey(Integer.valueOf(3));
            // These attribute names map directory entries to client fields; the entry added above
            // has every one of them.
            lc.setClientRDNAttribute("uid");
            lc.setLoginAttribute("uid");
            lc.setEmailAttribute("mail");
            lc.setFirstNameAttribute("givenName");
            lc.setLastNameAttribute("sn");
            lc.setAutoSyncDaysFlags(Integer.valueOf(127));
            lc.setAutoSyncMinuteOfDay(Integer.valueOf(0));
            ec.saveChanges();

            runDaemon(new WHDLdapSyncDaemon(new Object()));

            // The client is found by the directory's mail value, and its last name comes from the
            // sn attribute.
            NSArray found = EOUtilities.objectsMatchingKeyAndValue(ec, "Client", "email", "lena@ldap.test");
            assertEquals(1, found.count());
            assertEquals("Ldap", ((Client) found.objectAtIndex(0)).lastName());
            // Marking the connection deleted keeps later sync runs away from a directory that is
            // shut down below.
            lc.setDeleted(Integer.valueOf(1));
            ec.saveChanges();
        } finally {
            // shutDown(true) also closes any connections still open to the directory.
            ds.shutDown(true);
        }
    }

    @Test
    void assetAlertDaemonMailsNearingWarrantyExpiryAndFlagsAsset() throws Exception {
        // The admin receives the alerts, with a 30-day window. The near asset expires in 5 days,
        // inside the window; the far asset expires in 300 days, outside it.
        pref().setAssetAlertTech(admin());
        pref().setAssetAlertTimePeriod(new MDSTimePeriod(Integer.valueOf(30), MDSTimePeriod.DAYS));
        Asset near = new Asset();
        ec.insertObject(near);
        near.setSubscriber(subscriber());
        near.setAssetNumber("WARR-NEAR");
        near.setPurchaseDate(new NSTimestamp(System.currentTimeMillis() - 300 * DAY));
        near.setWarrantyExpirationDate(new NSTimestamp(System.currentTimeMillis() + 5 * DAY));
        Asset far = new Asset();
        ec.insertObject(far);
        far.setSubscriber(subscriber());
        far.setAssetNumber("WARR-FAR");
        far.setPurchaseDate(new NSTimestamp());
        far.setWarrantyExpirationDate(new NSTimestamp(System.currentTimeMillis() + 300 * DAY));
        ec.saveChanges();

        runDaemon(new AssetAlertDaemon(new Object()));

        // Only the near asset gets its alerted flag set to 1; the far asset's flag is never
        // written and stays null.
        assertEquals(1, near.warrantytExpirationAlerted().intValue());
        assertNull(far.warrantytExpirationAlerted());
        assertTrue(mailTo("admin@localhost", "WARR-NEAR"));
        assertFalse(mailTo("admin@localhost", "WARR-FAR"));
    }

    @Test
    void assetDiscoveryDaemonCountsDownAfterFailedSync() throws Exception {
        // Binding port 0 and closing the socket at once leaves a loopback port that refuses
        // connections, so the sync attempt fails.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        DiscoveryConnection conn = new DiscoveryConnection();
        ec.insertObject(conn);
        conn.setSubscriber(subscriber());
        conn.setName("unreachable casper");
        conn.setPluginId(DiscoveryRegistry.CASPER_PLUGIN_ID);
        conn.setHost("localhost");
        conn.setPort(Integer.valueOf(closedPort));
        conn.setDatabaseName("none");
        conn.setUserName("none");
        conn.setPassword("pw");
        conn.setSyncUsesInterval(Integer.valueOf(1));
        conn.setSyncInterval(Integer.valueOf(60));
        conn.setDaemonTimeoutCounter(Integer.valueOf(0));
        ec.saveChanges();

        // The system property is set only around the two runs and cleared in finally, so it does
        // not leak into other tests in the same JVM.
        System.setProperty("WHDtimeouts", "true");
        try {
            runDaemon(new AssetDiscoveryDaemon(new Object()));
            // Traced: the counter is 0 before, 6 after the failing run and 5 after the next one,
            // so the second run lowers it instead of setting it again.
            assertEquals(6, conn.daemonTimeoutCounter().intValue());
            runDaemon(new AssetDiscoveryDaemon(new Object()));
            assertEquals(5, conn.daemonTimeoutCounter().intValue());
        } finally {
            System.clearProperty("WHDtimeouts");
            conn.setDeleted(Integer.valueOf(1));
            ec.saveChanges();
        }
    }

    @Test
    void reportScheduleDaemonMailsDueScheduleAndAdvancesTrigger() throws Exception {
        ReportSchedule due = new ReportSchedule();
        ec.insertObject(due);
        due.setSubscriber(subscriber());
        due.setName("Daily digest");
        due.setEnabled(Integer.valueOf(1));
        due.setIntervalType(IntervalSelectionProvider.INTERVAL_TYPE_DAILY);
        due.setFrequency(Integer.valueOf(1));
        due.setMinuteOfDay(Integer.valueOf(0));
        // Last triggered three days ago with a daily interval, so the schedule is already overdue
        // when the daemon runs.
        due.setLastTriggerDate(new NSTimestamp(System.currentTimeMillis() - 3 * DAY));
        due.setOtherRecipients("boss@localhost");
        ec.saveChanges();

        runDaemon(new ReportScheduleDaemon(new Object()));

        assertTrue(mailTo("boss@localhost", "Daily digest"));
        // The run must move the last trigger date to within the last minute and place the next
        // trigger date in the future.
        assertTrue(due.lastTriggerDate().getTime() > System.currentTimeMillis() - 60000);
        assertTrue(due.nextTriggerDate().getTime() > System.currentTimeMillis());
    }

    @Test
    void approvalReminderDaemonRemindsPendingVoterAndStampsVote() throws Exception {
        JobTicket ticket = new JobTicket();
        ec.insertObject(ticket);
        ticket.setSubscriber(subscriber());
        ticket.setSubject("needs approval");
        ticket.setStatustype(pref().statusTypeOpen());
        ticket.setPrioritytype(pref().defaultPriority());
        ticket.setReportDate(new NSTimestamp());
        TicketApprovalStep step = new TicketApprovalStep();
        ec.insertObject(step);
        // The null vote marks a voter who is still pending, while Vera has already voted with 1.
        TicketApprovalStepClientVote pending = vote(step, ticket, client("Paul", "paul@localhost"), null);
        TicketApprovalStepClientVote voted = vote(step, ticket, client("Vera", "vera@localhost"), Integer.valueOf(1));
        ec.saveChanges();

        runDaemon(new ApprovalReminderDaemon(new Object()));

        // Only the pending vote is stamped with a last-updated date and mailed; the vote already
        // cast is left untouched.
        assertNotNull(pending.lastUpdated());
        assertNull(voted.lastUpdated());
        assertTrue(mailTo("paul@localhost", "Approval Reminder"));
        // The empty subject part means no mail of any kind may have reached the voter who already
        // voted.
        assertFalse(mailTo("vera@localhost", ""));
    }

    /**
     * Returns an unsaved vote tied to the ticket, the client and the step, on both sides of the
     * step relationship. A null vote stands for not yet voted.
     */
    static TicketApprovalStepClientVote vote(TicketApprovalStep step, JobTicket ticket, Client client, Integer vote) {
        TicketApprovalStepClientVote v = new TicketApprovalStepClientVote();
        ec.insertObject(v);
        v.setSubscriberId(subscriber().id());
        v.setJobTicket(ticket);
        v.setClient(client);
        v.setVote(vote);
        step.addObjectToBothSidesOfRelationshipWithKey(v, "ticketApprovalStepClientVotes");
        return v;
    }
}
