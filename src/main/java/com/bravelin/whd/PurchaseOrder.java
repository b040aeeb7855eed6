/*
 * Purchase order record: a number, an order date, a soft-delete flag, a subscriber, a vendor, a
 * lease type, and its line items, assets and custom field values. Insertion marks it undeleted and
 * new, and the first validateForSave that passes clears the new mark. customFieldHandler builds,
 * on first use, a handler bound to this order, the purchase-order field type and the subscriber's
 * preference, and keeps it for later calls.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Purchase order of assets, from a vendor, possibly a lease.
 */
public class PurchaseOrder extends MDSGenericRecord implements CustomFieldsContainer {

    /**
     * Kept only in memory, so an order fetched from the database reads as not new.
     */
    private boolean _isNew = false;
    /**
     * Created lazily by customFieldHandler and kept for the life of this object.
     */
    private CustomFieldHandler _customFieldHandler = null;

    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        setDeleted(new Integer(0));
        _isNew = true;
    }

    public void validateForSave() {
        super.validateForSave();
        // Reached only if the superclass validation does not throw; an order that fails validation
        // stays new.
        _isNew = false;
    }

    /** True until the order is first saved. */
    public boolean isNew() {
        return _isNew;
    }

    /** Custom fields of this order. */
    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null) {
            // The subscriber must be set before the first call, because its preference is read
            // here. The handler is built once, so a later change of subscriber or preference does
            // not reach it.
            _customFieldHandler = new CustomFieldHandler(this, CustomField.PO_TYPE, subscriber().preference(),
                Preference.customFieldDefsAttributeForType(CustomField.PO_TYPE));
        }
        return _customFieldHandler;
    }

    public String purchaseOrderNumber() {
        return (String)storedValueForKey("purchaseOrderNumber");
    }

    public void setPurchaseOrderNumber(String value) {
        takeStoredValueForKey(value, "purchaseOrderNumber");
    }

    public NSTimestamp orderDate() {
        return (NSTimestamp)storedValueForKey("orderDate");
    }

    public void setOrderDate(NSTimestamp value) {
        takeStoredValueForKey(value, "orderDate");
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

    public Vendor vendor() {
        return (Vendor)storedValueForKey("vendor");
    }

    public void setVendor(Vendor value) {
        takeStoredValueForKey(value, "vendor");
    }

    public LeaseType leasetype() {
        return (LeaseType)storedValueForKey("leasetype");
    }

    public void setLeasetype(LeaseType value) {
        takeStoredValueForKey(value, "leasetype");
    }

    public NSArray poitems() {
        return (NSArray)storedValueForKey("poitems");
    }

    public void addToPoitems(POItem object) {
        // Goes through both sides, so the item's side of the relationship is set as well.
        addObjectToBothSidesOfRelationshipWithKey(object, "poitems");
    }

    public void removeFromPoitems(POItem object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "poitems");
    }

    public NSArray assets() {
        return (NSArray)storedValueForKey("assets");
    }

    public void addToAssets(Asset object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "assets");
    }

    public void removeFromAssets(Asset object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "assets");
    }

    public NSArray customFields() {
        return (NSArray)storedValueForKey("customFields");
    }

    public void addToCustomFields(POCustomField object) {
        // The values are POCustomField records, whose entity type is the same purchase-order type
        // the handler is built with.
        addObjectToBothSidesOfRelationshipWithKey(object, "customFields");
    }

    public void removeFromCustomFields(POCustomField object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "customFields");
    }
}
