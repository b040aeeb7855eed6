/*
 * Stores a report group's name, privacy flag, subscriber, reports and techs by key, and decides
 * visibility from the privacy flag and the techs list: public groups show to anyone, private ones
 * only to a Tech found in that list.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Group of reports; non-admin techs see a private group's reports only when listed in it.
 */
public class ReportGroup extends MDSGenericRecord {

    /** Public groups are visible to all; private ones to the techs listed in them. */
    public boolean isVisibleToUser(HelpdeskUser aUser) {
        // A null flag counts as public just like 0, so a group whose flag was never set is
        // visible; any other value, such as 1 or 2, makes the group private.
        if (isPrivate() == null || isPrivate().intValue() == 0) return true;
        // A private group needs a techs list and a Tech user; a Client or a null user gets false
        // without the list being searched.
        return techs() != null && aUser instanceof Tech
            && com.bravelin.util.MDSUtils.eoArrayContainsEo(techs(), (Tech) aUser);
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public Number isPrivate() {
        return (Number)storedValueForKey("isPrivate");
    }

    public void setIsPrivate(Number value) {
        takeStoredValueForKey(value, "isPrivate");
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

    public NSArray reports() {
        return (NSArray)storedValueForKey("reports");
    }

    public void addToReports(Report object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "reports");
    }

    public void removeFromReports(Report object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "reports");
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
