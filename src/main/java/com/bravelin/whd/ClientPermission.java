/*
 * Stores, per preference, one numeric permission setting for each of nine client fields and
 * supplies a map between these attribute names and Client attribute names by overriding
 * permissionKeysToRecordKeys. Separately, isClientEditableForUser decides whether a given user may
 * edit a given client at all.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSDictionary;

/**
 * Which client fields clients see, may edit and must fill in.
 */
public class ClientPermission extends Permission {

    /**
     * NSDictionary takes the values first and the keys second, so this maps this record's
     * attributes to Client attributes: name to lastName, email_2 to email, userName_2 to userName.
     * The two arrays must stay the same length and paired by position.
     */
    private static final NSDictionary _KEYS = new NSDictionary(
        new Object[] {"lastName", "email", "phone", "phone2", "location", "room", "department", "userName", "password"},
        new Object[] {"name", "email_2", "phone", "phone2", "location", "room", "department", "userName_2", "password_2"});

    protected NSDictionary permissionKeysToRecordKeys() {
        return _KEYS;
    }

    /** Techs may always edit a client; a client only his own record. */
    public boolean isClientEditableForUser(HelpdeskUser user, Client aClient) {
        // No user means no edit; any user who is not a client user may edit; a client user may
        // edit only the record equal to his own.
        if (user == null) return false;
        if (!user.isClientUser()) return true;
        // Equality is decided by eoEqualsEo, comparing the user, cast to Client, with aClient.
        return com.bravelin.util.MDSUtils.eoEqualsEo((Client) user, aClient);
    }

    /**
     * Permission value for the client's last name, per the mapping in _KEYS.
     */
    public Number name() {
        return (Number)storedValueForKey("name");
    }

    public void setName(Number value) {
        takeStoredValueForKey(value, "name");
    }

    public Number email_2() {
        return (Number)storedValueForKey("email_2");
    }

    public void setEmail_2(Number value) {
        takeStoredValueForKey(value, "email_2");
    }

    public Number phone() {
        return (Number)storedValueForKey("phone");
    }

    public void setPhone(Number value) {
        takeStoredValueForKey(value, "phone");
    }

    public Number phone2() {
        return (Number)storedValueForKey("phone2");
    }

    public void setPhone2(Number value) {
        takeStoredValueForKey(value, "phone2");
    }

    public Number location() {
        return (Number)storedValueForKey("location");
    }

    public void setLocation(Number value) {
        takeStoredValueForKey(value, "location");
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

    public Number userName_2() {
        return (Number)storedValueForKey("userName_2");
    }

    public void setUserName_2(Number value) {
        takeStoredValueForKey(value, "userName_2");
    }

    public Number password_2() {
        return (Number)storedValueForKey("password_2");
    }

    public void setPassword_2(Number value) {
        takeStoredValueForKey(value, "password_2");
    }

    /**
     * The preference these settings belong to.
     */
    public Preference preference() {
        return (Preference)storedValueForKey("preference");
    }

    public void setPreference(Preference value) {
        takeStoredValueForKey(value, "preference");
    }
}
