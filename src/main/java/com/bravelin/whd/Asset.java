/*
 * Maps an inventory asset record onto key-value storage: nearly every method reads or writes one
 * stored attribute or relationship by key through storedValueForKey and takeStoredValueForKey,
 * while a few derive values from them. A newly inserted asset starts with deleted set to 0, and
 * isDeleted treats only 1 as deleted. Custom fields go through a handler built lazily from the
 * subscriber's preference and then cached on the instance. The to-many relationships to job
 * tickets and custom field values change through methods that update both sides of the
 * relationship.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * An inventory asset (computer, printer...): identifiers, network data, where it is and who uses
 * it, its model and status, purchase, warranty, lease and service contract dates, and the
 * discovery connection that keeps it in sync.
 */
public class Asset extends MDSGenericRecord implements CustomFieldsContainer {

    /**
     * Cache for customFieldHandler; it is not one of the stored keys, so it lives only on this
     * object in memory and stays null until the first call.
     */
    private CustomFieldHandler _customFieldHandler = null;

    /**
     * Runs when the asset is first inserted into an editing context; the superclass runs first,
     * then deleted is set to 0 so a new asset has a non-null flag and isDeleted reports false.
     */
    public void awakeFromInsertion(com.webobjects.eocontrol.EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        setDeleted(new Integer(0));
    }

    public boolean isDeleted() {
        // Only a stored value of exactly 1 counts as deleted; null, 0 and any other number such as
        // 2 give false.
        return deleted() != null && deleted().intValue() == 1;
    }

    /** The network address when known, else the network name. */
    public String networkAddressOrName() {
        // Falls back to networkName whenever MDSUtils.isEmptyOrNullString finds no address, so a
        // null address with name pc-12 gives pc-12; with neither set the result is the name, which
        // may be null.
        return MDSUtils.isEmptyOrNullString(networkAddress()) ? networkName() : networkAddress();
    }

    /** True when the asset's status may be shown to clients. */
    public boolean statusIsVisibleToClient() {
        // An asset with no status is visible, and so is one whose status has a null flag, because
        // Integer 0 does not equal null; only a flag equal to Integer 0 hides it.
        return assetstatus() == null || !new Integer(0).equals(assetstatus().isVisibleToClient());
    }

    /** Custom fields of this asset. */
    public CustomFieldHandler customFieldHandler() {
        // Built on the first call and reused afterwards; subscriber() must be set by then, since
        // its preference is read with no null check. The handler gets the asset entity type and
        // the attribute name that Preference gives for that type.
        if (_customFieldHandler == null) {
            _customFieldHandler = new CustomFieldHandler(this, CustomField.ASSET_TYPE, subscriber().preference(),
                Preference.customFieldDefsAttributeForType(CustomField.ASSET_TYPE));
        }
        return _customFieldHandler;
    }

    public String paddedAssetNumber() {
        // Delegates to MDSUtils with a width of 50 characters; the helper decides whether the
        // asset number counts as numeric and so whether any padding happens.
        return MDSUtils.stringPrePaddedToWidthIfNumeric(assetNumber(), 50);
    }

    /**
     * Each accessor pair uses a key string that must match the entity's attribute or relationship
     * name; a mismatch, or a wrong cast on the returned value, shows up only at run time, as the
     * compiler checks neither.
     */
    public String assetNumber() {
        return (String)storedValueForKey("assetNumber");
    }

    public void setAssetNumber(String value) {
        takeStoredValueForKey(value, "assetNumber");
    }

    public String serialNumber() {
        return (String)storedValueForKey("serialNumber");
    }

    public void setSerialNumber(String value) {
        takeStoredValueForKey(value, "serialNumber");
    }

    public String macAddress() {
        return (String)storedValueForKey("macAddress");
    }

    public void setMacAddress(String value) {
        takeStoredValueForKey(value, "macAddress");
    }

    public String networkAddress() {
        return (String)storedValueForKey("networkAddress");
    }

    public void setNetworkAddress(String value) {
        takeStoredValueForKey(value, "networkAddress");
    }

    public String networkName() {
        return (String)storedValueForKey("networkName");
    }

    public void setNetworkName(String value) {
        takeStoredValueForKey(value, "networkName");
    }

    public String discoveryKey() {
        return (String)storedValueForKey("discoveryKey");
    }

    public void setDiscoveryKey(String value) {
        takeStoredValueForKey(value, "discoveryKey");
    }

    public String installedSoftware() {
        return (String)storedValueForKey("installedSoftware");
    }

    public void setInstalledSoftware(String value) {
        takeStoredValueForKey(value, "installedSoftware");
    }

    public String linkedPeripherals() {
        return (String)storedValueForKey("linkedPeripherals");
    }

    public void setLinkedPeripherals(String value) {
        takeStoredValueForKey(value, "linkedPeripherals");
    }

    public NSTimestamp purchaseDate() {
        return (NSTimestamp)storedValueForKey("purchaseDate");
    }

    public void setPurchaseDate(NSTimestamp value) {
        takeStoredValueForKey(value, "purchaseDate");
    }

    public NSTimestamp contractExpiration() {
        return (NSTimestamp)storedValueForKey("contractExpiration");
    }

