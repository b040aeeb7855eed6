/*
 * Persistent record of a connection to a discovery plugin, exposing its stored settings through
 * key-value accessors that supply defaults when a column is null. The plugin id links the record
 * to a descriptor and to an engine from the default DiscoveryRegistry, and the descriptor is
 * cached against the id it was fetched for. Custom field values are stored as serialized NSData
 * and edited through a lazily decoded mutable dictionary. validateForSave writes that dictionary
 * back, or rebuilds it if the stored data changed, so both forms agree at save time. Scheduling
 * helpers decide from interval or day-flag settings whether automatic sync is enabled and due.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ScheduleCalculator;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSValidation;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class DiscoveryConnection extends MDSGenericRecord implements PluginSelector {
	protected static Logger _logger = LoggerUtils.getLogger(DiscoveryConnection.class);
	
	/**
	 * True from insertion into an editing context until the first validateForSave; setIsNew lets
	 * callers override it.
	 */
	private boolean _isNew = false;
	
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		_isNew = true;
	}

	/**
	 * The superclass validation runs first, so if it throws, _isNew and the custom field data stay
	 * untouched. The committed snapshot is then compared: a changed customFieldAttributes column
	 * replaces any in-memory dictionary edits, otherwise pending dictionary edits are serialized
	 * back into the column.
	 */
	public void validateForSave() throws NSValidation.ValidationException {
		super.validateForSave();
		_isNew = false;
		
		// figure out if any customFieldAttributes were changed
		NSDictionary changes = changesFromSnapshot(editingContext().committedSnapshotForObject(this));
		if ( changes.objectForKey("customFieldAttributes") != null ) {
			// if custom field attributes were changed then rebuild the customFieldAttributesDict from the stored data
			_logger.debug("Custom field attributes were changed in the database snaphsot; updating custom field attributes to reflect...");
			// A fresh dictionary is built so that keys no longer present in the stored data are
			// dropped rather than merged with old entries.
			_customFieldAttributesDict = new NSMutableDictionary();
			NSDictionary dictFromDb = (NSDictionary)MDSDictionaryConverter.serializableObjectFromData(customFieldAttributes());
			_customFieldAttributesDict.addEntriesFromDictionary(dictFromDb);
		}
		else if ( _customFieldAttributesDict != null ) {
			// if custom field representation didn't change, then update the binary representation
			_logger.debug("Updating customFieldAttributes to reflect customFieldAttributesDict...");
			setCustomFieldAttributes(MDSDictionaryConverter.dataForSerializableObject(_customFieldAttributesDict));
			// Recording the snapshot stops customFieldAttributesDict() from treating the data just
			// written as an outside change and merging it again.
			_customFieldAttributesSnapshot = customFieldAttributes();
		}
	}
	
	public boolean isNew() {
		return _isNew; 
	}
	
	public void setIsNew(boolean value) {
		_isNew = value;
	}
	
	/**
	 * The rows returned depend on the qualifier of the model's 'Connections' fetch specification,
	 * with the subscriber's id bound as subscriberId.
	 */
	public static NSArray activeDiscoveryConnectionsForSubscriber(EOEditingContext ec, Subscriber subscriber) {
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(subscriber.id(), "subscriberId");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "DiscoveryConnection", "Connections", bindings);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// GETTERS and SETTERS
	///////////////////////////////////////////////////////////////////////////////////////
	public static final Integer FAILURE = new Integer(0);
	/**
	 * Stored values of connectionStatus; a null status reads as FAILURE.
	 */
	public static final Integer SUCCESS = new Integer(1);
	public Number daemonTimeoutCounter() {
		Number value = (Number)storedValueForKey("daemonTimeoutCounter");
		if ( value == null ) value = new Integer(0);
		return value;
	}
	public void setDaemonTimeoutCounter(Number value) {takeStoredValueForKey(value, "daemonTimeoutCounter");}

	/**
	 * Cache for descriptor(): a lookup happens only when nothing is cached or the plugin id
	 * differs from the id the cached descriptor was fetched for.
	 */
	private Number _prevPluginId;
	private DiscoveryRegistry.DiscoveryDescriptor _prevDescriptor;
	public DiscoveryRegistry.DiscoveryDescriptor descriptor() {
		try {
			// A null cached descriptor always triggers a new lookup, so an id the registry cannot
			// resolve is looked up again on every call.
			if ( _prevDescriptor == null || _prevPluginId == null || !_prevPluginId.equals(pluginId()) ) {
				if ( pluginId() == null ) {
					_prevDescriptor = null;
				}
				else {
					_prevDescriptor = DiscoveryRegistry.getDefaultInstance().getDescriptor(pluginId());
				}
				_prevPluginId = pluginId();
			}
		}
		catch (Exception e) {
			// Any registry failure is logged and yields null; _prevPluginId keeps its earlier
			// value in that case.
			_logger.error("Unable to obtain descriptor for plugin id " + pluginId() + ": " + e, e);
			_prevDescriptor = null;
		}
		return _prevDescriptor;
	}
	
	/**
	 * Returns null when no plugin id is set; otherwise the registry's engine for the id, with init
	 * called on it with this record before it is returned.
	 */
	public DiscoveryEngine createDiscoveryEngine() {
		DiscoveryEngine engine = null;
		if ( pluginId() != null ) {
			engine = DiscoveryRegistry.getDefaultInstance().pluginEngineForPluginId(pluginId());
			engine.init(this);
		}
		return engine;
	}

	/**
	 * Queries Asset rows through the 'AssetsForDiscoveryConnection' fetch specification with this
	 * object bound; this is separate from the assets relationship accessor further down.
	 */
	public NSArray<Asset> synchronizedAssets() {
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(this, "discoveryConnection");
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Asset", "AssetsForDiscoveryConnection", bindings);
	}
	
	/**
	 * Stored values of clientRelationshipsAction; a null value reads as ADD_CLIENTS, and
	 * clientRelationshipsActionString yields "Add clients" for any value other than 1 or 2.
	 */
	public static final Integer REPLACE_CLIENTS = new Integer(1);
	public static final Integer ADD_CLIENTS = new Integer(0);
	public static final Integer IGNORE_CLIENTS = new Integer(2);
	public String clientRelationshipsActionString() {
		String actionString = "Add clients";
		Number clientRelationshipsAction = clientRelationshipsAction();
		if (IGNORE_CLIENTS.equals(clientRelationshipsAction)) {
			actionString = "Ignore clients";
		} else if (REPLACE_CLIENTS.equals(clientRelationshipsAction)) {
			actionString = "Replace clients";
		}
		return actionString;
	}
	public Number clientRelationshipsAction() {
		Number value = (Number)storedValueForKey("clientRelationshipsAction");
		if (value == null) value = ADD_CLIENTS;
		return value;
	}
	public void setClientRelationshipsAction(Number value) {takeStoredValueForKey(value, "clientRelationshipsAction");}
	/**
	 * Decoded, editable form of the customFieldAttributes data and the NSData it was last synced
	 * with; both are transient, so after Java deserialization they are null and get rebuilt on
	 * first access.
	 */
	private transient NSMutableDictionary _customFieldAttributesDict = null;
	private transient NSData _customFieldAttributesSnapshot = null;
	public NSMutableDictionary customFieldAttributesDict() {
		// Rebuilds when nothing is cached or the stored data no longer equals the snapshot, for
		// example after a save changed the column. A fresh dictionary is built, so keys no longer
		// present in the stored data are dropped.
		if ( _customFieldAttributesDict == null || (customFieldAttributes() != null && !customFieldAttributes().equals(_customFieldAttributesSnapshot)) ) {
			_logger.debug("Creating new customFieldAttributesDict() [_customFieldAttributesDict = null? " + (_customFieldAttributesDict == null) + ", _customFieldAttributesSnapshot == null? " + (_customFieldAttributesSnapshot == null) + "]...");
			_customFieldAttributesSnapshot = customFieldAttributes();
			_customFieldAttributesDict = new NSMutableDictionary();
			NSDictionary dictFromDb = (NSDictionary)MDSDictionaryConverter.serializableObjectFromData(customFieldAttributes());
			_customFieldAttributesDict.addEntriesFromDictionary(dictFromDb);
		}
		// willChange runs on every access because callers may mutate the returned dictionary, and
		// the editing context must see the record as changed for validateForSave to serialize
		// those edits.
		willChange();
		return _customFieldAttributesDict;
	}
	public NSData customFieldAttributes() {
		return (NSData)storedValueForKey("customFieldAttributes");
	}
	public void setCustomFieldAttributes(NSData value) {
		takeStoredValueForKey(value, "customFieldAttributes");
	}
	/**
	 * Definitions come from the subscriber's preference for the asset custom field type, so
	 * subscriber must be set.
	 */
	public NSArray customFieldDefinitions() {
		return CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(subscriber().preference(), CustomField.ASSET_TYPE);
	}
	/**
	 * Returns a dictionary containing all the current custom field attributes for this object, with invalid
	 * entries filtered out.  This is for when the custom field display is being done, that way it doesn't
	 * have to filter things out, this does it for it.
	 * @return a dictionary of valid custom field attributes for this object
	 */
	public NSDictionary<String, String> filteredCustomFieldAttributes() {
		NSMutableDictionary<String, String> filteredDict = new NSMutableDictionary<String, String>();
		NSDictionary dict = customFieldAttributesDict();
		NSArray defs = customFieldDefinitions();
		Enumeration objEnum = defs.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			CustomFieldDefinition def = (CustomFieldDefinition)objEnum.nextElement();
			// Keys are definition ids as strings. Stored entries with no matching definition are
			// omitted, as are definitions with no stored value.
			String key = def.id().toString();
			String attribute = (String)dict.objectForKey(key);
			if ( attribute != null ) filteredDict.setObjectForKey(attribute, key);
		}
		return filteredDict;
	}

	public NSTimestamp lastSyncDate() {return (NSTimestamp)storedValueForKey("lastSyncDate");}
	public void setLastSyncDate(NSTimestamp value) {takeStoredValueForKey(value, "lastSyncDate");}

	/**
	 * In interval mode (syncUsesInterval 1) a null interval reads as 60, so it counts as enabled.
	 * In day mode the flags must be non-null and non-zero; for example, flags of 0 disable sync.
	 */
	public boolean isAutoSyncEnabled() {
		boolean isEnabled = false;
		if ( new Integer(1).equals(syncUsesInterval()) ) {
			// sync is enabled if interval is > 0
			if ( syncInterval().intValue() > 0 ) isEnabled = true;
		}
		else {
			// sync is enabled if syncDaysFlags is not null AND not zero
			if ( syncDaysFlags() != null && !new Integer(0).equals(syncDaysFlags()) ) isEnabled = true;
		}
		return isEnabled;
	}
	/**
	 * Interval mode passes the interval and last sync date to ScheduleCalculator. Day mode also
	 * passes syncMinuteOfDay and the time zone of the subscriber preference's default business
	 * zone.
	 */
	public boolean isDueForSync() {
		boolean isDue;
		if ( new Integer(1).equals(syncUsesInterval()) ) {
			isDue = ScheduleCalculator.isTriggerDue(syncInterval(), lastSyncDate());
		}
		else {
			// check if Sync Days Flags are due for sync
			isDue = ScheduleCalculator.isTriggerDue(syncDaysFlags(), syncMinuteOfDay(), lastSyncDate(), subscriber().preference().defaultBusinessZone().timeZoneObject());
		}
		return isDue;
	}
	public Number syncDaysFlags() {return (Number)storedValueForKey("syncDaysFlags");}
	public void setSyncDaysFlags(Number value) {takeStoredValueForKey(value, "syncDaysFlags");}

	/**
	 * A null value reads as 0, which selects day-flag scheduling in isAutoSyncEnabled and
	 * isDueForSync.
	 */
	public Number syncUsesInterval() {
		Number value = (Number)storedValueForKey("syncUsesInterval");
		if ( value == null ) value = new Integer(0);
		return value;
	}
	public void setSyncUsesInterval(Number value) {takeStoredValueForKey(value, "syncUsesInterval");} // 0 = no, 1 = yes

	public Number syncInterval() {
		Number value = (Number)storedValueForKey("syncInterval");
		if ( value == null ) value = new Integer(60);
		return value;
	}
	public void setSyncInterval(Number value) {takeStoredValueForKey(value, "syncInterval");}
	public Number syncMinuteOfDay() {return (Number)storedValueForKey("syncMinuteOfDay");}
	/**
	 * The setter's name differs from the getter syncMinuteOfDay, but it writes the same key.
	 */
	public void setAutoSyncMinuteOfDay(Number value) {takeStoredValueForKey(value, "syncMinuteOfDay");}
	
	public Number connectionStatus() {
		Number value = (Number)storedValueForKey("connectionStatus");
		if ( value == null ) value = FAILURE;
		return value;
	}
	public void setConnectionStatus(Number value) {takeStoredValueForKey(value, "connectionStatus");}
	/**
	 * Green only for SUCCESS; a null status reads as FAILURE and shows red.
	 */
	public String statusIcon() {
		return SUCCESS.equals(connectionStatus()) ? "/helpdesk/status_green.gif" : "/helpdesk/status_red.gif";
	}
	
	/**
	 * Returns null when validation passes, else a readable message, built from the
	 * MDSDiscoveryException when one is thrown; only that exception type is caught here.
	 */
	public String validateConnectionAndReturnFailureMessage() {
		String msg = null;
		try {
			DiscoveryEngine engine = createDiscoveryEngine();
			if ( engine == null ) return "No discovery plugin is selected for this connection.";
			engine.validateConnectionSettings();
		}
		catch (MDSDiscoveryException e) {
			_logger.error("Error while validating discovery connection '" + name() + "' (pluginId = " + pluginId() + "): " + e, e);
			msg = MDSUtils.beautifiedMessageForThrowable(e);
		}
		return msg;
	}
	/**
	 * These flags are stored as numbers, and only 1 counts as true, so null or any other value
	 * gives false.
	 */
	public boolean includeVirtualMachinesBoolean() { return new Integer(1).equals(includeVirtualMachines()); }
	public Number includeVirtualMachines() {return (Number)storedValueForKey("includeVirtualMachines");}
	public void setIncludeVirtualMachines(Number value) {takeStoredValueForKey(value, "includeVirtualMachines");}
	public boolean clearUnmappedAttributesBoolean() { return new Integer(1).equals(clearUnmappedAttributes()); }
	public Number clearUnmappedAttributes() {
		Number value = (Number)storedValueForKey("clearUnmappedAttributes");
		if ( value == null ) value = new Integer(0);
		return value;
	}
	public void setClearUnmappedAttributes(Number value) {takeStoredValueForKey(value, "clearUnmappedAttributes");}
	public boolean ignoreBlankValuesBoolean() { return new Integer(1).equals(ignoreBlankValues()); }
	public Number ignoreBlankValues() {
		Number value = (Number)storedValueForKey("ignoreBlankValues");
		if ( value == null ) value = new Integer(0);
		return value;
	}
	public void setIgnoreBlankValues(Number value) {takeStoredValueForKey(value, "ignoreBlankValues");}
	public Number deleted() {
		Number value = (Number)storedValueForKey("deleted");
		if ( value == null ) value = new Integer(0);
		return value;
	}
	public void setDeleted(Number value) {takeStoredValueForKey(value, "deleted");}
	/**
	 * When name is empty this falls back to the registry's plugin name, to a placeholder naming
	 * the unresolved plugin id, or to an empty string when no plugin id is set. The registry is
	 * queried directly here, not through the descriptor() cache.
	 */
	public String displayName() {
		String displayName = name();
		if ( MDSUtils.isEmptyOrNullString(displayName) ) {
			displayName = "";
			if ( pluginId() != null ) {
				DiscoveryRegistry.DiscoveryDescriptor descriptor = DiscoveryRegistry.getDefaultInstance().getDescriptor(pluginId());
				if (descriptor != null) {
					displayName += descriptor.pluginName;
				} else {
					displayName += "[Missing Discovery Plugin ID = " + pluginId() + "]";
				}
			}
		}
		return displayName;
	}
	public String name() {return (String)storedValueForKey("name");}
	public void setName(String value) {takeStoredValueForKey(value, "name");}
	public NSArray assets() {
		return (NSArray)storedValueForKey("assets");
	}
	public void setAssets(NSMutableArray value) {
		takeStoredValueForKey(value, "assets");
	}
	public void addToAssets(Asset object) {
		// The relationship array is cast to mutable and edited in place; willChange runs before
		// the mutation so the editing context records the prior state.
		NSMutableArray array = (NSMutableArray)assets();
		willChange();
		array.addObject(object);
	}
	public void removeFromAssets(Asset object) {
		NSMutableArray array = (NSMutableArray)assets();
		willChange();
		array.removeObject(object);
	}
	/**
	 * Stored values of onRemovalAction; null reads as DELETE, and any unrecognised value also
	 * prints as "Delete Asset".
	 */
	public static final Integer DELETE = new Integer(0);
	public static final Integer SET_STATUS = new Integer(2);
	public static final Integer NO_ACTION = new Integer(1);
	public Number onRemovalAction() {
		return (Number)storedValueForKey("onRemovalAction") == null ? DELETE : (Number)storedValueForKey("onRemovalAction");
	}
	public void setOnRemovalAction(Number value) {takeStoredValueForKey(value, "onRemovalAction");}
	public String onRemovalActionString() {
		Number onRemovalAction = onRemovalAction();
		String actionString;
		if ( NO_ACTION.equals(onRemovalAction) ) {
			actionString = "No Action";
		}
		else if ( SET_STATUS.equals(onRemovalAction) ) {
			// Uses the status name, or "Nothing" when no status is set.
			actionString = "Set Status to " + (onRemovalAssetStatus() == null ? "Nothing" : onRemovalAssetStatus().name());
		}
		else {
			actionString = "Delete Asset";
		}
		return actionString;
	}
	public AssetStatus onRemovalAssetStatus() {
		return (AssetStatus)storedValueForKey("onRemovalAssetStatus");
	}
	public void setOnRemovalAssetStatus(AssetStatus value) {takeStoredValueForKey(value, "onRemovalAssetStatus");}
	public String userName() {return (String)storedValueForKey("userName");}
	public void setUserName(String value) {takeStoredValueForKey(value, "userName");}
	public String password() {return (String)storedValueForKey("password");}
	public void setPassword(String value) {takeStoredValueForKey(value, "password");}
	public String host() {
		String value = (String)storedValueForKey("host");
		// A null or empty host reads as the loopback address.
		if ( MDSUtils.isEmptyOrNullString(value) ) value = "127.0.0.1";
		return value;
	}
	public void setHost(String value) {takeStoredValueForKey(value, "host");}
	/**
	 * A null or 0 port falls back to the engine's defaultPort, which creates and initialises a new
	 * engine on each such call. With no plugin id the stored null or 0 is returned unchanged.
	 */
	public Number port() {
		Number value = (Number)storedValueForKey("port");
		if ( value == null || new Integer(0).equals(value) ) {
			DiscoveryEngine engine = createDiscoveryEngine();
			if ( engine != null ) value = engine.defaultPort();
		}
		return value;
	}
	public void setPort(Number value) {takeStoredValueForKey(value, "port");}
	public String databaseName() {return (String)storedValueForKey("databaseName");}
	public void setDatabaseName(String value) {takeStoredValueForKey(value, "databaseName");}
	public Number pluginId() {return (Number)storedValueForKey("pluginId");}
	public void setPluginId(Number value) {takeStoredValueForKey(value, "pluginId");}
	/**
	 * Read through the subscriber, so subscriber must be set.
	 */
	public Preference preference() {
	    return subscriber().preference();
	}
	public Number subscriberId() {return (Number)storedValueForKey("subscriberId");}
	public void setSubscriberId(Number value) {takeStoredValueForKey(value, "subscriberId");}
	public Subscriber subscriber() {return (Subscriber)storedValueForKey("subscriber");}
	public void setSubscriber(Subscriber value) {takeStoredValueForKey(value, "subscriber");}
}
