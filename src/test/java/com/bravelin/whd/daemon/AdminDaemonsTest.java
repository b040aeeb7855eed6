/*
 * Runs each housekeeping daemon once against rows set up through the inherited context ec, then
 * checks what that daemon changed. The backup test steps through four runs in order: due and run,
 * not due, failed with the old date kept, and due again. The other tests check that only expired
 * or old rows are acted on. Messages are chosen by start date, attachments by upload date and
 * service blocks by expiration. daysAgo gives a timestamp that many whole days before now.
 */
package com.bravelin.whd.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ServiceTimeBlock;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Housekeeping daemons: backup, message closer, cleanup, service-block expiry, support notice. */
class AdminDaemonsTest extends DaemonTestSupport {

    /**
     * One day in milliseconds as a long, so days * DAY is long arithmetic; 400 days is
     * 34,560,000,000 ms, beyond int range.
     */
    static final long DAY = 24 * 3600 * 1000L;

    static NSTimestamp daysAgo(int days) {
        return new NSTimestamp(System.currentTimeMillis() - days * DAY);
    }

    @Test
    void backupDaemonRunsCommandWhenDueAndKeepsOldDateOnFailure(@TempDir File dir) throws Exception {
        File out = new File(dir, "backup.txt");
        Preference pref = pref();
        // The command writes "done" to a file in the temporary directory, with the path quoted.
        pref.setDbBackupCommand("echo done > '" + out.getPath() + "'");
        pref.setDbBackupDaysFlags(Integer.valueOf(0x7f));
        pref.setDbBackupMinuteOfDay(Integer.valueOf(0));
        // With the last backup three days ago and minute 0 of the day, a backup is due now.
        pref.setLastDbBackupDate(daysAgo(3));
        ec.saveChanges();

        runDaemon(new BackupDaemon(new Object()));
        assertTrue(out.exists());
        assertEquals("done", Files.readString(out.toPath()).trim());
        NSTimestamp stamped = pref.lastDbBackupDate();
        // A successful run stamps lastDbBackupDate with a time within the last day.
        assertTrue(stamped.after(daysAgo(1)));

        // not due again today: the command is not run
        out.delete();
        runDaemon(new BackupDaemon(new Object()));
        assertFalse(out.exists());

        // a failing command gives back the last successful date
        NSTimestamp old = daysAgo(3);
        pref.setDbBackupCommand("exit 3");
        pref.setLastDbBackupDate(old);
        ec.saveChanges();
        // This daemon is run by calling run() directly.
        BackupDaemon daemon = new BackupDaemon(new Object());
        daemon.run();
        assertEquals(old, pref.lastDbBackupDate());

        // the backup that failed is still due, so the next run makes it
        pref.setDbBackupCommand("echo done > '" + out.getPath() + "'");
        ec.saveChanges();
        runDaemon(new BackupDaemon(new Object()));
        assertTrue(out.exists());
        // Clears the command so later runs in the same database do not write the file.
        pref.setDbBackupCommand(null);
        ec.saveChanges();
    }

    @Test
    void messageCloserClosesExpiredTechMessagesOnly() {
        // Two tech-visible messages, one started 400 days ago and one yesterday; only the old one
        // should be closed for the admin.
        Message expired = new Message();
        ec.insertObject(expired);
        expired.setSubscriber(subscriber());
        expired.setSubscriberId(subscriber().id());
        expired.setText("old notice");
        expired.setShowTechs(Integer.valueOf(1));
        expired.setDeleted(Integer.valueOf(0));
        expired.setScheduledStartDate(daysAgo(400));
        Message current = new Message();
        ec.insertObject(current);
        current.setSubscriber(subscriber());
        current.setSubscriberId(subscriber().id());
        current.setText("current notice");
        current.setShowTechs(Integer.valueOf(1));
        current.setDeleted(Integer.valueOf(0));
        current.setScheduledStartDate(daysAgo(1));
        ec.saveChanges();

        runDaemon(new MessageCloserDaemon(new Object()));

        // closedTechs may be null, so the checks test for null before searching it.
        assertTrue(expired.closedTechs() != null && expired.closedTechs().containsObject(admin()));
        assertFalse(current.closedTechs() != null && current.closedTechs().containsObject(admin()));
    }

