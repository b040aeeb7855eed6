/*
 * Describes a kind of asset, grouping the models of that kind and the custom field definitions
 * attached to it. Scalar values are read and written by key, and the two to-many relationships
 * change through add and remove methods that keep the inverse side on each Model or
 * CustomFieldDefinition in step.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Kind of asset (desktop, laptop, printer...); models belong to a type.
 */
public class AssetType extends MDSGenericRecord {

    /**
     * The type's label is stored under the key assetType, not name, so key-value code and fetches
     * must use that key.
     */
    public String assetType() {
        return (String)storedValueForKey("assetType");
    }

    public void setAssetType(String value) {
        takeStoredValueForKey(value, "assetType");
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

    public Number specificCustomFields() {
        return (Number)storedValueForKey("specificCustomFields");
    }

    public void setSpecificCustomFields(Number value) {
        takeStoredValueForKey(value, "specificCustomFields");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray models() {
        return (NSArray)storedValueForKey("models");
    }

    /**
     * Also sets the inverse relationship on the Model, so adding it here is enough for the model
     * to point back at this type.
     */
    public void addToModels(Model object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "models");
    }

    public void removeFromModels(Model object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "models");
    }

    public NSArray customFieldDefinitions() {
        return (NSArray)storedValueForKey("customFieldDefinitions");
    }

    /**
     * Same both-sides update as for models, applied to the CustomFieldDefinition.
     */
    public void addToCustomFieldDefinitions(CustomFieldDefinition object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "customFieldDefinitions");
    }

    public void removeFromCustomFieldDefinitions(CustomFieldDefinition object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "customFieldDefinitions");
    }
}
