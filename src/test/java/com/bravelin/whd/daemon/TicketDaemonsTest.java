/*
 * Creates tickets with a chosen status, priority and age, runs the alert, client reminder and
 * auto-close daemons once, and checks which tickets were stamped, mailed or closed. The status and
 * priority helpers create per-test types: reminder flags are 1 or 0, and reminder intervals are in
 * minutes, where 0 switches the interval off. The ticket helper backdates the report, last-update
 * and last-status-update times together, so each timer sees the same age. Status types shared
 * through the preference are changed only for one run and then reset.
 */
package com.bravelin.whd.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.Alert;
import com.bravelin.whd.Client;
import com.bravelin.whd.Condition;
import com.bravelin.whd.ConditionProviderUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSTimestamp;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/** Daemons that act on tickets: alerts, client reminders and the auto-closer. */
class TicketDaemonsTest extends DaemonTestSupport {

    /**
     * One hour is 3,600,000 ms; ticket ages are given as multiples of it.
     */
    static final long HOUR = 3600 * 1000L;

    /**
     * reminders and clientReminders are stored as 1 or 0 flags on the new status type.
     */
    static StatusType status(String name, int reminders, int clientReminders) {
        StatusType st = new StatusType();
        ec.insertObject(st);
        st.setStatusTypeName(name);
        st.setSubscriber(subscriber());
        st.setReminderEnabled(Integer.valueOf(reminders));
        st.setClientReminderEnabled(Integer.valueOf(clientReminders));
        return st;
    }

    static PriorityType priority(String name, int reminderMinutes, int clientReminderMinutes) {
        PriorityType pt = new PriorityType();
        ec.insertObject(pt);
        pt.setPriorityTypeName(name);
        pt.setSubscriber(subscriber());
        pt.setDisplayOrder(Integer.valueOf(9));
        pt.setReminderInterval(Integer.valueOf(reminderMinutes));
        // A 0 interval gets the NEVER unit instead of zero minutes, so that reminder kind is off
        // for the priority.
        pt.setReminderIntervalUnit(reminderMinutes == 0 ? MDSTimePeriod.NEVER : MDSTimePeriod.MINUTES);
        pt.setClientReminderInterval(Integer.valueOf(clientReminderMinutes));
        pt.setClientReminderIntervalUnit(clientReminderMinutes == 0 ? MDSTimePeriod.NEVER : MDSTimePeriod.MINUTES);
        return pt;
    }

    /**
     * Sets the subscriber both as the relationship and as subscriberId directly. An ageMillis of 0
     * dates every time field to now.
     */
    static JobTicket ticket(String subject, StatusType st, PriorityType pt, long ageMillis) {
        JobTicket t = new JobTicket();
        ec.insertObject(t);
        t.setSubscriber(subscriber());
        t.setSubscriberId(subscriber().id());
        t.setSubject(subject);
        t.setStatustype(st);
        t.setPrioritytype(pt);
        NSTimestamp then = new NSTimestamp(System.currentTimeMillis() - ageMillis);
        t.setReportDate(then);
        t.setLastUpdated(then);
        t.setLastStatusUpdateTime(then);
        return t;
    }

    /**
     * Scans every message received so far, not only this test's mail, and looks at the first
     * recipient only; an empty subjectPart matches any subject.
     */
    static boolean mailTo(String address, String subjectPart) throws Exception {
        for (MimeMessage m : mail.getReceivedMessages()) {
            if (m.getAllRecipients()[0].toString().contains(address) && m.getSubject().contains(subjectPart)) return true;
        }
        return false;
    }