    @Test
    void cleanupDeletesOnlyOldAttachmentsWithoutTicket() {
        // Neither attachment has a ticket; they differ only in upload date, three days ago against
        // now.
        TicketAttachment orphan = new TicketAttachment();
        ec.insertObject(orphan);
        orphan.setFileName("orphan.txt");
        orphan.setUploadDate(daysAgo(3));
        TicketAttachment fresh = new TicketAttachment();
        ec.insertObject(fresh);
        fresh.setFileName("fresh.txt");
        fresh.setUploadDate(new NSTimestamp());
        ec.saveChanges();

        runDaemon(new WHDCleanupDaemon(new Object()));

        assertEquals(0, ec.objectsWithFetchSpecification(new com.webobjects.eocontrol.EOFetchSpecification("TicketAttachment",
            com.webobjects.eocontrol.EOQualifier.qualifierWithQualifierFormat("fileName = 'orphan.txt'", null), null)).count());
        assertEquals(1, ec.objectsWithFetchSpecification(new com.webobjects.eocontrol.EOFetchSpecification("TicketAttachment",
            com.webobjects.eocontrol.EOQualifier.qualifierWithQualifierFormat("fileName = 'fresh.txt'", null), null)).count());
    }

    @Test
    void serviceExpirationRecordsUsedMinutesOfExpiredBlocksOnly() {
        Location loc = new Location();
        ec.insertObject(loc);
        loc.setLocationName("Expiry Site");
        loc.setSubscriberId(subscriber().id());
        subscriber().addObjectToBothSidesOfRelationshipWithKey(loc, "locations");
        // Blocks of 100 and 120 minutes, 220 in all. The first expired yesterday and the second
        // runs 30 more days.
        ServiceTimeBlock expired = block(loc, 100, daysAgo(60), daysAgo(1));
        ServiceTimeBlock running = block(loc, 120, daysAgo(30), new NSTimestamp(System.currentTimeMillis() + 30 * DAY));
        JobTicket t = new JobTicket();
        ec.insertObject(t);
        t.setSubscriber(subscriber());
        t.setLocation(loc);
        t.setServiceTimeEnabled(Integer.valueOf(1));
        t.setDeleted(Integer.valueOf(0));
        TechNote note = new TechNote();
        ec.insertObject(note);
        note.setBillingMinutes(Integer.valueOf(70));
        t.addObjectToBothSidesOfRelationshipWithKey(note, "technotes");
        ec.saveChanges();
        // The 70 billing minutes of the service-time ticket count against the location, leaving
        // 220 - 70 = 150.
        assertEquals(70, loc.usedServiceMinutes().intValue());
        assertEquals(150, loc.serviceTimeRemaining().intValue());

        runDaemon(new ServiceExpirationDaemon(new Object()));

        // The expired block records the 70 used minutes; the running block stays null.
        assertEquals(70, expired.minutesUsed().intValue());
        assertNull(running.minutesUsed());
    }

    /**
     * Inserts a service block into ec and links it to the location on both sides.
     */
    static ServiceTimeBlock block(Location loc, int minutes, NSTimestamp start, NSTimestamp end) {
        ServiceTimeBlock b = new ServiceTimeBlock();
        ec.insertObject(b);
        b.setMinutes(Integer.valueOf(minutes));
        b.setStartDate(start);
        b.setExpirationDate(end);
        loc.addObjectToBothSidesOfRelationshipWithKey(b, "serviceTimeBlocks");
        return b;
    }

    @Test
    void supportNoticeNotSentUnderTrialLicence() {
        // Under the trial licence of the test database no support notice is sent, so the date
        // stays null.
        assertNull(pref().lastSupportExpNotificationDate());
        runDaemon(new SupportExpirationDaemon(new Object()));
        assertNull(pref().lastSupportExpNotificationDate());
    }
}
