package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Tells the parts of the application that cache a subscriber's shared lists (custom field
 * definitions, request types, tech groups, imported clients...) that these lists changed.
 * Each change bumps the counters of the subscriber's RefreshFlag record, and, when asked,
 * the registered listeners of that subscriber (and those registered for all subscribers) drop
 * their caches.
 */
public class RefreshFlagHandler {

    private static Logger _logger = LoggerUtils.getLogger(RefreshFlagHandler.class);

    /** A registered listener and the subscriber id it listens for (null: all subscribers). */
    private static class Registration {
        RefreshFlagListener listener;
        Number subscriberId;

        Registration(RefreshFlagListener listener, Number subscriberId) {
            this.listener = listener;
            this.subscriberId = subscriberId;
        }
    }

    /** Listeners by name; registering again under a name replaces the earlier listener. */
    private static final Map<String, Registration> _listeners = new LinkedHashMap<String, Registration>();

    /**
     * Registers a listener under a name.
     *
     * @param name          name of the registration; a later registration with the same name
     *                      replaces this one
     * @param listener      the listener to tell of changes
     * @param subscriberId  the subscriber whose changes the listener wants, or null for all
     */
    public static void addToRefreshFlagListeners(String name, RefreshFlagListener listener, Number subscriberId) {
        synchronized (_listeners) {
            _listeners.put(name, new Registration(listener, subscriberId));
        }
        _logger.debug("Registered refresh flag listener '" + name + "' for subscriber " + subscriberId);
    }

    /** Same as updateRefreshFlagForSubscriber(subscriber, true). */
    public static void updateRefreshFlagForSubscriber(Subscriber subscriber) {
        updateRefreshFlagForSubscriber(subscriber, true);
    }

    /**
     * Records a change of the subscriber's shared lists in its RefreshFlag record (created when
     * missing) and saves it.
     *
     * @param subscriber        the subscriber whose lists changed
     * @param notifyListeners   if true, the listeners registered for this subscriber or for all
     *                          subscribers drop their caches now
     */
    public static void updateRefreshFlagForSubscriber(Subscriber subscriber, boolean notifyListeners) {
        if (subscriber == null || subscriber.editingContext() == null) {
            _logger.error("INTERNAL ERROR: Cannot update the refresh flag of subscriber " + subscriber);
            return;
        }

        // A separate editing context, so that pending changes of the caller are not saved here.
        EOEditingContext ec = MDSEditingContext.newEditingContext("refreshFlagEc");
        try {
            Subscriber localSubscriber = (Subscriber) EOUtilities.localInstanceOfObject(ec, subscriber);
            RefreshFlag flag = localSubscriber.refreshFlag();
            if (flag == null) {
                flag = (RefreshFlag) EOUtilities.createAndInsertInstance(ec, "RefreshFlag");
                localSubscriber.addObjectToBothSidesOfRelationshipWithKey(flag, "refreshFlag");
            }
            flag.setCustomFieldsFlag(_incremented(flag.customFieldsFlag()));
            flag.setProblemTypesFlag(_incremented(flag.problemTypesFlag()));
            flag.setTechGroupsFlag(_incremented(flag.techGroupsFlag()));
            flag.setClientsFlag(_incremented(flag.clientsFlag()));
            flag.setAssetsFlag(_incremented(flag.assetsFlag()));
            ec.saveChanges();
        } catch (RuntimeException e) {
            _logger.error("Error while updating the refresh flag of subscriber " + subscriber.id() + ": " + e, e);
        } finally {
            ec.dispose();
        }

        if (notifyListeners) {
            _notifyListenersForSubscriberId(subscriber.id());
        }
    }

    private static Integer _incremented(Number value) {
        return new Integer(value == null ? 1 : value.intValue() + 1);
    }

    private static void _notifyListenersForSubscriberId(Number subscriberId) {
        List<Map.Entry<String, Registration>> registrations;
        synchronized (_listeners) {
            registrations = new ArrayList<Map.Entry<String, Registration>>(_listeners.entrySet());
        }
        for (Iterator<Map.Entry<String, Registration>> iter = registrations.iterator(); iter.hasNext();) {
            Map.Entry<String, Registration> entry = iter.next();
            Registration registration = entry.getValue();
            if (registration.subscriberId == null
                    || (subscriberId != null && subscriberId.intValue() == registration.subscriberId.intValue())) {
                _logger.debug("Refreshing listener '" + entry.getKey() + "'");
                try {
                    registration.listener.performRefresh();
                } catch (RuntimeException e) {
                    _logger.error("Error while refreshing listener '" + entry.getKey() + "': " + e, e);
                }
            }
        }
    }
}
