package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSProgressStatus;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * A saved set of changes (key path -> new value) that a tech applies to many records at once.
 */
public class BulkAction extends MDSGenericRecord {

    /** Thrown when a bulk action stops before all records are changed (e.g. when cancelled). */
    public static class BulkActionAbortedException extends Exception {
        public BulkActionAbortedException(String message) {
            super(message);
        }
    }

    private boolean _isPlaceHolderForNewBulkAction = false;

    /** True for the unsaved entry that stands for "New bulk action..." in the menu. */
    public boolean isPlaceHolderForNewBulkAction() {
        return _isPlaceHolderForNewBulkAction;
    }

    public void setIsPlaceHolderForNewBulkAction(boolean value) {
        _isPlaceHolderForNewBulkAction = value;
    }

    /** The changes: key path -> value (NullValue clears). */
    public NSDictionary changesDictionary() {
        if (changes() == null) return NSDictionary.EmptyDictionary;
        // Values may be records (a status type, a tech...): kept as references, faulted in here.
        NSDictionary dict = MDSDictionaryConverter.eoObjectDictionaryFromString(new String(changes().bytes()), editingContext());
        return dict == null ? NSDictionary.EmptyDictionary : dict;
    }

    public void setChangesDictionary(NSDictionary value) {
        setChanges(value == null ? null : new NSData(MDSDictionaryConverter.stringFromEOObjectDictionary(value).getBytes()));
    }

    /** One "key = value" line per change. */
    public String descriptionOfChanges(Preference aPreference, Tech aTech, NSDictionary translationDict) {
        StringBuffer buf = new StringBuffer();
        NSDictionary dict = changesDictionary();
        java.util.Enumeration keyEnum = dict.allKeys().objectEnumerator();
        while (keyEnum.hasMoreElements()) {
            String key = (String) keyEnum.nextElement();
            Object value = dict.objectForKey(key);
            String label = translationDict == null ? null : (String) translationDict.objectForKey(key);
            buf.append("\\n").append(label == null ? key : label).append(" = ")
               .append(value == NSKeyValueCoding.NullValue ? "" : String.valueOf(value));
        }
        return buf.toString();
    }

    /**
     * Applies the changes to each record, counting progress, and saves. Stops with
     * BulkActionAbortedException when flags' "stopFlag" turns true, or when flags'
     * "demoModeFlag" is set (no changes are made in demo mode).
     */
    public void applyChangesToObjects(EOEditingContext ec, DialogMessage dialogMessage, MDSProgressStatus status,
            NSArray objects, Tech aTech, Preference aPreference, NSDictionary translationDict, NSMutableDictionary flags)
            throws BulkActionAbortedException {
        if (Boolean.TRUE.equals(flags.objectForKey("demoModeFlag")))
            throw new BulkActionAbortedException("Bulk actions are not available in demo mode.");
        NSDictionary dict = changesDictionary();
        int changed = 0;
        java.util.Enumeration objEnum = objects.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            if (Boolean.TRUE.equals(flags.objectForKey("stopFlag")))
                throw new BulkActionAbortedException("Stopped after " + changed + " of " + objects.count() + " records.");
            EOEnterpriseObject eo = com.bravelin.util.MDSUtils.localInstanceOfObject(ec, (EOEnterpriseObject) objEnum.nextElement());
            java.util.Enumeration keyEnum = dict.allKeys().objectEnumerator();
            while (keyEnum.hasMoreElements()) {
                String key = (String) keyEnum.nextElement();
                Object value = dict.objectForKey(key);
                if (value instanceof EOEnterpriseObject) value = com.bravelin.util.MDSUtils.localInstanceOfObject(ec, (EOEnterpriseObject) value);
                eo.takeValueForKeyPath(value == NSKeyValueCoding.NullValue ? null : value, key);
            }
            ec.saveChanges();
            changed++;
            status.currentCount = changed;
        }
        dialogMessage.appendMessage("Changed " + changed + " records.", 1, false);
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public Number isShared() {
        return (Number)storedValueForKey("isShared");
    }

    public void setIsShared(Number value) {
        takeStoredValueForKey(value, "isShared");
    }

    public NSData changes() {
        return (NSData)storedValueForKey("changes");
    }

    public void setChanges(NSData value) {
        takeStoredValueForKey(value, "changes");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Tech bulkActionCreator() {
        return (Tech)storedValueForKey("bulkActionCreator");
    }

    public void setBulkActionCreator(Tech value) {
        takeStoredValueForKey(value, "bulkActionCreator");
    }
}