    public void setContractExpiration(NSTimestamp value) {
        takeStoredValueForKey(value, "contractExpiration");
    }

    public NSTimestamp warrantyExpirationDate() {
        return (NSTimestamp)storedValueForKey("warrantyExpirationDate");
    }

    public void setWarrantyExpirationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "warrantyExpirationDate");
    }

    public NSTimestamp leaseExpirationDate() {
        return (NSTimestamp)storedValueForKey("leaseExpirationDate");
    }

    public void setLeaseExpirationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "leaseExpirationDate");
    }

    /**
     * These three numbers are stored beside the contract, warranty and lease expiration dates and,
     * like them, are plain values read and written by key.
     */
    public Number contractExpirationAlerted() {
        return (Number)storedValueForKey("contractExpirationAlerted");
    }

    public void setContractExpirationAlerted(Number value) {
        takeStoredValueForKey(value, "contractExpirationAlerted");
    }

    public Number warrantytExpirationAlerted() {
        return (Number)storedValueForKey("warrantytExpirationAlerted");
    }

    public void setWarrantytExpirationAlerted(Number value) {
        takeStoredValueForKey(value, "warrantytExpirationAlerted");
    }

    public Number leaseExpirationAlerted() {
        return (Number)storedValueForKey("leaseExpirationAlerted");
    }

    public void setLeaseExpirationAlerted(Number value) {
        takeStoredValueForKey(value, "leaseExpirationAlerted");
    }

    /**
     * Raw stored flag; the boolean pair below reads and writes this same key.
     */
    public Number synchronizationDisabled() {
        return (Number)storedValueForKey("synchronizationDisabled");
    }

    public void setSynchronizationDisabled(Number value) {
        takeStoredValueForKey(value, "synchronizationDisabled");
    }

    /**
     * Null counts as enabled, and any non-zero value, not only 1, counts as disabled.
     */
    public boolean synchronizationDisabledBoolean() {
        return synchronizationDisabled() != null && synchronizationDisabled().intValue() != 0;
    }

    /**
     * Always writes Integer 1 or 0, so a round trip through the boolean view turns any other
     * non-zero value into 1.
     */
    public void setSynchronizationDisabledBoolean(boolean value) {
        setSynchronizationDisabled(new Integer(value ? 1 : 0));
    }

    /**
     * Raw stored flag behind isDeleted; set to 0 on insertion, and only 1 makes isDeleted true.
     */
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

    public Location location() {
        return (Location)storedValueForKey("location");
    }

    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }

    public Room room() {
        return (Room)storedValueForKey("room");
    }

    public void setRoom(Room value) {
        takeStoredValueForKey(value, "room");
    }

    public Department department() {
        return (Department)storedValueForKey("department");
    }

    public void setDepartment(Department value) {
        takeStoredValueForKey(value, "department");
    }

    public Model model() {
        return (Model)storedValueForKey("model");
    }

    public void setModel(Model value) {
        takeStoredValueForKey(value, "model");
    }

    /**
     * Read by statusIsVisibleToClient; a null status there means the asset is shown to clients.
     */
    public AssetStatus assetstatus() {
        return (AssetStatus)storedValueForKey("assetstatus");
    }

    public void setAssetstatus(AssetStatus value) {
        takeStoredValueForKey(value, "assetstatus");
    }

    public PurchaseOrder purchaseorder() {
        return (PurchaseOrder)storedValueForKey("purchaseorder");
    }

    public void setPurchaseorder(PurchaseOrder value) {
        takeStoredValueForKey(value, "purchaseorder");
    }

    public DiscoveryConnection discoveryConnection() {
        return (DiscoveryConnection)storedValueForKey("discoveryConnection");
    }

    public void setDiscoveryConnection(DiscoveryConnection value) {
        takeStoredValueForKey(value, "discoveryConnection");
    }

    /**
     * client and additionalClient are two separate to-one relationships to Client under different
     * keys, so setting one leaves the other unchanged.
     */
    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }

    public Client additionalClient() {
        return (Client)storedValueForKey("additionalClient");
    }

    public void setAdditionalClient(Client value) {
        takeStoredValueForKey(value, "additionalClient");
    }

    public BillingRate billingRate() {
        return (BillingRate)storedValueForKey("billingRate");
    }

    public void setBillingRate(BillingRate value) {
        takeStoredValueForKey(value, "billingRate");
    }

    public NSArray jobtickets() {
        return (NSArray)storedValueForKey("jobtickets");
    }

    /**
     * Adding or removing a job ticket through these methods also updates the inverse relationship
     * on the ticket, so both sides agree without a second call.
     */
    public void addToJobtickets(JobTicket object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "jobtickets");
    }

    public void removeFromJobtickets(JobTicket object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "jobtickets");
    }

    /**
     * Stored AssetCustomField records; the cached customFieldHandler is a separate object built
     * from the subscriber's preference, not from this array.
     */
    public NSArray customFields() {
        return (NSArray)storedValueForKey("customFields");
    }

    /**
     * Like the job ticket methods, these update the inverse relationship on the AssetCustomField
     * as well as this array.
     */
    public void addToCustomFields(AssetCustomField object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "customFields");
    }

    public void removeFromCustomFields(AssetCustomField object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "customFields");
    }
}
