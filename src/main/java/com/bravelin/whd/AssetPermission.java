package com.bravelin.whd;


/**
 * Which asset fields clients may see and edit, kept on the preference.
 */
public class AssetPermission extends MDSGenericRecord {

    public Number clientVisible() {
        return (Number)storedValueForKey("clientVisible");
    }

    public void setClientVisible(Number value) {
        takeStoredValueForKey(value, "clientVisible");
    }

    public Number clientEditable() {
        return (Number)storedValueForKey("clientEditable");
    }

    public void setClientEditable(Number value) {
        takeStoredValueForKey(value, "clientEditable");
    }
}
