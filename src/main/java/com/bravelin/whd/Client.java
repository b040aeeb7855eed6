/*
 * Represents a help desk end user as an EOF record: most members read or write one stored
 * attribute or relationship by key, and the remaining methods derive values from them. A newly
 * inserted client starts with deleted, inactive and locked set to 0 and counts as new until
 * validateForSave runs. Name, location, department and business zone are answered with fallbacks
 * (the location, then the subscriber's preference). Custom fields are served by a handler built on
 * first use from the subscriber's preference. The bulk-action check-box state is kept in a plain
 * field, not in a stored attribute.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TranslationDictionary;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;
import java.util.Locale;

/**
 * A client (end user) of the help desk: contact data, login, location, room and department,
 * the locations and departments he is admin contact for, and his tickets.
 */
public class Client extends MDSGenericRecord implements HelpdeskUser, BulkActionTarget, CustomFieldsContainer {

    /**
     * Set in awakeFromInsertion and cleared in validateForSave; a client that was fetched rather
     * than inserted starts with false.
     */
    private boolean _isNew = false;
    /**
     * In-memory check-box state for list bulk actions; it is not a stored attribute, so it is
     * never saved with the record.
     */
    private boolean _selectedForBulkAction = false;
    /**
     * Cache for customFieldHandler; null until that method is first called.
     */
    private CustomFieldHandler _customFieldHandler = null;

    /**
     * Runs when a new client is inserted into an editing context: the three status flags get 0 so
     * checks such as isDeleted see a defined value instead of null, and the record is marked new.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        setDeleted(new Integer(0));
        setInactive(new Integer(0));
        setLocked(new Integer(0));
        _isNew = true;
    }

    /**
     * The new flag is cleared only after the inherited validation returns; if
     * super.validateForSave throws, the client stays new.
     */
    public void validateForSave() {
        super.validateForSave();
        _isNew = false;
    }

    /** True until the client is first saved. */
    public boolean isNew() {
        return _isNew;
    }

    public Number clientId() {
        return (Number) storedValueForKey("clientId");
    }

    public boolean selectedForBulkAction() {
        return _selectedForBulkAction;
    }

    public void setSelectedForBulkAction(boolean value) {
        _selectedForBulkAction = value;
    }

    /**
     * Null when the client has no subscriber; maxTicketDisplay checks for that null before using
     * the preference.
     */
    public Preference preference() {
        return subscriber() == null ? null : subscriber().preference();
    }

    /** Custom fields of this client. */
    public CustomFieldHandler customFieldHandler() {
        // Built once on first call and reused afterwards, so a later change of subscriber does not
        // rebuild it; the handler gets this client, the client entity type, the subscriber's
        // preference and the preference attribute that holds client field definitions.
        if (_customFieldHandler == null) {
            _customFieldHandler = new CustomFieldHandler(this, CustomField.CLIENT_TYPE, subscriber().preference(),
                Preference.customFieldDefsAttributeForType(CustomField.CLIENT_TYPE));
        }
        return _customFieldHandler;
    }

    /** "First Last". */
    public String fullName() {
        // Missing parts become empty strings and the trim drops the joining space: first null and
        // last "Smith" gives " Smith", trimmed to "Smith"; both null gives "".
        String first = firstName() == null ? "" : firstName();
        String last = lastName() == null ? "" : lastName();
        return (first + " " + last).trim();
    }

    /** "Last, First". */
    public String lastFirst() {
        // Falls back to whichever name exists: no first name and last "Lee" gives "Lee"; first
        // "Ann" with an empty last name gives "Ann"; both present gives "Lee, Ann".
        if (MDSUtils.isEmptyOrNullString(firstName())) return lastName() == null ? "" : lastName();
        if (MDSUtils.isEmptyOrNullString(lastName())) return firstName();
        return lastName() + ", " + firstName();
    }

    /**
     * ClientPermission.isClientEditableForUser uses this answer to tell clients from techs.
     */
    public boolean isClientUser() {
        return true;
    }

    /** Clients are never help desk administrators. */
    public boolean isAdmin() {
        return false;
    }

    public boolean isDeleted() {
        // Only the value 1 means deleted; null, 0 or any other number reads as not deleted.
        return deleted() != null && deleted().intValue() == 1;
    }

    /** The assets of this client, by asset number. */
    public NSArray assetArray() {
        // A missing relationship is treated as empty; the sort ignores case and returns a new
        // array, leaving the relationship's own order unchanged.
        NSArray list = assets() == null ? NSArray.EmptyArray : assets();
        return com.webobjects.eocontrol.EOSortOrdering.sortedArrayUsingKeyOrderArray(list,
            new NSArray(new com.webobjects.eocontrol.EOSortOrdering("assetNumber", com.webobjects.eocontrol.EOSortOrdering.CompareCaseInsensitiveAscending)));
    }

