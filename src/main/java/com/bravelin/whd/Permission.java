package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Base of the per-preference field permissions (clients, tickets): for each field whether it is
 * hidden, viewable, editable or required.
 */
public class Permission extends MDSGenericRecord {

    /** The field is not shown. */
    public static final Integer HIDE = new Integer(0);
    /** The field is shown but cannot be changed. */
    public static final Integer VIEW = new Integer(1);
    /** The field can be changed. */
    public static final Integer EDIT = new Integer(2);
    /** The field can be changed and must be filled in. */
    public static final Integer REQUIRED = new Integer(3);

    /** Thrown when a required field of a record is empty; the message names the field. */
    public static class RequiredAttributeNotProvidedException extends Exception {
        public RequiredAttributeNotProvidedException(String message) {
            super(message);
        }
    }

    /**
     * Permission keys of the subclass, each mapped to the key of the record value it governs.
     */
    protected NSDictionary permissionKeysToRecordKeys() {
        return NSDictionary.EmptyDictionary;
    }

    /**
     * Maps each permission key to Boolean.TRUE when the field is hidden. With hideNoAttributes
     * every field is reported as shown.
     */
    public NSDictionary generateIsHiddenDictionary(boolean hideNoAttributes) {
        NSMutableDictionary dict = new NSMutableDictionary();
        java.util.Enumeration keyEnum = permissionKeysToRecordKeys().allKeys().objectEnumerator();
        while (keyEnum.hasMoreElements()) {
            String key = (String) keyEnum.nextElement();
            boolean hidden = !hideNoAttributes && HIDE.equals(storedValueForKey(key));
            dict.setObjectForKey(hidden ? Boolean.TRUE : Boolean.FALSE, key);
        }
        return dict;
    }

    /**
     * Checks that every field marked required has a value in the record. Techs are not held to
     * the client-side requirements. The message is the translation of
     * "permission.msg.requiredField" (or an English default) followed by the field's key.
     */
    public void validateRequiredFields(HelpdeskUser user, EOEnterpriseObject record, NSDictionary translationDict)
            throws RequiredAttributeNotProvidedException {
        if (user != null && !user.isClientUser() && !(this instanceof TicketPermission)) return;
        java.util.Enumeration keyEnum = permissionKeysToRecordKeys().allKeys().objectEnumerator();
        while (keyEnum.hasMoreElements()) {
            String key = (String) keyEnum.nextElement();
            if (!REQUIRED.equals(storedValueForKey(key))) continue;
            String recordKey = (String) permissionKeysToRecordKeys().objectForKey(key);
            Object value = record.valueForKey(recordKey);
            if (value == null || (value instanceof String && MDSUtils.isEmptyOrNullString((String) value))) {
                String msg = translationDict == null ? null : (String) translationDict.objectForKey("permission.msg.requiredField");
                throw new RequiredAttributeNotProvidedException((msg == null ? "Please provide a value for: " : msg + " ") + recordKey);
            }
        }
    }

}
