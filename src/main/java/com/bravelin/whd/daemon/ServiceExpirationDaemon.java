/*
 * The "Service Block Expiration Daemon". A location's prepaid service time comes in blocks with
 * an expiration date. When a block expires, its unused minutes are forfeited: the minutes the
 * location's service tickets have used are charged to the blocks in start-date order, and the
 * expired block keeps only the part charged to it, recorded in minutesUsed. A block with
 * minutesUsed set counts as expired and is not charged again.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.ServiceTimeBlock;
import com.bravelin.whd.Subscriber;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The Service Block Expiration Daemon: expires the locations' service time blocks.
 */
public class ServiceExpirationDaemon extends TimerTask {

    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.serviceexpiration");

    /**
     * Editing context of the current run; null when the database was unavailable.
     */
    private EOEditingContext ec;
    /**
     * Daemons sharing this lock object never run at the same time.
     */
    private Object _lock;

    public ServiceExpirationDaemon(Object lock) {
        _lock = lock;
    }

    public void run() {
        synchronized (_lock) {
            try {
                ec = null;
                _logger.info("Running service block expiration daemon...");
                if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.warn("Invalid database connection...");
                } else {
                    ec = DaemonDBManager.mgr.defaultEditingContext();
                    ec.lock();
                    // Forces blocks and locations to be re-read, so minutes and dates changed
                    // elsewhere are seen.
                    ec.invalidateAllObjects();
                    this.expireBlocks();
                }
            } catch (Throwable t) {
                _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
            } finally {
                try {
                    if (ec != null) ec.unlock();
                } catch (Throwable t) {
                    _logger.error("ERROR while unlocking editing context: " + t.toString(), t);
                }
            }
        }
    }

    /** Relies on run having locked ec. */
    public void expireBlocks() {
        // Taken once, so every location in this run is compared against the same moment.
        NSTimestamp now = new NSTimestamp();
        NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Subscriber", "ActiveSubscribers", null);
        if (subscribers == null) return;
        for (Enumeration subEnum = subscribers.objectEnumerator(); subEnum.hasMoreElements();) {
            Subscriber aSubscriber = (Subscriber)subEnum.nextElement();
            NSArray locations = aSubscriber.locations();
            if (locations == null) continue;
            // All of a subscriber's locations are saved together. A failure reverts that
            // subscriber's unsaved changes only; earlier subscribers' saves stand, and later
            // subscribers are still processed.
            try {
                int expired = 0;
                for (Enumeration locEnum = locations.objectEnumerator(); locEnum.hasMoreElements();) {
                    expired += _expireBlocksOfLocation((Location)locEnum.nextElement(), now);
                }
                // Saves only when at least one block was newly marked, so quiet runs write
                // nothing.
                if (expired > 0) {
                    ec.saveChanges();
                    _logger.info("Expired " + expired + " service time block(s) for '" + aSubscriber.preference().licenseName() + "'.");
                }
            } catch (Throwable t) {
                _logger.error("An error occurred while expiring service time blocks for '" + aSubscriber.preference().licenseName() + "': " + t, t);
                ec.revert();
            }
        }
    }

    /** Expires the location's blocks past their expiration date; returns how many. */
    private int _expireBlocksOfLocation(Location aLocation, NSTimestamp now) {
        NSArray blocks = aLocation.serviceTimeBlocks();
        // The first pass only checks whether any open block is past its expiration date. If none
        // is, the location is left untouched and its used minutes are not read.
        if (blocks == null || blocks.count() == 0) return 0;
        boolean anyDue = false;
        for (Enumeration e = blocks.objectEnumerator(); e.hasMoreElements();) {
            ServiceTimeBlock block = (ServiceTimeBlock)e.nextElement();
            if (block.minutesUsed() == null && block.expirationDate() != null && block.expirationDate().before(now)) anyDue = true;
        }
        if (!anyDue) return 0;

        Number used = aLocation.usedServiceMinutes();
        // A null usage counts as zero, so an expiring block is charged nothing and keeps zero used
        // minutes.
        int remainingUsed = used == null ? 0 : used.intValue();
        // Ascending start date makes the earliest blocks absorb the usage first, whether or not
        // they are expiring now.
        NSArray ordered = EOSortOrdering.sortedArrayUsingKeyOrderArray(blocks,
            new NSArray(EOSortOrdering.sortOrderingWithKey("startDate", EOSortOrdering.CompareAscending)));
        int expired = 0;
        for (Enumeration e = ordered.objectEnumerator(); e.hasMoreElements();) {
            ServiceTimeBlock block = (ServiceTimeBlock)e.nextElement();
            // An already expired block offers only the minutes it kept; an open block offers its
            // full minutes, with null minutes treated as zero.
            int available = block.minutesUsed() != null ? block.minutesUsed().intValue()
                          : (block.minutes() == null ? 0 : block.minutes().intValue());
            // Example: 150 minutes used, block A of 100 and block B of 200 expiring now. A is
            // charged 100, leaving 50, and B is charged 50, so its other 150 are forfeited. The
            // max with zero keeps the charge from going negative.
            int charged = Math.max(0, Math.min(available, remainingUsed));
            remainingUsed -= charged;
            // Only open blocks strictly past their date are marked. Unexpired blocks are still
            // charged in the loop but are not changed, so later blocks see the remaining usage.
            if (block.minutesUsed() == null && block.expirationDate() != null && block.expirationDate().before(now)) {
                // Setting minutesUsed marks the block expired; the null test above keeps it from
                // being charged again on later runs.
                block.setMinutesUsed(new Integer(charged));
                _logger.debug("Service time block of " + block.minutes() + " minutes at '" + aLocation.locationName() + "' expired with " + charged + " minutes used.");
                expired++;
            }
        }
        return expired;
    }
}
