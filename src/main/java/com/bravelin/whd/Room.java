/*
 * Stores a room that belongs to a location and a subscriber and holds assets and two client
 * relationships. A new room starts with deleted set to 0 and the transient _isNew flag set;
 * validateForSave fills in a placeholder name when roomName is null and clears the flag. The asset
 * views filter soft-deleted assets in memory, and the client view additionally requires
 * statusIsVisibleToClient. clients merges the primary and secondary relationships into one sorted
 * list.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import java.util.Enumeration;

public class Room extends MDSGenericRecord {

    private boolean _isNew = false;

    /**
     * Method to handle initialization of a new Room (called by EOF on insertion)
     * @param ec the EOEditingContext into which this new Room was inserted
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        // Starting at 0 lets a new room pass the "deleted is null or 0" filters used on records
        // such as assets.
        setDeleted(new Integer(0));
        _isNew = true;
    }

    /**
     * Validates this Room before saving; a missing room name is replaced
     * with "Undefined".
     */
    public void validateForSave() {
        super.validateForSave();
        if (roomName() == null) {
            // The placeholder is set after super.validateForSave, so the superclass validation
            // still sees the null name.
            setRoomName("Undefined");
        }
        // Cleared only when validation completes without throwing.
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean value) {
        _isNew = value;
    }

    public Number roomId() {
        return (Number)storedValueForKey("roomId");
    }

    public void setRoomId(Number value) {
        takeStoredValueForKey(value, "roomId");
    }

    public String roomName() {
        return (String)storedValueForKey("roomName");
    }

    public void setRoomName(String value) {
        takeStoredValueForKey(value, "roomName");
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

    public Location location() {
        return (Location)storedValueForKey("location");
    }

    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray assets() {
        return (NSArray)storedValueForKey("assets");
    }
    
    /**
     * Returns a <b>copy of</b> this Room's Assets with deleted Assets left out,
     * sorted by paddedAssetNumber (case-insensitive, ascending).
     * @return an NSArray containing the non-deleted Assets tied to this Room
     */
    public NSArray assetArray() {
        EOSortOrdering ordering = new EOSortOrdering("paddedAssetNumber", EOSortOrdering.CompareCaseInsensitiveAscending);
        NSArray orderings = new NSArray(ordering);
        // Filtering runs in memory on the already-fetched assets. A deleted value that is null or
        // 0 keeps an asset, and any other value, such as 1, drops it.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
            ERXQ.filtered(
                assets(),
                ERXQ.or(
                    new EOQualifier[] {
                        ERXQ.isNull("deleted"), 
                        ERXQ.equals("deleted", new Integer(0))
                    }
                )
            ),
            orderings
        );
    }

    /**
     * Returns this Room's assets with the following conditions applied:
     * <ul>
     * <li>Asset.statusIsVisibleToClient is true
     * <li>Asset.deleted isNull || Asset.deleted = 0
     * </ul>
     * In order to protect internal record-level attributes from accidentally being exposed
     * on the client-side, this method should be used rather than the default assets method
     * when giving a client access to a room's assets.
     * @return the filtered array of all assets tied to this Room that are visible to clients
     */
    public NSArray assetArrayForClient() {
        // Applies the same deleted test as assetArray and also requires statusIsVisibleToClient,
        // but unlike assetArray the result is not sorted.
        return ERXQ.filtered(
            assets(),
            ERXQ.and(
                new EOQualifier[] {
                    ERXQ.or(
                        new EOQualifier[] {
                            ERXQ.isNull("deleted"), 
                            ERXQ.equals("deleted", new Integer(0))
                        }
                    ),
                    ERXQ.isTrue("statusIsVisibleToClient")
                }
            )
        );
    }

    public void setAssets(NSMutableArray value) {
        takeStoredValueForKey(value, "assets");
    }

    public void addToAssets(Asset object) {
        // Casts the relationship array to a mutable array and calls willChange before changing it,
        // so EOF records the change. Only this room's side of the relationship is changed here.
        NSMutableArray array = (NSMutableArray)assets();
        willChange();
        array.addObject(object);
    }

    public void removeFromAssets(Asset object) {
        // Same pattern as addToAssets: willChange is called before the array is modified, and the
        // Asset's side is not touched here.
        NSMutableArray array = (NSMutableArray)assets();
        willChange();
        array.removeObject(object);
    }

    public NSArray primaryClients() {
        return (NSArray)storedValueForKey("primaryClients");
    }

    public NSArray secondaryClients() {
        return (NSArray)storedValueForKey("secondaryClients");
    }

    /**
     * Returns the primary clients plus any secondary clients not already among them,
     * sorted by last name.
     */
    public NSMutableArray clients() {
        // Example: primary [A, B] and secondary [B, C] give [A, B, C]. The containsObject check
        // keeps B from being added twice, and the list is then sorted in place by last name.
        NSMutableArray clientArray = new NSMutableArray(primaryClients());
        Enumeration enumerator = secondaryClients().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Client aSecondaryClient = (Client)enumerator.nextElement();
            if (!primaryClients().containsObject(aSecondaryClient)) clientArray.addObject(aSecondaryClient);
        }
        EOSortOrdering ordering = new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending);
        NSArray orderings = new NSArray(ordering);
        EOSortOrdering.sortArrayUsingKeyOrderArray(clientArray, orderings);
        return clientArray;
    }

    public String paddedRoomName() {
        return MDSUtils.stringPrePaddedToWidthIfNumeric(roomName(), 50);
    }
}
