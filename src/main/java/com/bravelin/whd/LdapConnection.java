/*
 * Holds one subscriber's LDAP or Active Directory connection settings as an Enterprise Objects
 * record and turns them into what a sync or login check needs: the server URL, the object class to
 * search, the bind principal for a client, the list of attributes to fetch and the check that the
 * sync key and e-mail are mapped. Custom field mappings are stored as a property-list string,
 * parsed once into a cached dictionary that callers edit, and written back into that string by
 * validateForSave. The stored 0/1 numbers are read through Boolean wrappers, and isDueForSync
 * hands the stored schedule to ScheduleCalculator in the subscriber's business time zone.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ScheduleCalculator;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;
import com.webobjects.foundation.NSTimestamp;

/**
 * Connection to an LDAP / Active Directory server whose entries are synchronized into clients:
 * where to connect, which schema and attributes to read, what to sync and when.
 */
public class LdapConnection extends MDSGenericRecord {

    /** Schema id of the standard object class (inetOrgPerson, or user for Active Directory). */
    public static final Integer STANDARD_SCHEMA = new Integer(1);
    /** Schema id of a custom object class, named by customSchemaName. */
    public static final Integer CUSTOM_SCHEMA = new Integer(2);

    /**
     * Held only in memory: awakeFromInsertion sets it and validateForSave clears it, so a record
     * fetched from the database always reports false.
     */
    private boolean _isNew = false;

    /**
     * Runs when a new record is inserted into an editing context, so the counter starts as a
     * stored zero instead of null; a value already set is kept.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        _isNew = true;
        if (daemonTimeoutCounter() == null) setDaemonTimeoutCounter(new Integer(0));
    }

    public void validateForSave() {
        super.validateForSave();
        // Calling customFieldAttributesDict() here parses the stored string first if nothing has
        // read it yet, so untouched mappings are written back unchanged. With no stored string,
        // the serialized empty dictionary is written instead of null. Because this follows
        // super.validateForSave(), a failure there leaves the string alone and the record still
        // counts as new.
        setCustomFieldAttributes(NSPropertyListSerialization.stringFromPropertyList(customFieldAttributesDict()));
        _isNew = false;
    }

    /** True until the connection is first saved. */
    public boolean isNew() {
        return _isNew;
    }

