/*
 * Record for a message with text, two timestamps, numeric flags for showing it to techs, to
 * clients and to chosen tech groups, a deleted value, a subscriber and a creating tech. Three
 * to-many lists hang off it: the target tech groups, the techs who read it and the techs who
 * closed it. Fields go through keyed get and set. The lists change either through whole-array
 * setters or one member at a time through two-sided helpers.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Message shown to techs (optionally only some tech groups) and/or clients from a start date.
 */
public class Message extends MDSGenericRecord {

    /**
     * Replaces the whole techGroups array in one keyed store, unlike addToTechGroups and
     * removeFromTechGroups, which change one member through the relationship helper.
     */
    public void setTechGroups(NSArray value) {
        takeStoredValueForKey(value, "techGroups");
    }

    /**
     * Replaces the whole readTechs array, the same way setTechGroups does for techGroups.
     */
    public void setReadTechs(NSArray value) {
        takeStoredValueForKey(value, "readTechs");
    }

    public String text() {
        return (String)storedValueForKey("text");
    }

    public void setText(String value) {
        takeStoredValueForKey(value, "text");
    }

    public NSTimestamp date() {
        return (NSTimestamp)storedValueForKey("date");
    }

    public void setDate(NSTimestamp value) {
        takeStoredValueForKey(value, "date");
    }

    /**
     * Separate from date(), and this class does not order or compare the two.
     */
    public NSTimestamp scheduledStartDate() {
        return (NSTimestamp)storedValueForKey("scheduledStartDate");
    }

    public void setScheduledStartDate(NSTimestamp value) {
        takeStoredValueForKey(value, "scheduledStartDate");
    }

    public Number showTechs() {
        return (Number)storedValueForKey("showTechs");
    }

    public void setShowTechs(Number value) {
        takeStoredValueForKey(value, "showTechs");
    }

    public Number showClients() {
        return (Number)storedValueForKey("showClients");
    }

    public void setShowClients(Number value) {
        takeStoredValueForKey(value, "showClients");
    }

    /**
     * A Number like the other flags, and no code in this class reads it to filter the techGroups
     * list.
     */
    public Number specifyTechGroups() {
        return (Number)storedValueForKey("specifyTechGroups");
    }

    public void setSpecifyTechGroups(Number value) {
        takeStoredValueForKey(value, "specifyTechGroups");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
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

    public Tech creator() {
        return (Tech)storedValueForKey("creator");
    }

    public void setCreator(Tech value) {
        takeStoredValueForKey(value, "creator");
    }

    public NSArray techGroups() {
        return (NSArray)storedValueForKey("techGroups");
    }

    public void addToTechGroups(TechGroup object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "techGroups");
    }

    public void removeFromTechGroups(TechGroup object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "techGroups");
    }

    public NSArray readTechs() {
        return (NSArray)storedValueForKey("readTechs");
    }

    public void addToReadTechs(Tech object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "readTechs");
    }

    public void removeFromReadTechs(Tech object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "readTechs");
    }

    /**
     * Has no whole-array setter here, unlike readTechs, so members change only through the add and
     * remove helpers below.
     */
    public NSArray closedTechs() {
        return (NSArray)storedValueForKey("closedTechs");
    }

    public void addToClosedTechs(Tech object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "closedTechs");
    }

    public void removeFromClosedTechs(Tech object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "closedTechs");
    }
}
