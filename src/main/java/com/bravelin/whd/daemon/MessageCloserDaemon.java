/*
 * Closes tech messages whose showing time is over. A message starts showing at its scheduled
 * start date; once MESSAGE_LIFETIME_DAYS have passed since then it is closed for every tech of its
 * subscriber who has not closed it yet, so it leaves the techs' message lists the same way a
 * message a tech closes himself does (Tech.closedMessages). Runs on the main timer every
 * WHDMessageCloserInterval seconds (default one hour).
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Message;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The Message Closer Daemon: closes tech messages past their showing time.
 */
public class MessageCloserDaemon extends TimerTask {

    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.messagecloser");

    /** Seconds between runs when WHDMessageCloserInterval is not set. */
    public static final int DEFAULT_INTERVAL = 60 * 60;
    public static final int MIN_INTERVAL = 60;
    /** Days a tech message shows after its scheduled start before it is closed. */
    public static final int MESSAGE_LIFETIME_DAYS = 30;

    private EOEditingContext ec;
    private Object _lock;

    public MessageCloserDaemon(Object lock) {
        _lock = lock;
    }

    /** Seconds between runs: WHDMessageCloserInterval, else one hour, never below a minute. */
    public static int interval() {
        int interval = DEFAULT_INTERVAL;
        String value = AppProperties.getProperty(AppProperties.MESSAGE_CLOSER_INTERVAL);
        if (value != null) {
            try {
                interval = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                _logger.error("Invalid " + AppProperties.MESSAGE_CLOSER_INTERVAL + " '" + value + "'; using " + DEFAULT_INTERVAL + " seconds.");
            }
        }
        if (interval < MIN_INTERVAL) interval = MIN_INTERVAL;
        return interval;
    }

    public void run() {
        synchronized (_lock) {
            try {
                ec = null;
                _logger.info("Running message closer daemon...");
                if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.warn("Invalid database connection...");
                } else {
                    ec = DaemonDBManager.mgr.defaultEditingContext();
                    ec.lock();
                    ec.invalidateAllObjects();
                    this.closeMessages();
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
    public void closeMessages() {
        NSTimestamp cutoff = new NSTimestamp(System.currentTimeMillis() - MESSAGE_LIFETIME_DAYS * 24L * 60 * 60 * 1000);
        NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Subscriber", "ActiveSubscribers", null);
        if (subscribers == null) return;
        for (Enumeration subEnum = subscribers.objectEnumerator(); subEnum.hasMoreElements();) {
            Subscriber aSubscriber = (Subscriber)subEnum.nextElement();
            try {
                NSMutableDictionary bindings = new NSMutableDictionary();
                bindings.setObjectForKey(aSubscriber.id(), "subscriberId");
                bindings.setObjectForKey(cutoff, "scheduledStartDate");
                NSArray messages = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Message", "TechMessages", bindings);
                NSArray techs = aSubscriber.techs();
                if (messages == null || techs == null) continue;
                int closed = 0;
                for (Enumeration msgEnum = messages.objectEnumerator(); msgEnum.hasMoreElements();) {
                    Message aMessage = (Message)msgEnum.nextElement();
                    // An unscheduled message is not showing yet.
                    if (aMessage.scheduledStartDate() == null) continue;
                    for (Enumeration techEnum = techs.objectEnumerator(); techEnum.hasMoreElements();) {
                        Tech aTech = (Tech)techEnum.nextElement();
                        if (aMessage.closedTechs() != null && aMessage.closedTechs().containsObject(aTech)) continue;
                        aTech.addObjectToBothSidesOfRelationshipWithKey(aMessage, "closedMessages");
                        closed++;
                    }
                }
                if (closed > 0) {
                    ec.saveChanges();
                    _logger.info("Closed " + closed + " expired tech message(s) for '" + aSubscriber.preference().licenseName() + "'.");
                }
            } catch (Throwable t) {
                _logger.error("An error occurred while closing messages for '" + aSubscriber.preference().licenseName() + "': " + t, t);
                ec.revert();
            }
        }
    }
}