    /**
     * True when the client logs in through his LDAP directory: clients the directory synchronized
     * (connection and rdn set) do, unless useLdapAuthentication is set to 0.
     */
    public boolean isLdapClient() {
        Number use = useLdapAuthentication();
        // A null flag counts as yes, so only an explicit value other than 1 turns LDAP off: flag
        // null with a connection and rdn set gives true, flag 0 gives false, and a missing rdn
        // gives false whatever the flag.
        return (use == null || use.intValue() == 1) && ldapConnection() != null && rdn() != null;
    }

    public boolean isLocationAdminContact() {
        // A null relationship counts as no locations, so the answer is true only for at least one
        // entry.
        return adminContactLocations() != null && adminContactLocations().count() > 0;
    }

    public boolean isDepartmentAdminContact() {
        return adminContactDepartments() != null && adminContactDepartments().count() > 0;
    }

    public boolean hasLocations() {
        return location() != null;
    }

    /** The client's location as an array (empty without one). */
    public NSArray locations() {
        // Gives the single location in array form, so code written for arrays of locations works
        // here too.
        return location() == null ? NSArray.EmptyArray : new NSArray(location());
    }

    public boolean hasDepartments() {
        return department() != null;
    }

    /** The client's department as an array (empty without one). */
    public NSArray departments() {
        return department() == null ? NSArray.EmptyArray : new NSArray(department());
    }

    /** The map button shows when an address or city is known. */
    public boolean showMapButton() {
        // Either a non-empty address or a non-empty city is enough; state, zip and country are not
        // consulted.
        return !MDSUtils.isEmptyOrNullString(address()) || !MDSUtils.isEmptyOrNullString(city());
    }

    /** Own business zone, else the location's, else the preference's default. */
    public BusinessZone resolvedBusinessZone() {
        // Resolution order: the client's own zone, then the location's resolvedBusinessZone, then
        // the default zone of the subscriber's preference.
        if (businessZone() != null) return businessZone();
        if (location() != null) return location().resolvedBusinessZone();
        return preference().defaultBusinessZone();
    }

    public TimeZoneProvider timeZoneProvider() {
        // The time zone therefore follows the same three-step fallback as resolvedBusinessZone.
        return resolvedBusinessZone();
    }

    /** Remembers the locale of the last login. */
    public void setLocale(Locale locale) {
        // Stored as Locale.toString, e.g. "en_US" for Locale.US; a null locale clears the stored
        // string.
        setLocaleString(locale == null ? null : locale.toString());
    }

    public Locale locale() {
        // Parsed again from the stored string on each call; null when nothing is stored.
        return localeString() == null ? null : LocalizationUtils.localeFromLocaleString(localeString());
    }

    /** Labels in the language of the client's last login (the default labels if unknown). */
    public TranslationDictionary translationDictionaryFromLastLogin() {
        Locale aLocale = locale();
        // Uses the JVM default locale when the client has never stored one.
        return LocalizationUtils.translationDictionaryForLocale(aLocale == null ? Locale.getDefault() : aLocale);
    }

    public String firstName() {
        return (String)storedValueForKey("firstName");
    }

    public void setFirstName(String value) {
        takeStoredValueForKey(value, "firstName");
    }

    public String lastName() {
        return (String)storedValueForKey("lastName");
    }

    public void setLastName(String value) {
        takeStoredValueForKey(value, "lastName");
    }

    public String email() {
        return (String)storedValueForKey("email");
    }

    public void setEmail(String value) {
        takeStoredValueForKey(value, "email");
    }

    public String secondaryEmail() {
        return (String)storedValueForKey("secondaryEmail");
    }

    public void setSecondaryEmail(String value) {
        takeStoredValueForKey(value, "secondaryEmail");
    }

    public String userName() {
        return (String)storedValueForKey("userName");
    }

    public void setUserName(String value) {
        takeStoredValueForKey(value, "userName");
    }

    public String password() {
        return (String)storedValueForKey("password");
    }

    public void setPassword(String value) {
        takeStoredValueForKey(value, "password");
    }

    public String phone() {
        return (String)storedValueForKey("phone");
    }

    public void setPhone(String value) {
        takeStoredValueForKey(value, "phone");
    }

    public String phone2() {
        return (String)storedValueForKey("phone2");
    }

    public void setPhone2(String value) {
        takeStoredValueForKey(value, "phone2");
    }

    public String address() {
        return (String)storedValueForKey("address");
    }

    public void setAddress(String value) {
        takeStoredValueForKey(value, "address");
    }

    public String city() {
        return (String)storedValueForKey("city");
    }

    public void setCity(String value) {
        takeStoredValueForKey(value, "city");
    }

    public String state() {
        return (String)storedValueForKey("state");
    }

    public void setState(String value) {
        takeStoredValueForKey(value, "state");
    }

    public String zip() {
        return (String)storedValueForKey("zip");
    }

    public void setZip(String value) {
        takeStoredValueForKey(value, "zip");
    }

    public String country() {
        return (String)storedValueForKey("country");
    }

    public void setCountry(String value) {
        takeStoredValueForKey(value, "country");
    }

    /**
     * isLdapClient requires this and ldapConnection to be non-null.
     */
    public String rdn() {
        return (String)storedValueForKey("rdn");
    }

    public void setRdn(String value) {
        takeStoredValueForKey(value, "rdn");
    }

