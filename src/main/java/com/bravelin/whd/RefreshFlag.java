/*
 * Per-subscriber record of five numeric change counters, for custom fields, problem types, tech
 * groups, clients and assets. RefreshFlagHandler raises every counter by one for each change it
 * records, creating this record when missing.
 */
package com.bravelin.whd;


/**
 * Change counters of a subscriber, bumped when shared lists change so other sessions reload them.
 */
public class RefreshFlag extends MDSGenericRecord {

    /**
     * Null on a record that has never been bumped; RefreshFlagHandler reads null as 0 and writes
     * 1.
     */
    public Number customFieldsFlag() {
        return (Number)storedValueForKey("customFieldsFlag");
    }

    public void setCustomFieldsFlag(Number value) {
        takeStoredValueForKey(value, "customFieldsFlag");
    }

    public Number problemTypesFlag() {
        return (Number)storedValueForKey("problemTypesFlag");
    }

    public void setProblemTypesFlag(Number value) {
        takeStoredValueForKey(value, "problemTypesFlag");
    }

    public Number techGroupsFlag() {
        return (Number)storedValueForKey("techGroupsFlag");
    }

    public void setTechGroupsFlag(Number value) {
        takeStoredValueForKey(value, "techGroupsFlag");
    }

    public Number clientsFlag() {
        return (Number)storedValueForKey("clientsFlag");
    }

    public void setClientsFlag(Number value) {
        takeStoredValueForKey(value, "clientsFlag");
    }

    public Number assetsFlag() {
        return (Number)storedValueForKey("assetsFlag");
    }

    public void setAssetsFlag(Number value) {
        takeStoredValueForKey(value, "assetsFlag");
    }

    /**
     * One record per subscriber; RefreshFlagHandler reaches it through the subscriber's
     * refreshFlag relationship.
     */
    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
}
