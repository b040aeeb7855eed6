package com.bravelin.whd;


/**
 * Kind of client account; admin types grant a tech acting as client full rights.
 */
public class ClientType extends MDSGenericRecord {

    /** True when this type is flagged as an administrator type. */
    public boolean isAdminType() {
        return adminType() != null && adminType().intValue() == 1;
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public Number adminType() {
        return (Number)storedValueForKey("adminType");
    }

    public void setAdminType(Number value) {
        takeStoredValueForKey(value, "adminType");
    }
}