    public String locationName() {
        return (String)storedValueForKey("locationName");
    }

    public void setLocationName(String value) {
        takeStoredValueForKey(value, "locationName");
    }

    public String roomName() {
        return (String)storedValueForKey("roomName");
    }

    public void setRoomName(String value) {
        takeStoredValueForKey(value, "roomName");
    }

    public String departmentName() {
        return (String)storedValueForKey("departmentName");
    }

    public void setDepartmentName(String value) {
        takeStoredValueForKey(value, "departmentName");
    }

    public String localeString() {
        return (String)storedValueForKey("localeString");
    }

    public void setLocaleString(String value) {
        takeStoredValueForKey(value, "localeString");
    }

    public String baseDN() {
        return (String)storedValueForKey("baseDN");
    }

    public void setBaseDN(String value) {
        takeStoredValueForKey(value, "baseDN");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    /**
     * Set to 0 for new clients in awakeFromInsertion.
     */
    public Number inactive() {
        return (Number)storedValueForKey("inactive");
    }

    public void setInactive(Number value) {
        takeStoredValueForKey(value, "inactive");
    }

    public Number locked() {
        return (Number)storedValueForKey("locked");
    }

    public void setLocked(Number value) {
        takeStoredValueForKey(value, "locked");
    }

    /** Tickets per page in the client's lists: the organization's batch size until the client picks one. */
    public Number maxTicketDisplay() {
        Number value = (Number)storedValueForKey("maxTicketDisplay");
        // A stored value wins; otherwise the preference's maxBatchSize is used, e.g. stored null
        // with a batch size of 25 returns 25. Without a preference the stored value, possibly
        // null, is returned.
        return (value != null || preference() == null) ? value : preference().maxBatchSize();
    }

    /**
     * Storing null makes maxTicketDisplay follow the preference's batch size again.
     */
    public void setMaxTicketDisplay(Number value) {
        takeStoredValueForKey(value, "maxTicketDisplay");
    }

    public Number useLdapAuthentication() {
        return (Number)storedValueForKey("useLdapAuthentication");
    }

    public void setUseLdapAuthentication(Number value) {
        takeStoredValueForKey(value, "useLdapAuthentication");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public NSTimestamp passwordCacheDate() {
        return (NSTimestamp)storedValueForKey("passwordCacheDate");
    }

    public void setPasswordCacheDate(NSTimestamp value) {
        takeStoredValueForKey(value, "passwordCacheDate");
    }

    public NSTimestamp lastActivity() {
        return (NSTimestamp)storedValueForKey("lastActivity");
    }

    public void setLastActivity(NSTimestamp value) {
        takeStoredValueForKey(value, "lastActivity");
    }

    public String lastIpAddress() {
        return (String)storedValueForKey("lastIpAddress");
    }

    public void setLastIpAddress(String value) {
        takeStoredValueForKey(value, "lastIpAddress");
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

    public Room secondaryRoom() {
        return (Room)storedValueForKey("secondaryRoom");
    }

    public void setSecondaryRoom(Room value) {
        takeStoredValueForKey(value, "secondaryRoom");
    }

    public Department department() {
        return (Department)storedValueForKey("department");
    }

    public void setDepartment(Department value) {
        takeStoredValueForKey(value, "department");
    }

    public LdapConnection ldapConnection() {
        return (LdapConnection)storedValueForKey("ldapConnection");
    }

    public void setLdapConnection(LdapConnection value) {
        takeStoredValueForKey(value, "ldapConnection");
    }

    public BusinessZone businessZone() {
        return (BusinessZone)storedValueForKey("businessZone");
    }

    public void setBusinessZone(BusinessZone value) {
        takeStoredValueForKey(value, "businessZone");
    }

    public NSArray adminContactLocations() {
        return (NSArray)storedValueForKey("adminContactLocations");
    }

    public void addToAdminContactLocations(Location object) {
        // Also sets the inverse side on the location if the model defines one; every add/remove
        // pair below works the same way through its relationship key.
        addObjectToBothSidesOfRelationshipWithKey(object, "adminContactLocations");
    }

    public void removeFromAdminContactLocations(Location object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "adminContactLocations");
    }

    public NSArray adminContactDepartments() {
        return (NSArray)storedValueForKey("adminContactDepartments");
    }

    public void addToAdminContactDepartments(Department object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "adminContactDepartments");
    }

    public void removeFromAdminContactDepartments(Department object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "adminContactDepartments");
    }

    public NSArray jobticketsClient() {
        return (NSArray)storedValueForKey("jobticketsClient");
    }

    public void addToJobticketsClient(JobTicket object) {
        // Adds the ticket through the same both-sides helper, so the ticket's client side is set
        // with it if the model defines the inverse.
        addObjectToBothSidesOfRelationshipWithKey(object, "jobticketsClient");
    }

    public void removeFromJobticketsClient(JobTicket object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "jobticketsClient");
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

    public void addToCustomFields(ClientCustomField object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "customFields");
    }

    public void removeFromCustomFields(ClientCustomField object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "customFields");
    }
}
