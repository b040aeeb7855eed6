/*
 * Inventory part record: a number, a name, a soft-delete flag and its subscriber, with
 * per-location counts in related PartLocationPart records. Insertion marks the part undeleted and
 * new, and the first validateForSave that passes clears the new mark, so isNew tells an unsaved
 * part from a saved one. The two public fields hold add-inventory page input and are never stored.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

/**
 * Inventory part; counts per part location are kept in PartLocationPart.
 */
public class Part extends MDSGenericRecord {

    /** Count entered on the add-inventory page, not stored. */
    public Integer addPartCount;
    /** Location picked on the add-inventory page, not stored. */
    public Location addPartLocation;
    /**
     * Kept only in memory, so a part fetched from the database reads as not new.
     */
    private boolean _isNew = false;

    public void awakeFromInsertion(com.webobjects.eocontrol.EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        // A fresh part starts with the deleted flag at 0 instead of null.
        setDeleted(new Integer(0));
        _isNew = true;
    }

    public void validateForSave() {
        super.validateForSave();
        // Reached only if the superclass validation does not throw; a part that fails validation
        // stays new.
        _isNew = false;
    }

    /** True until the part is first saved. */
    public boolean isNew() {
        return _isNew;
    }

    public String number() {
        return (String)storedValueForKey("number");
    }

    public void setNumber(String value) {
        takeStoredValueForKey(value, "number");
    }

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

    public NSArray partLocationParts() {
        return (NSArray)storedValueForKey("partLocationParts");
    }

    public void addToPartLocationParts(PartLocationPart object) {
        // Goes through both sides, so the count record's side of the relationship is set as well.
        addObjectToBothSidesOfRelationshipWithKey(object, "partLocationParts");
    }

    public void removeFromPartLocationParts(PartLocationPart object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "partLocationParts");
    }
}
