/*
 * Record for a named group of locations owned by a subscriber, with a manager tech and to-many
 * lists of locations and techs. Each field is read and set by key. clients() builds its answer on
 * demand by walking the locations list, so it reflects the current members and is never stored.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Group of locations with an optional manager; techs can be limited to a group.
 */
public class LocationGroup extends MDSGenericRecord {

    /** The clients of all locations of this group. */
    public NSArray clients() {
        // A fresh array is built on each call, and a client tied to two locations appears twice:
        // locations with clients [a, b] and [b, c] give [a, b, b, c], in location order.
        com.webobjects.foundation.NSMutableArray result = new com.webobjects.foundation.NSMutableArray();
        // With no locations list, the result is just the empty array.
        if (locations() != null) {
            java.util.Enumeration locEnum = locations().objectEnumerator();
            while (locEnum.hasMoreElements()) {
                NSArray locClients = ((Location) locEnum.nextElement()).clients();
                // Locations that return null for their clients are skipped rather than failing.
                if (locClients != null) result.addObjectsFromArray(locClients);
            }
        }
        return result;
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public Tech manager() {
        return (Tech)storedValueForKey("manager");
    }

    public void setManager(Tech value) {
        takeStoredValueForKey(value, "manager");
    }

    public NSArray locations() {
        return (NSArray)storedValueForKey("locations");
    }

    public void addToLocations(Location object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "locations");
    }

    public void removeFromLocations(Location object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "locations");
    }

    public NSArray techs() {
        return (NSArray)storedValueForKey("techs");
    }

    public void addToTechs(Tech object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "techs");
    }

    public void removeFromTechs(Tech object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "techs");
    }
}
