/*
 * Stores a numeric setting for each of five ticket fields and links it to a preference. Through
 * permissionKeysToRecordKeys, it hands the superclass the map from each permission key to the
 * matching ticket record key. Each getter and setter reads or writes the number stored under that
 * same key.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSDictionary;

/**
 * Which ticket fields must be filled in before a ticket is saved.
 */
public class TicketPermission extends Permission {

    /**
     * Each key maps to an identical record key; the map is built once and shared by every
     * instance. A new permission field reaches permissionKeysToRecordKeys only if it is added here
     * as well as given its own getter and setter.
     */
    private static final NSDictionary _KEYS = new NSDictionary(
        new Object[] {"subject", "questionText", "room", "department", "location"},
        new Object[] {"subject", "questionText", "room", "department", "location"});

    protected NSDictionary permissionKeysToRecordKeys() {
        return _KEYS;
    }

    public Number subject() {
        return (Number)storedValueForKey("subject");
    }

    public void setSubject(Number value) {
        takeStoredValueForKey(value, "subject");
    }

    public Number questionText() {
        return (Number)storedValueForKey("questionText");
    }

    public void setQuestionText(Number value) {
        takeStoredValueForKey(value, "questionText");
    }

    public Number room() {
        return (Number)storedValueForKey("room");
    }

    public void setRoom(Number value) {
        takeStoredValueForKey(value, "room");
    }

    public Number department() {
        return (Number)storedValueForKey("department");
    }

    public void setDepartment(Number value) {
        takeStoredValueForKey(value, "department");
    }

    public Number location() {
        return (Number)storedValueForKey("location");
    }

    public void setLocation(Number value) {
        takeStoredValueForKey(value, "location");
    }

    public Preference preference() {
        return (Preference)storedValueForKey("preference");
    }

    public void setPreference(Preference value) {
        takeStoredValueForKey(value, "preference");
    }
}
