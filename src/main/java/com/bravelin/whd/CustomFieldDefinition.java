/*
 * Stores one custom field definition as key-value attributes of a generic record and adds logic on
 * top of them. Per-user checks share one helper that reads the client or tech visibility setting
 * and falls back to Permission.EDIT when it is unset. Option lists come from a stored UTF-8
 * options file when there is one, and otherwise from the plain options text. An in-memory flag is
 * set on insertion and cleared when the save is validated.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Definition of a custom field of one record type (CustomField.ASSET_TYPE...): label, data type,
 * options, display order and who may see and edit it.
 */
public class CustomFieldDefinition extends MDSGenericRecord {

    /** Data type of a single-line text field. */
    public static final Integer STRING_TYPE = new Integer(0);
    /** Data type of a multi-line text field. */
    public static final Integer MULTILINE_STRING_TYPE = new Integer(1);

    /**
     * Not stored in the database, so a definition fetched from the database starts with false;
     * only awakeFromInsertion sets it to true.
     */
    private boolean _isNew = false;

    /**
     * Runs when the editing context inserts a new definition, so a fetched record never passes
     * through here.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        // A new definition gets an explicit deleted value of 0 instead of null.
        setDeleted(new Integer(0));
        _isNew = true;
    }

    /**
     * The superclass validation runs first; if it throws, the flag stays true. It is cleared once
     * validation passes, not after the save itself completes.
     */
    public void validateForSave() {
        super.validateForSave();
        _isNew = false;
    }

    /** True until the definition is first saved. */
    public boolean isNew() {
        return _isNew;
    }

    /** The primary key. */
    public Number id() {
        return (Number) storedValueForKey("id");
    }

    /**
     * The data type is copied into an Integer because Number.equals also compares the class: a
     * Long 1 never equals Integer 1, but new Integer(1) does. A null data type compares null and
     * gives false.
     */
    public boolean isMultilineStringType() {
        return MULTILINE_STRING_TYPE.equals(dataType() == null ? null : new Integer(dataType().intValue()));
    }

    /**
     * Client users read clientVisibility, and every other user, including a null user, reads
     * techVisibility. An unset setting counts as Permission.EDIT, so a tech whose techVisibility
     * is null sees and may edit the field.
     */
    private Number _visibilityForUser(HelpdeskUser user) {
        Number v = (user != null && user.isClientUser()) ? clientVisibility() : techVisibility();
        return v == null ? Permission.EDIT : v;
    }

    public boolean isVisibleForUser(HelpdeskUser user) {
        // The int values are compared rather than the objects, so a stored Long still matches.
        return _visibilityForUser(user).intValue() != Permission.HIDE.intValue();
    }

    public boolean isEditableForUser(HelpdeskUser user) {
        // Any level numerically at or above EDIT counts as editable.
        return _visibilityForUser(user).intValue() >= Permission.EDIT.intValue();
    }

    public boolean isRequiredForUser(HelpdeskUser user) {
        // Only the exact REQUIRED level counts; levels above or below it do not.
        return _visibilityForUser(user).intValue() == Permission.REQUIRED.intValue();
    }

    /** The options file as text (UTF-8), or null. */
    public String optionsFileString() {
        NSData data = optionsFile();
        if (data == null) return null;
        try {
            // Every Java platform must support UTF-8, so the catch below only rethrows an
            // exception that cannot occur there.
            return new String(data.bytes(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stores the text as the options file (UTF-8); null clears it. */
    public void setOptionsFileString(String value) {
        try {
            // Passing null stores a null file rather than empty data, so optionsArray then falls
            // back to the options text.
            setOptionsFile(value == null ? null : new NSData(value.getBytes("UTF-8")));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The selectable options, one per line of the options file or else of the options text;
     * null when there are none.
     */
    public NSArray optionsArray() {
        String text = optionsFileString();
        // The text attribute is read only when no file is stored. A stored but empty file gives ""
        // here rather than null, so the text is skipped and the result is null.
        if (text == null) text = options();
        if (text == null) return null;
        NSMutableArray result = new NSMutableArray();
        // \r\n is tried first so that a Windows line end counts as one break. Blank and
        // whitespace-only lines are dropped: "A\r\n\r\n B " gives ["A", "B"].
        String[] lines = text.split("\r\n|\r|\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() > 0) result.addObject(line);
        }
        // No usable lines give null, never an empty array.
        return result.count() == 0 ? null : result;
    }

    public Number type() {
        return (Number)storedValueForKey("type");
    }

    public void setType(Number value) {
        takeStoredValueForKey(value, "type");
    }

    public String label() {
        return (String)storedValueForKey("label");
    }

    public void setLabel(String value) {
        takeStoredValueForKey(value, "label");
    }

    public Number dataType() {
        return (Number)storedValueForKey("dataType");
    }

    public void setDataType(Number value) {
        takeStoredValueForKey(value, "dataType");
    }

    public Number displayOrder() {
        return (Number)storedValueForKey("displayOrder");
    }

    public void setDisplayOrder(Number value) {
        takeStoredValueForKey(value, "displayOrder");
    }

    public Number displayStyle() {
        return (Number)storedValueForKey("displayStyle");
    }

    public void setDisplayStyle(Number value) {
        takeStoredValueForKey(value, "displayStyle");
    }

    public Number textFieldHeight() {
        return (Number)storedValueForKey("textFieldHeight");
    }

    public void setTextFieldHeight(Number value) {
        takeStoredValueForKey(value, "textFieldHeight");
    }

    public String options() {
        return (String)storedValueForKey("options");
    }

    public void setOptions(String value) {
        takeStoredValueForKey(value, "options");
    }

    public NSData optionsFile() {
        return (NSData)storedValueForKey("optionsFile");
    }

    public void setOptionsFile(NSData value) {
        takeStoredValueForKey(value, "optionsFile");
    }

    public Number clientVisibility() {
        return (Number)storedValueForKey("clientVisibility");
    }

    public void setClientVisibility(Number value) {
        takeStoredValueForKey(value, "clientVisibility");
    }

    public Number techVisibility() {
        return (Number)storedValueForKey("techVisibility");
    }

    public void setTechVisibility(Number value) {
        takeStoredValueForKey(value, "techVisibility");
    }

    public Number oldCustomFieldNumber() {
        return (Number)storedValueForKey("oldCustomFieldNumber");
    }

    public void setOldCustomFieldNumber(Number value) {
        takeStoredValueForKey(value, "oldCustomFieldNumber");
    }

    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public NSTimestamp creationTime() {
        return (NSTimestamp)storedValueForKey("creationTime");
    }

    public void setCreationTime(NSTimestamp value) {
        takeStoredValueForKey(value, "creationTime");
    }

    public Preference preference() {
        return (Preference)storedValueForKey("preference");
    }

    public void setPreference(Preference value) {
        takeStoredValueForKey(value, "preference");
    }

    public NSArray columnSets() {
        return (NSArray)storedValueForKey("columnSets");
    }

    /**
     * Updates both this definition and the column set, so the inverse relationship stays in step
     * in the editing context.
     */
    public void addToColumnSets(ColumnSet object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "columnSets");
    }

    public void removeFromColumnSets(ColumnSet object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "columnSets");
    }

    public NSArray assetTypes() {
        return (NSArray)storedValueForKey("assetTypes");
    }

    public void addToAssetTypes(AssetType object) {
        addObjectToBothSidesOfRelationshipWithKey(object, "assetTypes");
    }

    public void removeFromAssetTypes(AssetType object) {
        removeObjectFromBothSidesOfRelationshipWithKey(object, "assetTypes");
    }
}