    @Test
    void alertDaemonAlertsTechOnNotUpdatedTicketAndStampsReminderDate() throws Exception {
        // Reminders are on for the status but both priority intervals are off. The alerts here
        // therefore come from the alert's condition, and a second run sends no priority reminder.
        StatusType st = status("AlertOpen", 1, 0);
        PriorityType pt = priority("AlertPrio", 0, 0);
        Alert alert = new Alert();
        ec.insertObject(alert);
        alert.setName("Yellow");
        alert.setLevel(Integer.valueOf(1));
        alert.setPriorityType(pt);
        Condition cond = new Condition();
        ec.insertObject(cond);
        // A not-updated condition with a 30-minute stopwatch. The stale ticket, at 120 minutes,
        // meets it; the fresh ticket, at 0 minutes, does not.
        cond.setConditionType(Integer.valueOf(Condition.NOT_UPDATED));
        cond.setTimerType(Condition.STOPWATCH_TIMER);
        cond.argsDict().setObjectForKey(Integer.valueOf(30), ConditionProviderUtils.TIMER_AMOUNT_KEY);
        cond.argsDict().setObjectForKey(MDSTimePeriod.MINUTES, ConditionProviderUtils.TIMER_UNIT_KEY);
        cond.setDisplayOrder(Integer.valueOf(1));
        cond.setNotifyTechBoolean(true); // the condition names whom to alert: tech and supervisor
        cond.setNotifySupervisorBoolean(true);
        alert.addObjectToBothSidesOfRelationshipWithKey(cond, "conditions");
        JobTicket stale = ticket("alert stale ticket", st, pt, 2 * HOUR);
        stale.setClientTech(admin());
        JobTicket fresh = ticket("alert fresh ticket", st, pt, 0);
        fresh.setClientTech(admin());
        // a closed ticket gets no alert, even when its status has reminders on
        pref().statusTypeClosed().setReminderEnabled(Integer.valueOf(1));
        JobTicket closed = ticket("alert closed ticket", pref().statusTypeClosed(), pt, 2 * HOUR);
        closed.setClientTech(admin());
        // a tech without mail, supervised by the admin: the alert reaches his supervisor
        Tech worker = new Tech();
        ec.insertObject(worker);
        subscriber().addObjectToBothSidesOfRelationshipWithKey(worker, "techs");
        // This tech has no mail address and the admin as supervisor, so the supervised ticket's
        // alert is checked in the admin's mail.
        worker.setSupervisor(admin());
        JobTicket supervised = ticket("alert supervised ticket", st, pt, 2 * HOUR);
        supervised.setClientTech(worker);
        // the tech also wants SMS alerts from level 1 on
        admin().setSmsEnabled(Integer.valueOf(1));
        admin().setSmsEmail("admin-sms@localhost");
        // The SMS threshold 1 equals the alert's level 1, so the stale ticket's alert also goes to
        // the SMS address.
        admin().setSmsThresholdAlertLevel(Integer.valueOf(1));
        ec.saveChanges();

        runDaemon(new AlertDaemon(new Object()));

        assertNotNull(stale.lastReminderDate());
        assertNull(fresh.lastReminderDate());
        assertNull(closed.lastReminderDate());
        pref().statusTypeClosed().setReminderEnabled(Integer.valueOf(0));
        assertTrue(mailTo("admin@localhost", "alert stale ticket"));
        assertFalse(mailTo("admin@localhost", "alert fresh ticket"));
        assertTrue(mailTo("admin@localhost", "alert supervised ticket"));
        assertTrue(mailTo("admin-sms@localhost", "Ticket " + stale.jobTicketId()));
        admin().setSmsEnabled(Integer.valueOf(0));
        ec.saveChanges();

        // same condition again, reminders off for the priority: no second alert
        NSTimestamp first = stale.lastReminderDate();
        runDaemon(new AlertDaemon(new Object()));
        assertEquals(first, stale.lastReminderDate());
    }

    @Test
    void clientReminderDaemonRemindsClientAfterPriorityInterval() throws Exception {
        // Client reminders are on for the status, with a 60-minute client interval. The 3-hour
        // ticket (180 minutes) is due; the 0-minute ticket is not.
        StatusType st = status("WaitingOnClient", 0, 1);
        PriorityType pt = priority("ClientRemindPrio", 0, 60);
        Client client = new Client();
        ec.insertObject(client);
        client.setSubscriber(subscriber());
        client.setSubscriberId(subscriber().id());
        client.setFirstName("Rita");
        client.setLastName("Reminder");
        client.setEmail("rita@localhost");
        JobTicket due = ticket("client reminder due", st, pt, 3 * HOUR);
        due.setClientReporter(client);
        JobTicket notYet = ticket("client reminder not yet", st, pt, 0);
        notYet.setClientReporter(client);
        // Turned on only for this run, and reset after it, to show that a cancelled ticket gets no
        // client reminder even with the flag set.
        pref().statusTypeCancelled().setClientReminderEnabled(Integer.valueOf(1));
        JobTicket cancelled = ticket("client reminder cancelled", pref().statusTypeCancelled(), pt, 3 * HOUR);
        cancelled.setClientReporter(client);
        ec.saveChanges();

        runDaemon(new ClientReminderDaemon(new Object()));

        assertNotNull(due.lastClientReminderDate());
        assertNull(notYet.lastClientReminderDate());
        assertNull(cancelled.lastClientReminderDate());
        pref().statusTypeCancelled().setClientReminderEnabled(Integer.valueOf(0));
        ec.saveChanges();
        assertTrue(mailTo("rita@localhost", ""));
    }

    @Test
    void ticketCloserClosesOnlyResolvedTicketsPastAutoCloseTime() {
        Preference pref = pref();
        // The auto-close time is one work hour. Resolved tickets 30 days old are past it; the
        // resolved ticket dated now is not.
        pref.setAutoCloseIntervalPeriod(new MDSTimePeriod(Integer.valueOf(1), MDSTimePeriod.WORK_HOURS));
        PriorityType pt = priority("CloserPrio", 0, 0);
        JobTicket old = ticket("closer old resolved", pref.statusTypeResolved(), pt, 30L * 24 * HOUR);
        JobTicket child = ticket("closer child", pref.statusTypeOpen(), pt, 30L * 24 * HOUR);
        // An open child of the old resolved ticket; the asserts expect it to close with its
        // parent, while the unrelated old open ticket stays open.
        old.addObjectToBothSidesOfRelationshipWithKey(child, "childTickets");
        JobTicket open = ticket("closer old open", pref.statusTypeOpen(), pt, 30L * 24 * HOUR);
        JobTicket recent = ticket("closer recent resolved", pref.statusTypeResolved(), pt, 0);
        ec.saveChanges();

        runDaemon(new TicketCloserDaemon(new Object()));

        assertSame(pref.statusTypeClosed(), old.statustype());
        assertNotNull(old.closeDate());
        // Closing must also write at least one history entry on the parent ticket.
        assertTrue(old.historyentries().count() > 0);
        assertSame(pref.statusTypeClosed(), child.statustype());
        assertSame(pref.statusTypeOpen(), open.statustype());
        assertSame(pref.statusTypeResolved(), recent.statustype());
    }
}
