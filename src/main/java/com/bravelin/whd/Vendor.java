/*
 * Exposes a vendor's stored fields (name, a deleted marker, the owning subscriber as both a number
 * and an object) and its to-many purchase orders, reading through storedValueForKey and writing
 * through takeStoredValueForKey. Purchase orders are added and removed through the both-sides
 * calls, so each PurchaseOrder's inverse relationship changes together with this list.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Supplier named on purchase orders.
 */
public class Vendor extends MDSGenericRecord {

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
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

    public NSArray purchaseorders() {
        return (NSArray)storedValueForKey("purchaseorders");
    }

    /**
     * Use this and removeFromPurchaseorders rather than editing the array returned by
     * purchaseorders, which would leave the order's own side of the relationship unchanged.
     */
    public void addToPurchaseorders(PurchaseOrder object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "purchaseorders");
    }

    public void removeFromPurchaseorders(PurchaseOrder object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "purchaseorders");
    }
}
