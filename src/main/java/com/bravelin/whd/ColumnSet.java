/*
 * Keeps a tech's named choice of list columns for one of three list types, with the choices stored
 * as a property-list string. columnSelectionsArray picks the fixed column table that matches
 * columnSetType, dictionaryFromSelectionsString parses the stored string into a new dictionary,
 * and setSelectionsStringFromDictionary writes a dictionary back, so edits persist only after that
 * write. Custom field columns are kept separately as a relationship.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

/**
 * Named set of list columns a tech chose (type 1 tickets, 2 assets, 3 clients), kept as a
 * property-list string of column key -> Boolean, plus the custom fields shown as columns.
 */
public class ColumnSet extends MDSGenericRecord {

    /**
     * Each row is {display name, column key}; the key is what appears in the selections
     * dictionary. The tables are returned directly by columnSelectionsArray, so changing a
     * returned array changes it for every column set.
     */
    private static final String[][] _TICKET_COLUMNS = {
        {"Alert Level", "jobAlertLevel"}, {"Client", "jobClient"}, {"Date", "jobDate"},
        {"Last Updated", "jobLastUpdate"}, {"Location", "jobLocation"}, {"Priority", "jobPriority"},
        {"Request Detail", "jobProblemReport"}, {"Request Type", "jobProblemType"},
        {"Status", "jobStatus"}, {"Tech", "jobTech"}, {"Basic Search", "basicTicketSearch"}};
    private static final String[][] _ASSET_COLUMNS = {
        {"Client", "clientColumn"}, {"Location", "locationColumn"}, {"Model", "modelColumn"},
        {"Serial Number", "serialColumn"}, {"Status", "statusColumn"}, {"Type", "typeColumn"},
        {"Version", "versionColumn"}, {"Basic Search", "basicAssetSearch"}};
    private static final String[][] _CLIENT_COLUMNS = {
        {"User Name", "userName"}, {"Email", "email"}, {"Location", "location"},
        {"Phone", "phone"}, {"Basic Search", "basicClientSearch"}};

    /**
     * Set in awakeFromInsertion and cleared once validateForSave returns.
     */
    private boolean _isNew = false;

    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        _isNew = true;
    }

    public void validateForSave() {
        super.validateForSave();
        _isNew = false;
    }

    /** True until the set is first saved. */
    public boolean isNew() {
        return _isNew;
    }

    /** Rows {display name, column key} of the columns a set of this type can show. */
    public String[][] columnSelectionsArray() {
        // A missing type counts as 1, and any number other than 2 or 3 also yields the ticket
        // columns, e.g. type 5 returns _TICKET_COLUMNS.
        int type = columnSetType() == null ? 1 : columnSetType().intValue();
        switch (type) {
        case 2: return _ASSET_COLUMNS;
        case 3: return _CLIENT_COLUMNS;
        default: return _TICKET_COLUMNS;
        }
    }

    /** The selections as a mutable dictionary (empty when none are stored). */
    public NSMutableDictionary dictionaryFromSelectionsString() {
        // A new dictionary is built on each call, so changes to it are lost unless passed to
        // setSelectionsStringFromDictionary.
        NSMutableDictionary dict = new NSMutableDictionary();
        if (selections() != null) {
            Object plist = NSPropertyListSerialization.propertyListFromString(selections());
            // A stored string that parses to something other than a dictionary, such as an array,
            // is ignored and the result stays empty.
            if (plist instanceof NSDictionary) dict.addEntriesFromDictionary((NSDictionary) plist);
        }
        return dict;
    }

    /** Stores the dictionary as the selections string. */
    public void setSelectionsStringFromDictionary(NSDictionary dict) {
        // Replaces the whole stored string, so keys absent from dict are dropped from the
        // selections.
        setSelections(NSPropertyListSerialization.stringFromPropertyList(dict));
    }

    public String columnSetName() {
        return (String)storedValueForKey("columnSetName");
    }

    public void setColumnSetName(String value) {
        takeStoredValueForKey(value, "columnSetName");
    }

    public Number columnSetType() {
        return (Number)storedValueForKey("columnSetType");
    }

    public void setColumnSetType(Number value) {
        takeStoredValueForKey(value, "columnSetType");
    }

    public String selections() {
        return (String)storedValueForKey("selections");
    }

    public void setSelections(String value) {
        takeStoredValueForKey(value, "selections");
    }

    public Number pdfType() {
        return (Number)storedValueForKey("pdfType");
    }

    public void setPdfType(Number value) {
        takeStoredValueForKey(value, "pdfType");
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }

    /**
     * Custom fields shown as extra columns; they are kept in this relationship, not in the
     * selections string.
     */
    public NSArray<CustomFieldDefinition> selectedCustomFieldDefs() {
        return (NSArray)storedValueForKey("selectedCustomFieldDefs");
    }

    public void addToSelectedCustomFieldDefs(CustomFieldDefinition object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "selectedCustomFieldDefs");
    }

    public void removeFromSelectedCustomFieldDefs(CustomFieldDefinition object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "selectedCustomFieldDefs");
    }
}
