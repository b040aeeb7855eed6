/*
 * Record for an asset model with a name, a deleted value, an owning subscriber, a to-one
 * manufacturer and asset type, and a to-many list of assets. Fields are read and set by key. The
 * manufacturer and asset type are set by plain keyed stores, while assets change one at a time
 * through two-sided helpers.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Asset model of a manufacturer, of one asset type.
 */
public class Model extends MDSGenericRecord {

    public String modelName() {
        return (String)storedValueForKey("modelName");
    }

    public void setModelName(String value) {
        takeStoredValueForKey(value, "modelName");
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

    public Manufacturer manufacturer() {
        return (Manufacturer)storedValueForKey("manufacturer");
    }

    public void setManufacturer(Manufacturer value) {
        takeStoredValueForKey(value, "manufacturer");
    }

    /**
     * The key is spelled assettype in lower case, so any key-value lookup of this relationship
     * must use that exact spelling.
     */
    public AssetType assettype() {
        return (AssetType)storedValueForKey("assettype");
    }

    public void setAssettype(AssetType value) {
        takeStoredValueForKey(value, "assettype");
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
}
