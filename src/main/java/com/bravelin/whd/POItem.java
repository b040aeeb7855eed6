/*
 * Line item of a purchase order: a description, a quantity, a price, the owning subscriber by id
 * and by relationship, and the order it belongs to, each read and written as a stored attribute.
 */
package com.bravelin.whd;

import java.math.BigDecimal;

/**
 * Line of a purchase order.
 */
public class POItem extends MDSGenericRecord {

    public String description() {
        return (String)storedValueForKey("description");
    }

    public void setDescription(String value) {
        takeStoredValueForKey(value, "description");
    }

    /**
     * Quantity is any Number, while price is a BigDecimal; either can be null on an unfilled line,
     * so code that multiplies them must check first.
     */
    public Number quantity() {
        return (Number)storedValueForKey("quantity");
    }

    public void setQuantity(Number value) {
        takeStoredValueForKey(value, "quantity");
    }

    public BigDecimal price() {
        return (BigDecimal)storedValueForKey("price");
    }

    public void setPrice(BigDecimal value) {
        takeStoredValueForKey(value, "price");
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

    public PurchaseOrder purchaseorder() {
        return (PurchaseOrder)storedValueForKey("purchaseorder");
    }

    /**
     * Sets only this side; PurchaseOrder.addToPoitems sets both sides of the relationship.
     */
    public void setPurchaseorder(PurchaseOrder value) {
        takeStoredValueForKey(value, "purchaseorder");
    }
}
