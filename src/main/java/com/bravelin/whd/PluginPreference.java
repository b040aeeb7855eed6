/*
 * Stores one tech's settings for one discovery plugin: the plugin id, a numeric switch for native
 * tool links, and the plugin's arguments serialized into the args data attribute. Arguments are
 * used through argsDict, which decodes args with the class loader of the plugin's descriptor from
 * the discovery registry. validateForSave encodes the dictionary back into args before the save.
 * When the plugin id is unset or unknown, argsDict hands out an empty dictionary and nothing is
 * written back.
 */
package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * A tech's settings for one discovery plugin (e.g. whether its native tool links show).
 */
public class PluginPreference extends MDSGenericRecord {

    public Number pluginId() {
        return (Number)storedValueForKey("pluginId");
    }

    public void setPluginId(Number value) {
        takeStoredValueForKey(value, "pluginId");
    }

    public Number nativeToolLinksEnabled() {
        return (Number)storedValueForKey("nativeToolLinksEnabled");
    }

    public void setNativeToolLinksEnabled(Number value) {
        takeStoredValueForKey(value, "nativeToolLinksEnabled");
    }

    public boolean nativeToolLinksEnabledBoolean() {
        // Any non-zero value means enabled; null means disabled.
        return nativeToolLinksEnabled() != null && nativeToolLinksEnabled().intValue() != 0;
    }

    public void setNativeToolLinksEnabledBoolean(boolean value) {
        setNativeToolLinksEnabled(new Integer(value ? 1 : 0));
    }

    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }

    // Arguments of the plug-in, kept as serialized data in args, like SubscriberPluginPreference's.

    private transient NSMutableDictionary _argsDict = null;
    /**
     * Bookkeeping passed to DictionaryDataAttributeUtils on each decode and encode; transient, so
     * it is not serialized with the record.
     */
    private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();

    /** The plug-in's descriptor, whose class loader decodes and encodes the arguments; null when unknown. */
    private DiscoveryRegistry.DiscoveryDescriptor _descriptor() {
        // Looked up on every call rather than cached, so it follows the current pluginId.
        return pluginId() == null ? null
            : DiscoveryRegistry.getDefaultInstance().getDescriptor(pluginId());
    }

    public void updateFromSnapshot(NSDictionary snapshot) {
        super.updateFromSnapshot(snapshot);
        // Drops the cached dictionary once the record is refreshed from stored data, so the next
        // argsDict call decodes args again.
        _argsDict = null;
    }

    public void validateForSave() {
        super.validateForSave();
        DiscoveryRegistry.DiscoveryDescriptor descriptor = _descriptor();
        // With no descriptor, args is not re-encoded, so edits made through argsDict are not
        // written.
        if (descriptor != null)
            DictionaryDataAttributeUtils.updateDictionaryData(this, "args", "argsDict", _dataSnapshots, descriptor.classLoader);
    }

    public NSMutableDictionary argsDict() {
        DiscoveryRegistry.DiscoveryDescriptor descriptor = _descriptor();
        // With no descriptor, each call returns a new empty dictionary. Otherwise the helper gets
        // the cached dictionary and returns the one to keep.
        _argsDict = (descriptor == null) ? new NSMutableDictionary()
            : DictionaryDataAttributeUtils.updatedDataDictionary(this, "args", _argsDict, _dataSnapshots, descriptor.classLoader);
        return _argsDict;
    }

    public void setArgsDict(NSMutableDictionary dict) {
        _argsDict = dict;
    }

    public NSData args() {
        return (NSData)storedValueForKey("args");
    }

    public void setArgs(NSData value) {
        takeStoredValueForKey(value, "args");
    }

    public Object argForKey(Object key) {
        Object value = argsDict().objectForKey(key);
        // NSDictionary cannot hold null, so NullValue stands in for it here and setArgForKey
        // stores it for a null value.
        return value == NSKeyValueCoding.NullValue ? null : value;
    }

    public void setArgForKey(Object value, Object key) {
        argsDict().setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, key);
    }
}
