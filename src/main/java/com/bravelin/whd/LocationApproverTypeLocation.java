/*
 * Join record linking one location, one approver role and one client. Each of the three ends is a
 * to-one relationship read and set by key, and no rule here ties them together.
 */
package com.bravelin.whd;


/**
 * The client who fills a location approver role at one location.
 */
public class LocationApproverTypeLocation extends MDSGenericRecord {

    public Location location() {
        return (Location)storedValueForKey("location");
    }

    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }

    public LocationApproverType locationApproverType() {
        return (LocationApproverType)storedValueForKey("locationApproverType");
    }

    public void setLocationApproverType(LocationApproverType value) {
        takeStoredValueForKey(value, "locationApproverType");
    }

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }
}
