/*
 * Holds one subscriber's settings for a discovery plugin identified by pluginId, with its
 * arguments stored as serialized data in args and exposed as a dictionary through argsDict().
 * descriptor() looks the plugin up in the DiscoveryRegistry and caches the result per pluginId.
 * Its class loader is needed both to decode args into the cached dictionary and, in
 * validateForSave(), to encode the dictionary back before saving. A snapshot refresh drops the
 * cached dictionary, so the next read decodes the stored data again.
 */
package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class SubscriberPluginPreference extends MDSGenericRecord {

	// ////////////////////////////////// Static Vars, Constants, and Methods
	// //////////////////////////////////
	private static Logger _logger = LoggerUtils
			.getLogger(PluginPreference.class);

	// ////////////////////////////////// Instance Vars Methods
	// //////////////////////////////////

	// System-Maintained Flags 	
	private boolean _isNew = false;

	// Cached descriptor
	private Number _prevPluginId;
	private DiscoveryRegistry.DiscoveryDescriptor _prevDescriptor;

	// Setup

	public void awakeFromInsertion( EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		_isNew = true;
	}

	public void updateFromSnapshot(NSDictionary snapshot) {
		super.updateFromSnapshot(snapshot);
		// Drops the cached arguments so the next argsDict() call decodes the refreshed args data
		// instead of returning a dictionary built from the old values.
		_argsDict = null;
	}

	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
		
		// Dynamically sync the argsDict before final save attempt
		// Use the descriptor to do this so the classloader for the plugin is used for serialization. Note that this won't work if the descriptor is null.
		if( descriptor() != null ) { 		
			// When descriptor() is null this sync is skipped, and in that state argsDict() hands
			// out a fresh empty dictionary, so argument edits are not written to args.
			DictionaryDataAttributeUtils.updateDictionaryData(this, "args", "argsDict", _dataSnapshots, descriptor().classLoader );
		}
	}

	public NSArray unstoredAttributeKeys() {
		return new NSArray("isNew");
	}

	// Public instance accessors

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean value) {
		_isNew = value;
	}

	// //////////////////////////////////
	// Relationships And Attributes
	// //////////////////////////////////

	// Transient accessors ///////////////
	public DiscoveryRegistry.DiscoveryDescriptor descriptor() {
		try {
			// Looks the plugin up again only when nothing is cached or pluginId has changed since
			// the last lookup. A null result leaves the cache empty, so a registry miss is retried
			// on every call.
			if( _prevDescriptor == null || _prevPluginId == null || !_prevPluginId.equals( pluginId() ) ) {
				if( pluginId() == null ) 
					_prevDescriptor = null;
				else 
					_prevDescriptor = DiscoveryRegistry.getDefaultInstance().getDescriptor( pluginId() );
				_prevPluginId = pluginId();
			}
		}
		catch( Exception e ) {
			// Any lookup failure is logged and yields null, which makes argsDict() fall back to an
			// empty dictionary and validateForSave() skip the sync.
			_logger.error( "Unable to obtain descriptor for plugin id " + pluginId() + ": " + e, e);
			_prevDescriptor = null;
		}
		return _prevDescriptor;
	}

	// /attributes ////////////////
	public Number pluginId() {
		return (Number) storedValueForKey("pluginId");
	}

	public void setPluginId(Number value) {
		takeStoredValueForKey(value, "pluginId");
	}

	// Booleans and Extended Getters

	private transient NSMutableDictionary _argsDict = null;
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();
	public void setArgsDict(NSMutableDictionary dict) {
		_argsDict = dict;
	}
	public NSMutableDictionary argsDict() {
		// Without a descriptor there is no class loader to decode with, so the cache is replaced
		// by a new empty dictionary on every call.
		if( descriptor() == null ) {
			_argsDict = new NSMutableDictionary();
		}
		else {
			try {
				// Hands the current cache and _dataSnapshots to the helper and keeps whatever
				// dictionary it returns as the new cache.
				_argsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this, "args", _argsDict, _dataSnapshots, descriptor().classLoader);
			}
			catch( IllegalArgumentException e ) {
				_logger.error("ERROR while attempting to deserialize report argsDict. Returning empty dictionary instead. " + e, e);
				_argsDict = new NSMutableDictionary();
			}
		}
		return _argsDict;
	}
	public NSData args() {
		return (NSData) storedValueForKey("args");
	}
	public void setArgs(NSData value) {
		takeStoredValueForKey(value, "args");
	}
	public Object argForKey(Object key) {
		return _getDictValue(argsDict(), key);
	}
	public void setArgForKey(Object value, Object key) {
		_setDictValue(argsDict(), value, key);
	}
	private void _setDictValue(NSMutableDictionary dict, Object value, Object key) {
		_logger.debug("PluginPreference._setDictValue( '" + value + (value == null ? "" : " (" + value.hashCode() + ")") + "', '" + key + "' )...");
		// NSMutableDictionary cannot hold null, so a null value is stored as NullValue, and
		// _getDictValue turns it back into null.
		if( value == null )
			value = NSKeyValueCoding.NullValue;
		dict.setObjectForKey(value, key);
		_logger.debug("PluginPreference.argsDict = " + argsDict() );
	}
	private Object _getDictValue(NSMutableDictionary dict, Object key) {
		Object value = dict.objectForKey( key );
		_logger.debug("PluginPreference._getDictValue( '" + key + "' ) = " + value + (value == null ? "" : " (" + value.hashCode() + ")"));
		if(value == NSKeyValueCoding.NullValue)
			value = null;
		return value;
	}

	// enabled

	public boolean enabledBoolean() {
		// True only when enabled() returns an Integer equal to 1; because enabled() reads null as
		// 0, a missing value counts as disabled.
		return new Integer(1).equals( enabled());
	}
	public void setEnabledBoolean( boolean value ) {
		setEnabled(new Integer(value ? 1 : 0));
	}
	
	public Number enabled() {
		Number value = (Number) storedValueForKey("enabled");
		if( value == null )
			value = new Integer(0);		// Hide nulls as zero
		return value;
	}
	public void setEnabled(Number value) {
		takeStoredValueForKey(value, "enabled");
	}
	
	// subscriberId

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	// subscriber

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
}