    /** The subscriber's connections that are not deleted. */
    public static NSArray activeLdapConnectionsForSubscriber(EOEditingContext ec, Subscriber subscriber) {
        // The filter lives in the model's named fetch specification "ActiveLdapConnections"; only
        // the subscriber binding is supplied here.
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "LdapConnection",
            "ActiveLdapConnections", new NSDictionary(subscriber, "subscriber"));
    }

    public Preference preference() {
        // Returns null rather than throwing when no subscriber is linked.
        return subscriber() == null ? null : subscriber().preference();
    }

    /** Seconds to wait for the server; 60 when none is stored. */
    public Number timeoutSeconds() {
        // Only a missing value falls back to 60; a stored 0 or negative number is returned as is.
        Number value = (Number) storedValueForKey("timeoutSeconds");
        return value == null ? new Integer(60) : value;
    }

    public void setTimeoutSeconds(Number value) {
        takeStoredValueForKey(value, "timeoutSeconds");
    }

    /** ldap://host:port or ldaps://host:port. */
    public String url() {
        int p = port() == null ? (useSslBoolean() ? 636 : 389) : port().intValue();
        return (useSslBoolean() ? "ldaps://" : "ldap://") + host() + ":" + p;
    }

    /** Host and base DN, for logs and lists. */
    public String displayName() {
        // For example, host "dc1" with base "dc=ex,dc=com" gives "dc1 (dc=ex,dc=com)"; a null or
        // empty base gives just "dc1".
        return host() + (MDSUtils.isEmptyOrNullString(baseDN()) ? "" : " (" + baseDN() + ")");
    }

    /** The base DN without blanks around its parts, lower case. */
    public String normalizedBaseDN() {
        // A null base gives "", which makes the endsWith test in securityPrincipalForClientRDN
        // match every DN.
        if (baseDN() == null) return "";
        // Only blanks around each comma-separated part are removed. For example, " DC=Ex , DC=Com"
        // becomes "dc=ex,dc=com", while a blank inside a value such as "ou=Help Desk" is kept.
        String[] parts = baseDN().split(",");
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) buf.append(',');
            buf.append(parts[i].trim().toLowerCase());
        }
        return buf.toString();
    }

    public boolean isCustomSchema() {
        // The stored number is rebuilt as an Integer because Integer.equals is false for a Long or
        // BigDecimal holding 2. intValue also cuts a decimal 2.0 down to 2. A null schema id
        // counts as standard.
        return CUSTOM_SCHEMA.equals(schemaId() == null ? null : new Integer(schemaId().intValue()));
    }

    /** The object class of the entries read. */
    public String schemaName() {
        // A custom schema returns customSchemaName as stored, even null. Otherwise Active
        // Directory reads "user" entries and any other server reads "inetOrgPerson".
        if (isCustomSchema()) return customSchemaName();
        return isActiveDirectoryBoolean() ? "user" : "inetOrgPerson";
    }

    /** JNDI authentication type for client binds. */
    public String clientAuthType() {
        // A null or empty stored value falls back to "simple"; any other text is passed through
        // unchecked.
        return MDSUtils.isEmptyOrNullString(authenticationAttribute()) ? "simple" : authenticationAttribute();
    }

    /** Principal to bind as to check a client's password: the DN, or the DN below the base. */
    public String securityPrincipalForClientRDN(String rdn) {
        // A null rdn yields null, so callers must handle a missing principal.
        if (rdn == null) return null;
        // On Active Directory the value is used as given. Elsewhere it is used as given when its
        // lower-cased form already ends with the normalized base, or when no base is set. For
        // example, "cn=Jo,DC=Ex,DC=Com" against base "dc=ex,dc=com" is left unchanged.
        if (isActiveDirectoryBoolean() || rdn.toLowerCase().endsWith(normalizedBaseDN()) || MDSUtils.isEmptyOrNullString(baseDN()))
            return rdn;
        // For example, "cn=Jo" with base "dc=ex,dc=com" becomes "cn=Jo,dc=ex,dc=com". The base is
        // appended in its stored form, not the normalized one.
        return rdn + "," + baseDN();
    }

    /** Opens a client bound with the given principal. */
    public MDSLdapClient ldapClientForPrincipalAndPassword(String principal, String password, String authType, int timeout) {
        // A new client is built on every call from the current url() and baseDN(); nothing is
        // cached on this record.
        return new MDSLdapClient(url(), baseDN(), principal, password, authType, timeout);
    }

    /** Opens a client bound with the manager account. */
    public MDSLdapClient ldapClient() {
        // Binds with the stored manager account, passes a null authentication type rather than
        // clientAuthType(), and uses timeoutSeconds(), so the default is 60.
        return ldapClientForPrincipalAndPassword(mgrUserName(), mgrPassword(), null, timeoutSeconds().intValue());
    }

    /** The mapped directory attribute names to read. */
    public NSArray attributesToRetrieve() {
        // The order is the mapped standard attributes, then the Active Directory extras, then
        // custom field attributes. Each name appears once, but the check is case-sensitive, so
        // "Mail" and "mail" would both be kept.
        NSMutableArray attrs = new NSMutableArray();
        String[] keys = {"clientRDNAttribute", "loginAttribute", "emailAttribute", "secondaryEmailAttribute",
            "firstNameAttribute", "lastNameAttribute", "fullNameAttribute", "phoneAttribute", "phone2Attribute",
            "locationAttribute", "roomAttribute", "departmentAttribute"};
        for (int i = 0; i < keys.length; i++) {
            // Each key is read through key-value coding, so it goes through the matching accessor
            // below. Unmapped (null or empty) entries are skipped. For example, loginAttribute
            // "uid" and emailAttribute "mail" with no other mappings give ["uid", "mail"].
            String attr = (String) valueForKey(keys[i]);
            if (!MDSUtils.isEmptyOrNullString(attr) && !attrs.containsObject(attr)) attrs.addObject(attr);
        }
        // sAMAccountName is always fetched on Active Directory because
        // verifyRequiredAttributesProvided uses it as the default sync key there, even when
        // loginAttribute is empty.
        if (isActiveDirectoryBoolean()) {
            if (!attrs.containsObject("sAMAccountName")) attrs.addObject("sAMAccountName");
            if (!attrs.containsObject("mail")) attrs.addObject("mail");
        }
        // Only the attribute names, the dictionary values, are added; the field-id keys are not.
        java.util.Enumeration mapEnum = filteredCustomFieldAttributes().objectEnumerator();
        while (mapEnum.hasMoreElements()) {
            String attr = (String) mapEnum.nextElement();
            if (!attrs.containsObject(attr)) attrs.addObject(attr);
        }
        return attrs;
    }

    /** Throws when an attribute the sync key or the names need is not mapped. */
    public void verifyRequiredAttributesProvided() {
        String keyAttr;
        // A null sync key is treated as 2. Key 1 uses the RDN attribute and 3 the e-mail
        // attribute. Every other value, 2 included, uses the login attribute, or sAMAccountName on
        // Active Directory with the standard schema. For example, syncKey 3 with no emailAttribute
        // fails at the first check.
        switch (syncKey() == null ? 2 : syncKey().intValue()) {
        case 1: keyAttr = clientRDNAttribute(); break;
        case 3: keyAttr = emailAttribute(); break;
        default: keyAttr = (isActiveDirectoryBoolean() && !isCustomSchema()) ? "sAMAccountName" : loginAttribute();
        }
        // There is no throws clause, so MDSLdapException must be unchecked and reaches callers
        // without being declared. The e-mail attribute is required whatever the sync key is.
        if (MDSUtils.isEmptyOrNullString(keyAttr))
            throw new MDSLdapClient.MDSLdapException("The LDAP connection to " + displayName() + " has no attribute for its sync key.");
        if (MDSUtils.isEmptyOrNullString(emailAttribute()))
            throw new MDSLdapClient.MDSLdapException("The LDAP connection to " + displayName() + " has no e-mail attribute.");
    }

    /**
     * Filled lazily and never reset. Calling setCustomFieldAttributes after this cache exists does
     * not update it, and validateForSave then overwrites that string with the cache contents.
     */
    private NSMutableDictionary _customFieldAttributesDict;

    /** Custom field definition id (as a string) -> directory attribute name. */
    public NSMutableDictionary customFieldAttributesDict() {
        // Later calls return the same mutable dictionary, so callers change the mappings by
        // editing it directly; those edits are persisted only through validateForSave.
        if (_customFieldAttributesDict == null) {
            _customFieldAttributesDict = new NSMutableDictionary();
            if (customFieldAttributes() != null) {
                Object plist = NSPropertyListSerialization.propertyListFromString(customFieldAttributes());
                // A stored string that parses to anything other than a dictionary is ignored,
                // leaving the mappings empty.
                if (plist instanceof NSDictionary) _customFieldAttributesDict.addEntriesFromDictionary((NSDictionary) plist);
            }
        }
        return _customFieldAttributesDict;
    }

    /** The custom field mappings that name an attribute. */
    public NSDictionary filteredCustomFieldAttributes() {
        // Returns a new dictionary, so the cached one is never changed here. Entries whose value
        // is not a String, or is an empty one, are dropped; for example {"7" = ""; "9" = "title"}
        // gives {"9" = "title"}.
        NSMutableDictionary result = new NSMutableDictionary();
        java.util.Enumeration keyEnum = customFieldAttributesDict().allKeys().objectEnumerator();
        while (keyEnum.hasMoreElements()) {
            Object key = keyEnum.nextElement();
            Object value = customFieldAttributesDict().objectForKey(key);
            if (value instanceof String && !MDSUtils.isEmptyOrNullString((String) value))
                result.setObjectForKey(value, key);
        }
        return result;
    }

    public boolean isFixedLocation() {
        // A fixed location applies only while location sync is off. With syncLocations 1, a set
        // fixedLocation is ignored and this is false.
        return fixedLocation() != null && !syncLocationsBoolean();
    }

    public boolean isFixedDepartment() {
        // The same rule as isFixedLocation, for departments and syncDepartments.
        return fixedDepartment() != null && !syncDepartmentsBoolean();
    }

    /** True when the days and minute of the auto-sync schedule fall due since the last sync. */
    public boolean isDueForSync() {
        // A null or zero days value turns auto sync off without consulting the calculator.
        if (autoSyncDaysFlags() == null || autoSyncDaysFlags().intValue() == 0) return false;
        // The subscriber, its preference and that preference's default business zone must all be
        // non-null, or this chain throws NullPointerException. The preference() helper, which
        // tolerates a missing subscriber, is not used here. A null lastSyncDate or minute is
        // passed to the calculator unchanged.
        return ScheduleCalculator.isTriggerDue(autoSyncDaysFlags(), autoSyncMinuteOfDay(), lastSyncDate(),
            subscriber().preference().defaultBusinessZone().timeZoneObject());
    }

    public String host() {
        return (String)storedValueForKey("host");
    }

    public void setHost(String value) {
        takeStoredValueForKey(value, "host");
    }

    public Number port() {
        return (Number)storedValueForKey("port");
    }

    public void setPort(Number value) {
        takeStoredValueForKey(value, "port");
    }

    public Number useSsl() {
        return (Number)storedValueForKey("useSsl");
    }

    public void setUseSsl(Number value) {
        takeStoredValueForKey(value, "useSsl");
    }

    /**
     * Like every ...Boolean reader here, a null or 0 stored value means false and any other number
     * means true; the paired setter always stores 1 or 0.
     */
    public boolean useSslBoolean() {
        return useSsl() != null && useSsl().intValue() != 0;
    }

    public void setUseSslBoolean(boolean value) {
        setUseSsl(new Integer(value ? 1 : 0));
    }

    public String baseDN() {
        return (String)storedValueForKey("baseDN");
    }

    public void setBaseDN(String value) {
        takeStoredValueForKey(value, "baseDN");
    }

    public String mgrUserName() {
        return (String)storedValueForKey("mgrUserName");
    }

    public void setMgrUserName(String value) {
        takeStoredValueForKey(value, "mgrUserName");
    }

    /**
     * Handed unchanged to MDSLdapClient by ldapClient() as the manager bind password.
     */
    public String mgrPassword() {
        return (String)storedValueForKey("mgrPassword");
    }

    public void setMgrPassword(String value) {
        takeStoredValueForKey(value, "mgrPassword");
    }

    public String authenticationAttribute() {
        return (String)storedValueForKey("authenticationAttribute");
    }

    public void setAuthenticationAttribute(String value) {
        takeStoredValueForKey(value, "authenticationAttribute");
    }

    /**
     * Changes the URL-independent behaviour: the object class, the sync-key attribute, the client
     * principal and the extra attributes fetched.
     */
    public Number isActiveDirectory() {
        return (Number)storedValueForKey("isActiveDirectory");
    }

    public void setIsActiveDirectory(Number value) {
        takeStoredValueForKey(value, "isActiveDirectory");
    }

    public boolean isActiveDirectoryBoolean() {
        return isActiveDirectory() != null && isActiveDirectory().intValue() != 0;
    }

    public void setIsActiveDirectoryBoolean(boolean value) {
        setIsActiveDirectory(new Integer(value ? 1 : 0));
    }

    /**
     * Compared with CUSTOM_SCHEMA by isCustomSchema; any value other than 2, including null, reads
     * as the standard schema.
     */
    public Number schemaId() {
        return (Number)storedValueForKey("schemaId");
    }

    public void setSchemaId(Number value) {
        takeStoredValueForKey(value, "schemaId");
    }

    public String customSchemaName() {
        return (String)storedValueForKey("customSchemaName");
    }

    public void setCustomSchemaName(String value) {
        takeStoredValueForKey(value, "customSchemaName");
    }

    public Number isSubtreeScope() {
        return (Number)storedValueForKey("isSubtreeScope");
    }

    public void setIsSubtreeScope(Number value) {
        takeStoredValueForKey(value, "isSubtreeScope");
    }

    public boolean isSubtreeScopeBoolean() {
        return isSubtreeScope() != null && isSubtreeScope().intValue() != 0;
    }

    public void setIsSubtreeScopeBoolean(boolean value) {
        setIsSubtreeScope(new Integer(value ? 1 : 0));
    }

    public Number detectSchema() {
        return (Number)storedValueForKey("detectSchema");
    }

    public void setDetectSchema(Number value) {
        takeStoredValueForKey(value, "detectSchema");
    }

    public boolean detectSchemaBoolean() {
        return detectSchema() != null && detectSchema().intValue() != 0;
    }

    public void setDetectSchemaBoolean(boolean value) {
        setDetectSchema(new Integer(value ? 1 : 0));
    }

    public Number ignoreBlankValues() {
        return (Number)storedValueForKey("ignoreBlankValues");
    }

    public void setIgnoreBlankValues(Number value) {
        takeStoredValueForKey(value, "ignoreBlankValues");
    }

    public boolean ignoreBlankValuesBoolean() {
        return ignoreBlankValues() != null && ignoreBlankValues().intValue() != 0;
    }

    public void setIgnoreBlankValuesBoolean(boolean value) {
        setIgnoreBlankValues(new Integer(value ? 1 : 0));
    }

    public Number clearUnmappedAttributes() {
        return (Number)storedValueForKey("clearUnmappedAttributes");
    }

    public void setClearUnmappedAttributes(Number value) {
        takeStoredValueForKey(value, "clearUnmappedAttributes");
    }

    public boolean clearUnmappedAttributesBoolean() {
        return clearUnmappedAttributes() != null && clearUnmappedAttributes().intValue() != 0;
    }

    public void setClearUnmappedAttributesBoolean(boolean value) {
        setClearUnmappedAttributes(new Integer(value ? 1 : 0));
    }

    public Number useFullNameAttribute() {
        return (Number)storedValueForKey("useFullNameAttribute");
    }

    public void setUseFullNameAttribute(Number value) {
        takeStoredValueForKey(value, "useFullNameAttribute");
    }

    public boolean useFullNameAttributeBoolean() {
        return useFullNameAttribute() != null && useFullNameAttribute().intValue() != 0;
    }

    public void setUseFullNameAttributeBoolean(boolean value) {
        setUseFullNameAttribute(new Integer(value ? 1 : 0));
    }

    public Number syncLocations() {
        return (Number)storedValueForKey("syncLocations");
    }

    public void setSyncLocations(Number value) {
        takeStoredValueForKey(value, "syncLocations");
    }

    public boolean syncLocationsBoolean() {
        return syncLocations() != null && syncLocations().intValue() != 0;
    }

    public void setSyncLocationsBoolean(boolean value) {
        setSyncLocations(new Integer(value ? 1 : 0));
    }

    public Number syncRooms() {
        return (Number)storedValueForKey("syncRooms");
    }

    public void setSyncRooms(Number value) {
        takeStoredValueForKey(value, "syncRooms");
    }

    public boolean syncRoomsBoolean() {
        return syncRooms() != null && syncRooms().intValue() != 0;
    }

    public void setSyncRoomsBoolean(boolean value) {
        setSyncRooms(new Integer(value ? 1 : 0));
    }

    public Number syncDepartments() {
        return (Number)storedValueForKey("syncDepartments");
    }

    public void setSyncDepartments(Number value) {
        takeStoredValueForKey(value, "syncDepartments");
    }

    public boolean syncDepartmentsBoolean() {
        return syncDepartments() != null && syncDepartments().intValue() != 0;
    }

    public void setSyncDepartmentsBoolean(boolean value) {
        setSyncDepartments(new Integer(value ? 1 : 0));
    }

    /**
     * Read only as 1, 3 or anything else by verifyRequiredAttributesProvided, where null behaves
     * like 2.
     */
    public Number syncKey() {
        return (Number)storedValueForKey("syncKey");
    }

    public void setSyncKey(Number value) {
        takeStoredValueForKey(value, "syncKey");
    }

    public Number leaveDeletedClients() {
        return (Number)storedValueForKey("leaveDeletedClients");
    }

    public void setLeaveDeletedClients(Number value) {
        takeStoredValueForKey(value, "leaveDeletedClients");
    }

    public String clientRDNAttribute() {
        return (String)storedValueForKey("clientRDNAttribute");
    }

    public void setClientRDNAttribute(String value) {
        takeStoredValueForKey(value, "clientRDNAttribute");
    }

    public String loginAttribute() {
        return (String)storedValueForKey("loginAttribute");
    }

    public void setLoginAttribute(String value) {
        takeStoredValueForKey(value, "loginAttribute");
    }

    public String emailAttribute() {
        return (String)storedValueForKey("emailAttribute");
    }

    public void setEmailAttribute(String value) {
        takeStoredValueForKey(value, "emailAttribute");
    }

    public String secondaryEmailAttribute() {
        return (String)storedValueForKey("secondaryEmailAttribute");
    }

    public void setSecondaryEmailAttribute(String value) {
        takeStoredValueForKey(value, "secondaryEmailAttribute");
    }

    public String firstNameAttribute() {
        return (String)storedValueForKey("firstNameAttribute");
    }

    public void setFirstNameAttribute(String value) {
        takeStoredValueForKey(value, "firstNameAttribute");
    }

    public String lastNameAttribute() {
        return (String)storedValueForKey("lastNameAttribute");
    }

    public void setLastNameAttribute(String value) {
        takeStoredValueForKey(value, "lastNameAttribute");
    }

    public String fullNameAttribute() {
        return (String)storedValueForKey("fullNameAttribute");
    }

    public void setFullNameAttribute(String value) {
        takeStoredValueForKey(value, "fullNameAttribute");
    }

    public String phoneAttribute() {
        return (String)storedValueForKey("phoneAttribute");
    }

    public void setPhoneAttribute(String value) {
        takeStoredValueForKey(value, "phoneAttribute");
    }

    public String phone2Attribute() {
        return (String)storedValueForKey("phone2Attribute");
    }

    public void setPhone2Attribute(String value) {
        takeStoredValueForKey(value, "phone2Attribute");
    }

    public String locationAttribute() {
        return (String)storedValueForKey("locationAttribute");
    }

    public void setLocationAttribute(String value) {
        takeStoredValueForKey(value, "locationAttribute");
    }

    public String roomAttribute() {
        return (String)storedValueForKey("roomAttribute");
    }

    public void setRoomAttribute(String value) {
        takeStoredValueForKey(value, "roomAttribute");
    }

    public String departmentAttribute() {
        return (String)storedValueForKey("departmentAttribute");
    }

    public void setDepartmentAttribute(String value) {
        takeStoredValueForKey(value, "departmentAttribute");
    }

    /**
     * Raw property-list text of the custom field mappings. It is read once into
     * customFieldAttributesDict and rewritten from that dictionary on every validateForSave.
     */
    public String customFieldAttributes() {
        return (String)storedValueForKey("customFieldAttributes");
    }

    public void setCustomFieldAttributes(String value) {
        takeStoredValueForKey(value, "customFieldAttributes");
    }

    /**
     * Zero or null disables scheduling in isDueForSync; any other value is passed to
     * ScheduleCalculator as the days argument.
     */
    public Number autoSyncDaysFlags() {
        return (Number)storedValueForKey("autoSyncDaysFlags");
    }

    public void setAutoSyncDaysFlags(Number value) {
        takeStoredValueForKey(value, "autoSyncDaysFlags");
    }

    /**
     * Passed with the days flags to ScheduleCalculator; this class does not check its range.
     */
    public Number autoSyncMinuteOfDay() {
        return (Number)storedValueForKey("autoSyncMinuteOfDay");
    }

    public void setAutoSyncMinuteOfDay(Number value) {
        takeStoredValueForKey(value, "autoSyncMinuteOfDay");
    }

    /**
     * The reference point isDueForSync measures from; nothing in this class updates it.
     */
    public NSTimestamp lastSyncDate() {
        return (NSTimestamp)storedValueForKey("lastSyncDate");
    }

    public void setLastSyncDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastSyncDate");
    }

    /**
     * Set to zero on insertion when empty; nothing else in this class reads or changes it.
     */
    public Number daemonTimeoutCounter() {
        return (Number)storedValueForKey("daemonTimeoutCounter");
    }

    public void setDaemonTimeoutCounter(Number value) {
        takeStoredValueForKey(value, "daemonTimeoutCounter");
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

    /**
     * Consulted through isFixedLocation, which ignores it while location sync is on.
     */
    public Location fixedLocation() {
        return (Location)storedValueForKey("fixedLocation");
    }

    public void setFixedLocation(Location value) {
        takeStoredValueForKey(value, "fixedLocation");
    }

    /**
     * Consulted through isFixedDepartment, which ignores it while department sync is on.
     */
    public Department fixedDepartment() {
        return (Department)storedValueForKey("fixedDepartment");
    }

    public void setFixedDepartment(Department value) {
        takeStoredValueForKey(value, "fixedDepartment");
    }

    public NSArray synchronizedClients() {
        return (NSArray)storedValueForKey("synchronizedClients");
    }

    /**
     * Goes through Enterprise Objects so the inverse relationship on the client is updated in the
     * same step; changing the array directly would not do that.
     */
    public void addToSynchronizedClients(Client object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "synchronizedClients");
    }

    public void removeFromSynchronizedClients(Client object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "synchronizedClients");
    }

    public NSArray synchronizedTechs() {
        return (NSArray)storedValueForKey("synchronizedTechs");
    }

    /**
     * Like addToSynchronizedClients, this keeps both sides of the tech relationship in step.
     */
    public void addToSynchronizedTechs(Tech object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "synchronizedTechs");
    }

    public void removeFromSynchronizedTechs(Tech object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "synchronizedTechs");
    }
}
