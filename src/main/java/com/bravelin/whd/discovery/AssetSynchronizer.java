/*
 * Reconciles the assets stored for one discovery connection with the records its discovery engine
 * reports, working in the connection's editing context. synchronize first caches the connection's
 * existing assets by discovery key, then walks the engine's descriptors: each is validated, then
 * matched to a cached asset, to an undeleted database asset or to a new one, and its fields,
 * model, location, room, department, clients and custom fields are copied over. Each matched key
 * is overwritten with a marker in the shared dictionary, so whatever still maps to an Asset
 * afterwards is treated as removed and handled by the connection's removal action before a single
 * save. Missing lookup objects are created and saved at once in temporary editing contexts. A stop
 * flag, polled once per asset, aborts the run and reverts the unsaved changes.
 */
package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Department;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Location;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Room;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class AssetSynchronizer {

	/**
	 * Thrown when the stop flag holds Boolean.TRUE; synchronize catches it and reverts the editing
	 * context, so nothing from a canceled run is saved through _ec.
	 */
	public static class SyncCanceledException extends Exception {}
	
	private static Logger _logger = LoggerUtils.getLogger(AssetSynchronizer.class);
	
	// marks sync keys in the asset dictionary that were already matched during this synchronization:
	private static final Boolean FOUND_IN_DISCOVERY_CONNECTION_MARKER = Boolean.TRUE;

	/**
	 * The connection being synchronized; it supplies the engine, subscriber, settings and the
	 * editing context used by every lookup below.
	 */
	private DiscoveryConnection _connection;
	
	/**
	 * Shared with the connection, so all asset changes made here accumulate in it until the one
	 * saveChanges at the end, or are discarded by revert on cancel.
	 */
	private EOEditingContext _ec;
	
	private MDSProgressStatus _progressStatus;
	
	/**
	 * Polled before each cached asset and each descriptor; setting its object to Boolean.TRUE from
	 * another thread cancels the run at the next check.
	 */
	private ObjectWrapper _stopFlagWrapper;
		
	/**
	 * Stores the collaborators only; no engine access or fetching happens until synchronize is
	 * called.
	 */
	public AssetSynchronizer(DiscoveryConnection connection, MDSProgressStatus status, ObjectWrapper stopFlagWrapper) {
		_connection = connection;
		_ec = connection.editingContext();
		_progressStatus = status;
		_stopFlagWrapper = stopFlagWrapper;
	}

	/**
	 * Runs the whole sync: cache existing assets, match every descriptor, then handle removals and
	 * save; the subscriber's refresh flag is set only when that path finishes without throwing.
	 */
	public void synchronize() throws MDSDiscoveryException {
		_connection.createDiscoveryEngine();
		
		try {
			NSMutableDictionary previouslySynchronizedAssetsDict = _createAssetDictionary();
			_syncAssetsWithDiscoveryEngine(previouslySynchronizedAssetsDict);
			
			// Set the refresh flag:
			RefreshFlagHandler.updateRefreshFlagForSubscriber(_connection.subscriber(), true);
		} catch (SyncCanceledException e) {
			// Only cancellation lands here; other failures such as MDSDiscoveryException or the
			// no-assets IllegalArgumentException propagate to the caller without a revert and
			// without setting the refresh flag.
			_ec.revert();
		}
	}


	// Maps the discovery keys (Asset.discoveryKey()) of the connection's synchronized assets to their Asset instances.
	private NSMutableDictionary _createAssetDictionary() throws SyncCanceledException {
		// Values start out as Asset instances; _syncAssetsWithDiscoveryEngine later overwrites
		// matched keys with the marker, so the same dictionary also records which assets were
		// seen.
		final NSMutableDictionary dict = new NSMutableDictionary();
		
		_progressStatus.setStatus("Caching existing assets associated with this connection...");
		for (Asset anAsset : _connection.synchronizedAssets()) {
			if (Boolean.TRUE.equals(_stopFlagWrapper.object())) throw new SyncCanceledException();
			
			// Assets without a discovery key are left out of the cache, so they can never be
			// matched by key or treated as removed.
			String key = anAsset.discoveryKey();
			if (key != null) {
				Asset conflictingAsset = (Asset)dict.objectForKey(key);

				// Duplicate keys: a deleted entry is replaced by the later asset, otherwise the
				// first one stays. Example: assets X (deleted) then Y share key "k", so dict["k"]
				// becomes Y; if X were undeleted, X would stay and a warning would be logged.
				if (conflictingAsset != null) {
					if (conflictingAsset.isDeleted()) {
						dict.setObjectForKey(anAsset, key);
					} else {
						_logger.warn("Encountered more than one asset in connection '" + _connection.name() + "' for key '" + key + "'. Using the first.");
					}
				} else {
					dict.setObjectForKey(anAsset, key);
				}
			}
		}
		
		return dict;
	}

	/**
	 * The new asset is inserted into the shared editing context, so it is saved or reverted
	 * together with the other sync changes.
	 */
	private Asset _createAndInsertEmptyAsset() {
		Asset asset = new Asset();
		_ec.insertObject(asset);
		asset.setDiscoveryConnection(_connection);
		asset.setSubscriber(_connection.subscriber());
		
		return asset;
	}

	/**
	 * Checks that the provided asset descriptor provides the barest of what we need for an asset, filling in
	 * placeholder manufacturer, model and location names where they are missing.
	 * 
	 * @param asset
	 * @throws IllegalArgumentException
	 */
	private static void _verifyAssetDescriptorIsValid(AssetDescriptor asset) throws IllegalArgumentException {
		// The descriptor is changed in place: blank manufacturer and model names get placeholders,
		// so these assets still resolve to a Manufacturer and Model.
		if (MDSUtils.isEmptyOrNullString(asset.model.manufacturerName)) {
			asset.model.manufacturerName = "[Unspecified Manufacturer]";
		}
		if (MDSUtils.isEmptyOrNullString(asset.model.name)) {
			asset.model.name = "[Unspecified Model]";
		}
		
		// A location placeholder is added only when a room is named, so the room lookup later has
		// a location to bind to; with neither name, both stay empty.
		if (MDSUtils.isEmptyOrNullString(asset.locationName) && !MDSUtils.isEmptyOrNullString(asset.roomName)) {
			asset.locationName = "[Unspecified Location]";
		}
		

		// A missing sync id or asset number rejects the record; the caller logs the exception and
		// skips that descriptor without stopping the run.
		if (MDSUtils.isEmptyOrNullString(asset.syncId)) {
			throw new IllegalArgumentException("Discovery engine failed to provide syncId for asset: " + asset);
		}
		if (MDSUtils.isEmptyOrNullString(asset.assetNumber)) {
			throw new IllegalArgumentException("Discovery engine failed to provide asset number for asset: " + asset);
		}
		if (MDSUtils.isEmptyOrNullString(asset.model.manufacturerName)) {
			throw new IllegalArgumentException("Discovery engine failed to provide a manufacturer name for asset: " + asset);
		}
		if (MDSUtils.isEmptyOrNullString(asset.model.name)) {
			throw new IllegalArgumentException("Discovery engine failed to provide a model name for asset: " + asset);
		}
	}

	/**
	 * Throws MDSDiscoveryException from the engine, or SyncCanceledException from the per-asset
	 * stop check; assetDict must come from _createAssetDictionary so its unmarked leftovers mean
	 * removed assets.
	 */
	private void _syncAssetsWithDiscoveryEngine(NSMutableDictionary assetDict) throws MDSDiscoveryException, SyncCanceledException {
		_progressStatus.setStatus("Synchronizing assets with discovery connection...");
		
		DiscoveryEngine engine = _connection.createDiscoveryEngine();
		// The count only sets the progress bar's end; the loop runs until nextAsset returns null,
		// whatever count was reported.
		int assetCount = engine.getAssetCount();
		
		_logger.debug("Discovered assets: " + assetCount);
		
		_progressStatus.setStatusStopCount(assetCount);
		
		AssetDescriptor anAssetDescriptor;
		int count = 0;
		while ((anAssetDescriptor = engine.nextAsset()) != null) {
			_logger.debug("Found asset: " + anAssetDescriptor);

			// Reports the zero-based index before processing, so for 10 assets the bar shows 0 to
			// 9 during the loop.
			_progressStatus.setStatusCurrentCount(count++);
			
			syncAssetForAssetDescriptor(anAssetDescriptor, assetDict);
		}
		
		// An engine that returns nothing aborts before removals are handled, so an empty result
		// never deletes or re-statuses the connection's existing assets.
		if (count == 0) {
			throw new IllegalArgumentException("No assets discovered.");
		}
		
		_progressStatus.setStatus("Handling assets no longer included in the connection...");
		// Must run after every descriptor has been processed, because only then is an entry still
		// holding an Asset known to be absent from the engine.
		_handleUnmarkedAssets(assetDict);

		_progressStatus.setStatus("Saving changes...");
		Thread.yield();
		_connection.setLastSyncDate(new NSTimestamp());
		// One save commits all new, updated and removed assets; lookup objects were already saved
		// separately in their temporary contexts.
		_ec.saveChanges();
		// Drops cached snapshots so later fetches in this context read the just-saved rows again.
		_ec.invalidateAllObjects();
		
		_progressStatus.setStatus("Done.");
	}
	
	/**
	 * Returns the asset that was updated or skipped, or null when the descriptor failed validation
	 * or repeated a sync key already processed in this run.
	 */
	private Asset syncAssetForAssetDescriptor(AssetDescriptor anAssetDescriptor, NSMutableDictionary assetDict) throws SyncCanceledException {
		if (Boolean.TRUE.equals(_stopFlagWrapper.object())) throw new SyncCanceledException();

		try {
			_verifyAssetDescriptorIsValid(anAssetDescriptor);
		} catch (Exception e) {
			_logger.warn(e + " Skipping record...");

			return null;
		}
		
		// The descriptor's syncId is looked up among the cached discovery keys and is stored later
		// as the asset's discoveryKey, tying future runs to this asset.
		String syncId = anAssetDescriptor.syncId;
        
		Object matchingObject = assetDict.objectForKey(syncId);
        // skip if another asset by this key already processed:
        if (FOUND_IN_DISCOVERY_CONNECTION_MARKER.equals(matchingObject)) {
            _logger.warn("Duplicate asset found for sync key " + syncId + ": (" + anAssetDescriptor + "). Skipping...");

            return null;
        }
        
        // Three cases follow when there is no live cached asset: adopt an undeleted database
        // asset, revive the deleted cached one, or insert a new asset.
        boolean isNewAsset = false;
        Asset matchingAsset = (Asset)matchingObject;
        // A cached asset that is not deleted is used as is with no database search; for example,
        // key "k" mapped to live asset Y goes straight to the attribute update.
        if ((matchingAsset == null) || matchingAsset.isDeleted()) {
        	// Checked before reviving a deleted cached asset, so an existing live record with the
        	// same identifiers is preferred over bringing back the deleted one.
        	Asset undeletedDbAsset = _searchDatabaseForUndeletedAssetMatchingAssetDescriptor(anAssetDescriptor);
            
        	if (undeletedDbAsset != null) {
        		matchingAsset = undeletedDbAsset;
        		// The adopted asset may still be cached under an earlier key of this connection;
        		// drop that entry so it is not handled as removed.
        		String previousKey = matchingAsset.discoveryKey();
        		// Example: an asset cached under "A" is now reported under "B"; "B" misses the
        		// cache, the database search finds the same asset, and "A" is removed here. If "A"
        		// was already processed, its value is the marker rather than the asset, so nothing
        		// is removed.
        		if ((previousKey != null) && (assetDict.objectForKey(previousKey) == matchingAsset)) {
        			assetDict.removeObjectForKey(previousKey);
        		}
        		_logger.info("Found matching asset in database: " + _debugIdForAsset(matchingAsset));
        	} else if (matchingAsset != null) {
    			_logger.info("Found asset previously deleted from this discovery connection: " + _debugIdForAsset(matchingAsset));
        	} else {
        		_logger.info("Adding asset (" + anAssetDescriptor + ") to database...");
        			
        		matchingAsset = _createAndInsertEmptyAsset();
        		
        		isNewAsset = true;
        	}
        }
        
        // Verify that the matchingAsset does not have synchronization disabled on it (skip if disabled). If it's deleted, however, this does not apply
        if (matchingAsset.synchronizationDisabledBoolean() && !matchingAsset.isDeleted()) {
			_logger.info("Skiping undeleted matching asset with synchronization disabled: " + _debugIdForAsset(matchingAsset));
        } else {
        	_setAssetAttributesFromDescriptor(matchingAsset, anAssetDescriptor);
        }

        // Mark sync key as matched:
        assetDict.setObjectForKey(FOUND_IN_DISCOVERY_CONNECTION_MARKER, syncId);
        
        // Reached for updated and for skipped sync-disabled assets alike; the key has been marked
        // in both cases.
        return matchingAsset;
	}

	/**
	 * 
	 * @param assetDescriptor
	 * @return One of the assets that best matched on at least one matching criteria
	 */
	private Asset _searchDatabaseForUndeletedAssetMatchingAssetDescriptor(AssetDescriptor assetDescriptor) {
		// Stays null when no undeleted asset matches any of the identifiers.
		Asset closestMatch = null;
		
	    // Fetch undeleted assets matching any of asset number, serial number or mac address:
	    NSMutableArray orQuals = new NSMutableArray();
        // Each identifier adds an OR term only when it is non-blank; since validation requires an
        // asset number, the asset-number term is always present.
        if (!MDSUtils.isEmptyOrNullString(assetDescriptor.assetNumber)) {
        	orQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(assetNumber caseInsensitiveLike %@)", new NSArray(assetDescriptor.assetNumber)));
        }
        if (!MDSUtils.isEmptyOrNullString(assetDescriptor.serialNumber)) {
        	orQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(serialNumber caseInsensitiveLike %@)", new NSArray(assetDescriptor.serialNumber)));
        }
        if (!MDSUtils.isEmptyOrNullString(assetDescriptor.macAddress)) {
        	orQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(macAddress caseInsensitiveLike %@)", new NSArray(assetDescriptor.macAddress)));
        }
        // The qualifier filters only on the deleted flag (0 or null) and the three identifiers,
        // and the fetch is run in the shared editing context.
        EOQualifier fetchQual = new EOAndQualifier(
        		new NSArray(
        				new EOQualifier[] { 
        						EOQualifier.qualifierWithQualifierFormat("((deleted=0) or (deleted=nil))", null),
        						new EOOrQualifier(orQuals)
        				}
        		)
        );

	    EOFetchSpecification fetchSpec = new EOFetchSpecification("Asset", fetchQual, null);
	    
	    NSArray matchingAssets = _ec.objectsWithFetchSpecification(fetchSpec);
	    if (matchingAssets.count() > 0) {
	    	// A single hit is returned directly; otherwise the hits are narrowed by asset number,
	    	// then by serial number, then by MAC address.
	    	if (matchingAssets.count() == 1) {
	    		closestMatch = (Asset)matchingAssets.objectAtIndex(0);
	    	} else {
	        	// Search for best match in the matchingAssets array, weighted in the following order: asset #, serial #, mac address
	    		NSArray filteredMatchingAssets = matchingAssets;
	        	// When asset number is blank the filter is skipped and filteredMatchingAssets
	        	// keeps all hits, so the count checks below apply to the unfiltered array.
	        	if (!MDSUtils.isEmptyOrNullString(assetDescriptor.assetNumber)) {
	        		filteredMatchingAssets = EOQualifier.filteredArrayWithQualifier(matchingAssets, EOQualifier.qualifierWithQualifierFormat("(assetNumber caseInsensitiveLike %@)", new NSArray(assetDescriptor.assetNumber)));
	        	}
	        	
	        	if (filteredMatchingAssets.count() == 1) {
	        		closestMatch = (Asset)filteredMatchingAssets.objectAtIndex(0);
	        	} else {
	        		if (filteredMatchingAssets.count() > 1) {
	        			// A filter that matches nothing leaves matchingAssets unchanged, so the
	        			// next criterion still works on the wider set. Example: 3 hits, 0 on asset
	        			// number, then 2 on serial; the MAC filter runs on those 2.
	        			matchingAssets = filteredMatchingAssets;
	        		}

	        		// Now Filter for serial number:
	        		if (!MDSUtils.isEmptyOrNullString(assetDescriptor.serialNumber)) {
	        			filteredMatchingAssets = EOQualifier.filteredArrayWithQualifier(matchingAssets, EOQualifier.qualifierWithQualifierFormat("(serialNumber caseInsensitiveLike %@)", new NSArray(assetDescriptor.serialNumber)));
	        		}
	        		
	        		if (filteredMatchingAssets.count() == 1) {
	        			closestMatch = (Asset)filteredMatchingAssets.objectAtIndex(0);
	        		} else {
	        			// Lastly, try filtering out by mac address:
	        			if (filteredMatchingAssets.count() > 1) {
	        				// Same narrowing rule as above: only a non-empty serial-number result
	        				// replaces the working set for the MAC step.
	        				matchingAssets = filteredMatchingAssets;
		        		}
	        			
	        			if (!MDSUtils.isEmptyOrNullString(assetDescriptor.macAddress)) {
	        				filteredMatchingAssets = EOQualifier.filteredArrayWithQualifier(matchingAssets, EOQualifier.qualifierWithQualifierFormat("(macAddress caseInsensitiveLike %@)", new NSArray(assetDescriptor.macAddress)));
	        			}

	        			// Any MAC match wins, taking its first element when several remain; if the
	        			// MAC address is blank, this tests the serial-number step's result
	        			// instead.
	        			if (filteredMatchingAssets.count() >= 1) {
	        				closestMatch = (Asset)filteredMatchingAssets.objectAtIndex(0);
	        			} else {
	        				// OK, give up. Just take the first of the original matchingAssets
	        				closestMatch = (Asset)matchingAssets.objectAtIndex(0);
	        			}
	        		}
	        	}
	    	}
	    }
	    
	    return closestMatch;
	}

	/**
	 * Entries still holding an Asset were cached but never matched by a descriptor; entries
	 * holding the marker are skipped.
	 */
	private void _handleUnmarkedAssets(NSDictionary assetDictionary) {
		Asset aRemovedAsset;
		
		// Any action value other than NO_ACTION, DELETE or SET_STATUS leaves removed assets
		// untouched.
		Number onRemovalAction = _connection.onRemovalAction();
		AssetStatus onRemovalAssetStatus = _connection.onRemovalAssetStatus();
		
		Enumeration objEnum = assetDictionary.allKeys().objectEnumerator();
		while (objEnum.hasMoreElements()) {
			// Keys are read through key-value coding; for a plain dictionary key such as a
			// discovery key this returns the stored value.
			Object dictValue = assetDictionary.valueForKey((String)objEnum.nextElement());
			if ((dictValue != null) && (dictValue instanceof Asset)) {
				aRemovedAsset = (Asset)dictValue;
				if (DiscoveryConnection.NO_ACTION.equals(onRemovalAction)) {
					_logger.info("Asset no longer in Discovery Connection; leaving undeleted: " + _debugIdForAsset(aRemovedAsset));
				} else if (DiscoveryConnection.DELETE.equals(onRemovalAction)) {
					_logger.info("Asset no longer in Discovery Connection; deleting: " + _debugIdForAsset(aRemovedAsset));
					
					// Only flags the asset; it stays in the editing context and is written by the
					// following saveChanges.
					aRemovedAsset.setDeleted(new Integer(1));
				} else if (DiscoveryConnection.SET_STATUS.equals(onRemovalAction)) {
					_logger.info("Asset no longer in DiscoveryConnection; setting status to " + (onRemovalAssetStatus == null ? "null" : onRemovalAssetStatus.name()) + ": " + _debugIdForAsset(aRemovedAsset));
					
					// The status may be null, which the log line reports as "null".
					aRemovedAsset.setAssetstatus(onRemovalAssetStatus);
				}
			}
		}
	}

	/**
	 * Builds a log label from the three identifiers the database search uses, so messages show why
	 * an asset matched.
	 */
	private static String _debugIdForAsset(Asset anAsset) {
		String id = "[asset is null]";
		
		if (anAsset != null) {
			id = "assetNumber = " + anAsset.assetNumber() + " serialNumber = " + anAsset.serialNumber() + " macAddress = " + anAsset.macAddress();
		}
		
		return id;
	}

	
	// Sets a single attribute on the client, skipping blank values if the LDAP connection ignores them.
	private static void _setUserValueForKey(NSKeyValueCoding client, Object value, String key, LdapConnection lc) {
        // Only when the LDAP connection ignores blanks are null values and empty strings skipped;
        // otherwise they are written through.
        if (lc.ignoreBlankValuesBoolean()) {
            if (value == null || ((value instanceof String) && MDSUtils.isEmptyOrNullString((String)value))) {
               return;
            }
        }
        
        try {
        	client.takeValueForKey(value, key);
        } catch (NSKeyValueCoding.UnknownKeyException e) {
            String msg = "INTERNAL ERROR: Could not set Client attribute '" + key + "': " + e;
            _logger.error(msg, e);
            // An unknown key is rethrown unchecked so the caller stops, since silently skipping
            // the attribute would lose data.
            throw new RuntimeException(msg, e);
        }
	}


	/**
	 * The identity fields are written unconditionally, so adopting or reviving an asset also moves
	 * it to this connection and key and clears its deleted and sync-disabled state.
	 */
	private void _setAssetAttributesFromDescriptor(Asset asset, AssetDescriptor descriptor) {
		final boolean ignoreBlanks = _connection.ignoreBlankValuesBoolean();
		_connection.clearUnmappedAttributesBoolean();
		
		asset.setDiscoveryKey(descriptor.syncId);
		asset.setSubscriber(_connection.subscriber());
        asset.setDeleted(new Integer(0));
        asset.setSynchronizationDisabledBoolean(false); // Re-enable synchronization on any asset previously disabled as part of this operation.
        asset.setDiscoveryConnection(_connection);
        
        // Set string fields, skipping blanks if the connection ignores them:
        _setAssetValueForKey(asset, descriptor.macAddress, "macAddress", ignoreBlanks);
        _setAssetValueForKey(asset, descriptor.assetNumber, "assetNumber", ignoreBlanks);
        _setAssetValueForKey(asset, descriptor.serialNumber, "serialNumber", ignoreBlanks);
        _setAssetValueForKey(asset, descriptor.ipAddress, "networkAddress", ignoreBlanks);
        _setAssetValueForKey(asset, descriptor.networkName, "networkName", ignoreBlanks);
        
        _setAssetValueForKey(asset, descriptor.purchaseDate, "purchaseDate", ignoreBlanks);
        _setAssetValueForKey(asset, _getDepartmentObjectForDescriptor(descriptor), "department", ignoreBlanks);
        Location location;
        // The location is resolved first and reused because the room lookup binds the location.
        _setAssetValueForKey(asset, (location = _getLocationObjectForDescriptor(descriptor)), "location", ignoreBlanks);
        _setAssetValueForKey(asset, _getRoomObjectForLocationAndDescriptor(location, descriptor), "room", ignoreBlanks);
        
        // Model and clients are handled by their own helpers and do not follow ignoreBlanks in the
        // same way.
        _setModelFromDescriptor(asset, descriptor);
        _setClientsFromDescriptor(asset, descriptor);
        
        _setAssetCustomFieldsFromDescriptor(asset, descriptor);
        
        // Flatten installed software and linked peripherals into newline-separated strings:
        asset.setInstalledSoftware(descriptor.installedSoftware.componentsJoinedByString("\n"));
        asset.setLinkedPeripherals(descriptor.linkedPeripherals.componentsJoinedByString("\n"));
	}

	/**
	 * With ignoreBlanks false every value is written, null included; with it true only values that
	 * MDSUtils.isEmptyOrNullString accepts as non-empty are written.
	 */
	private void _setAssetValueForKey(
			Asset asset,
			Object value,
			String keyPath,
			boolean ignoreBlanks) {
		
		if (!ignoreBlanks || !MDSUtils.isEmptyOrNullString(value)) {
			// A key path is used, so the keys passed in above must be valid attribute or
			// relationship paths on Asset.
			asset.takeValueForKeyPath(value, keyPath);
		}
	}

	private void _setAssetCustomFieldsFromDescriptor(Asset asset, AssetDescriptor descriptor) {
		_logger.debug("Setting asset custom fields...");
		
		String aValue;
		
		// Mappings are keyed by a custom field definition id as a string, the same key used to
		// read the descriptor's values.
		NSDictionary customFieldMappings = _connection.filteredCustomFieldAttributes();

		_logger.debug("  Custom field mappings: " + customFieldMappings + " descriptor values: " + descriptor.customFieldValuesKeyedByDefId);
		
		// Iterates the asset's full field list from the handler, so fields with no stored value
		// are also checked.
		for (CustomField field : asset.customFieldHandler().customFieldsPaddedHeavy()) {
			// Unmapped fields are only cleared if the connection clears unmapped attributes.
			if (customFieldMappings.objectForKey(field.definition().id().toString()) == null) {
				_logger.debug("      Field '" + field.definition().label() + "' is unmapped.");

				if (_connection.clearUnmappedAttributesBoolean()) {
					_logger.debug("      Clearing...");
					field.setValue(null);
				}
			} else {
        		// For a mapped field, the value comes from the descriptor by definition id; a
        		// blank value is written as is unless the connection ignores blanks.
        		aValue = descriptor.customFieldValuesKeyedByDefId.objectForKey(field.definition().id().toString());
        		if (MDSUtils.isEmptyOrNullString(aValue)) {
        			_logger.debug("   Value for field '" + field.definition().label() + "' is null.");
        			if (_connection.ignoreBlankValuesBoolean()) {
        				_logger.debug("Ignoring blank fields. Skipping...");
        				continue;
        			}
        		}
        		
        		_logger.debug("      Setting custom field '" + field.definition().label() + "' to '" + aValue + "'");
        		field.setValue(aValue);
			}
		}
	}

	/**
	 * The model is replaced only when both manufacturer and model resolve; if either lookup or
	 * creation fails, the asset keeps its previous model.
	 */
	private void _setModelFromDescriptor(Asset asset, AssetDescriptor descriptor) {
    	Manufacturer mfr = _getManufacturerObjectForDescriptor(descriptor, _connection);
    	if (mfr != null) {
        	Model model = _getModelObjectForDescriptorAndManufacturer(descriptor, mfr);
        	if (model != null) {
        		asset.setModel(model);
        	} 
    	}
	}

	/**
	 * Returns null for a blank room name; otherwise looks up the room by location, name and
	 * subscriber, and creates it when missing.
	 */
	private Room _getRoomObjectForLocationAndDescriptor(final Location location, final AssetDescriptor descriptor) {
        Room room = null;
		if (MDSUtils.isEmptyOrNullString(descriptor.roomName)) return null;
        
		
        EOEditingContext ec = _connection.editingContext();
        NSMutableDictionary<String, Object> fetchBindings = new NSMutableDictionary();
        fetchBindings.setObjectForKey(location, "location");
        fetchBindings.setObjectForKey(descriptor.roomName, "roomName");
        fetchBindings.setObjectForKey(_connection.subscriberId(), "subscriberId");
        
        // Fetch matching room objects:
        
        try {
            // Lookups in the helpers below run a named fetch specification with bindings in the
            // connection's editing context and take the first result when several match.
            NSArray<Room> rooms = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Room", "Rooms", fetchBindings);
        	if (rooms.count() > 0) {
		        room = rooms.objectAtIndex(0);
            } else {
				// Add a new room:
				_logger.warn("While syncing assets, could not find Room object for room '" + descriptor.roomName + " in location '" + descriptor.locationName + "'. Adding...");

				final ObjectWrapper<Room> objWrapper = new ObjectWrapper<Room>();				
				try {
					// The new row is saved at once in a temporary context on the same coordinator,
					// independent of _ec, so it stays in the database even if the sync is later
					// reverted.
					TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							Room room;

							room = new Room();
							ec.insertObject(room);
							room.setSubscriberId(_connection.subscriberId());
							room.setSubscriber(_connection.subscriber());
							room.setRoomName(descriptor.roomName);
							// The location belongs to the connection's context and must be brought
							// into the temporary context before it can be related there.
							room.setLocation(MDSUtils.localInstanceOfObject(ec, location));
							room.setDeleted(new Integer(0));
							
							ec.saveChanges();
							// The wrapper carries the result out of the callback, as a local
							// instance in the connection's editing context, so the asset can
							// relate to it.
							objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), room));
						}
					});
				} catch (Throwable t) {
					_logger.error("Error while attempting to save new room '" + descriptor.roomName + "' in location '" + location.locationName() + "': " + t, t);
				}
                
				// Stays null when creation failed, because the wrapper is set only after a
				// successful save; the room is then simply not assigned.
				room = objWrapper.object();
            }
        } catch (Exception e) {
            _logger.error("ERROR occurred while fetching room '" + descriptor.roomName + "' in location '" + descriptor.locationName + "': " + e, e);
        }
        
        return room;
	}
	
	/**
	 * Same lookup-or-create steps as rooms, matched on location name and subscriber; returns null
	 * for a blank name or on failure.
	 */
	private Location _getLocationObjectForDescriptor(final AssetDescriptor descriptor) {
        Location loc = null;
        
		if (MDSUtils.isEmptyOrNullString(descriptor.locationName)) return null;
        
		
        EOEditingContext ec = _connection.editingContext();
        NSMutableDictionary<String, Object> fetchBindings = new NSMutableDictionary();
        fetchBindings.setObjectForKey(descriptor.locationName, "locationName");
        fetchBindings.setObjectForKey(_connection.subscriberId(), "subscriberId");
        
        // Fetch matching location objects:
        
        try {
            NSArray<Location> locs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Location", "Locations", fetchBindings);
        	if (locs.count() > 0) {
		        loc = locs.objectAtIndex(0);
            } else {
				// Add a new location:
				_logger.warn("While syncing assets, could not find Location object for location '" + descriptor.locationName + "'. Adding...");

				final ObjectWrapper<Location> objWrapper = new ObjectWrapper<Location>();				
				try {
					TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							Location loc;

							loc = new Location();
							ec.insertObject(loc);
							loc.setLocationName(descriptor.locationName);
							loc.setSubscriberId(_connection.subscriberId());
							loc.setSubscriber(_connection.subscriber());
							loc.setDeleted(new Integer(0));
							
							ec.saveChanges();
							objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), loc));
						}
					});
				} catch (Throwable t) {
					_logger.error("Error while attempting to save new location '" + descriptor.locationName + "': " + t, t);
				}
                
				loc = objWrapper.object();
            }
        } catch (Exception e) {
            _logger.error("ERROR occurred while fetching location '" + descriptor.locationName + "': " + e, e);
        }
        
        return loc;
	}
	
	/**
	 * Same lookup-or-create steps, matched on department name and subscriber; a blank department
	 * name yields null.
	 */
	private Department _getDepartmentObjectForDescriptor(final AssetDescriptor descriptor) {
        Department department = null;
        
		if (MDSUtils.isEmptyOrNullString(descriptor.departmentName)) return null;
        
		
        EOEditingContext ec = _connection.editingContext();
        NSMutableDictionary<String, Object> fetchBindings = new NSMutableDictionary();
        fetchBindings.setObjectForKey(descriptor.departmentName, "name");
        fetchBindings.setObjectForKey(_connection.subscriberId(), "subscriberId");
        
        // Fetch matching department objects:
        
        try {
            NSArray<Department> deps = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Department", "Departments", fetchBindings);
        	if (deps.count() > 0) {
		        department = deps.objectAtIndex(0);
            } else {
				// Add a new department:
				_logger.warn("While syncing assets, could not find Location object for department '" + descriptor.departmentName + "'. Adding...");

				final ObjectWrapper<Department> objWrapper = new ObjectWrapper<Department>();				
				try {
					TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							Department dep;

							dep = new Department();
							ec.insertObject(dep);
							dep.setName(descriptor.departmentName);
							dep.setSubscriberId(_connection.subscriberId());
							dep.setSubscriber(_connection.subscriber());
							dep.setDeleted(new Integer(0));
							
							ec.saveChanges();
							objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), dep));
						}
					});
				} catch (Throwable t) {
					_logger.error("Error while attempting to save new department '" + descriptor.departmentName + "': " + t, t);
				}
                
				department = objWrapper.object();
            }
        } catch (Exception e) {
            _logger.error("ERROR occurred while fetching department '" + descriptor.departmentName + "': " + e, e);
        }

		
        return department;
	}

	/**
	 * Static, taking the connection explicitly; binds the full manufacturer name under "name" with
	 * the subscriber id and creates a manufacturer when none is found.
	 */
	private static Manufacturer _getManufacturerObjectForDescriptor(final AssetDescriptor descriptor, final DiscoveryConnection connection) {
        EOEditingContext ec = connection.editingContext();
        Manufacturer mfr = null;
        
        NSMutableDictionary<String, Object> mfrDict = new NSMutableDictionary();
        mfrDict.setObjectForKey(descriptor.model.manufacturerName, "name");
        mfrDict.setObjectForKey(connection.subscriberId(), "subscriberId");
        
        // Fetch matching manufacturer objects:
        
        try {
            NSArray<Manufacturer> mfrs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Manufacturer", "Manufacturers", mfrDict);
        	if (mfrs.count() > 0) {
		        mfr = mfrs.objectAtIndex(0);
            } else {
				// Add a new manufacturer:
				_logger.warn("While syncing assets, could not find Manufacturer object for manufacturer '" + descriptor.model.manufacturerName + "'. Adding...");

				final ObjectWrapper<Manufacturer> objWrapper = new ObjectWrapper<Manufacturer>();				
				try {
					TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							Manufacturer mfr;

							mfr = new Manufacturer();
							ec.insertObject(mfr);
							// A new manufacturer stores the descriptor's full name and short name
							// in separate attributes.
							mfr.setFullName(descriptor.model.manufacturerName);
							mfr.setName(descriptor.model.manufacturerShortName);
							mfr.setSubscriberId(connection.subscriberId());
							mfr.setSubscriber(connection.subscriber());
							mfr.setDeleted(new Integer(0));
							
							ec.saveChanges();
							objWrapper.setObject(MDSUtils.localInstanceOfObject(connection.editingContext(), mfr));
						}
					});
				} catch (Throwable t) {
					_logger.error("Error while attempting to save new manufacturer '" + descriptor.model.manufacturerName + "': " + t, t);
				}
                
				mfr = objWrapper.object();
            }
        } catch (Exception e) {
            _logger.error("ERROR occurred while fetching manufacturer '" + descriptor.model.manufacturerName + "': " + e, e);
        }
        
        return mfr;
	}

	/**
	 * Matches on manufacturer and model name; a model found without an asset type gets one filled
	 * in from the descriptor.
	 */
	private Model _getModelObjectForDescriptorAndManufacturer(final AssetDescriptor descriptor, final Manufacturer mfr) {
        Model model = null;
        EOEditingContext ec = _connection.editingContext();
        NSMutableDictionary<String, Object> bindings = new NSMutableDictionary();
        bindings.setObjectForKey(mfr, "manufacturer");
        bindings.setObjectForKey(descriptor.model.name, "modelName");
        
        try {
            NSArray<Model> models = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Model", "Models", bindings);
        	if (models.count() > 0) {
        		model = models.objectAtIndex(0);
        		
        		if (model.assettype() == null) {
        			// This change to an existing model is made in the shared context, so it is
        			// saved together with the assets.
        			model.setAssettype(_getAssetTypeObjectForDescriptor(descriptor));
        		}
            } else {
				// Add a new model:
				_logger.warn("While syncing assets, could not find Model object for modle named '" + descriptor.model.name + "'. Adding...");

				final ObjectWrapper<Model> objWrapper = new ObjectWrapper<Model>();				
				try {
					TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							Model model;

							model = new Model();
							ec.insertObject(model);
							model.setModelName(descriptor.model.name);
							model.setSubscriberId(_connection.subscriberId());
							model.setSubscriber(_connection.subscriber());
							model.setDeleted(new Integer(0));
							
							// The asset-type lookup runs in the connection's context, possibly
							// creating and saving the type in its own temporary context, and is
							// then brought into this context.
							AssetType assetType = _getAssetTypeObjectForDescriptor(descriptor);
							assetType = MDSUtils.localInstanceOfObject(ec, assetType);
							model.setAssettype(assetType);
							
							Manufacturer localMfr = MDSUtils.localInstanceOfObject(ec, mfr);
							model.setManufacturer(localMfr);
							// Both sides of the manufacturer-model relationship are set in the
							// temporary context before its save.
							localMfr.addToModels(model);
							
							ec.saveChanges();
							objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), model));
						}
					});
				} catch (Throwable t) {
					_logger.error("Error while attempting to save new manufacturer '" + descriptor.model.manufacturerName + "': " + t, t);
				}
                
				model = objWrapper.object();
            }
        } catch (Exception ex) {
            _logger.error("Error occured while fetching object for model '" + descriptor.model.name + "': " + ex, ex);
        }
        
        return model;
	}

	/**
	 * Returns null when the descriptor has no asset type, which leaves a new model's type unset.
	 */
	private AssetType _getAssetTypeObjectForDescriptor(final AssetDescriptor descriptor) {
        EOEditingContext ec = _connection.editingContext();
        
        if (MDSUtils.isEmptyOrNullString(descriptor.model.assetType)) return null;
        
        AssetType assetType = null;
        
        NSMutableDictionary<String, Object> bindings = new NSMutableDictionary();
        bindings.setObjectForKey(descriptor.model.assetType, "assetType");
        bindings.setObjectForKey(_connection.subscriberId(), "subscriberId");
        
        try {
            NSArray<AssetType> assetTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "AssetType", "AssetTypes", bindings);
        	if (assetTypes.count() > 0) {
        		assetType = assetTypes.objectAtIndex(0);
            } else {
				// Add a new asset type:
				_logger.warn("While syncing assets, could not find AssetType object for asset type '" + descriptor.model.assetType + "'. Adding...");

				final ObjectWrapper<AssetType> objWrapper = new ObjectWrapper<AssetType>();				
				try {
					TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							AssetType assetType;

							assetType = new AssetType();
							ec.insertObject(assetType);
							assetType.setAssetType(descriptor.model.assetType);
							assetType.setSubscriberId(_connection.subscriberId());
							assetType.setSubscriber(_connection.subscriber());
							assetType.setDeleted(new Integer(0));
							
							ec.saveChanges();
							objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), assetType));
						}
					});
				} catch (Throwable t) {
					_logger.error("Error while attempting to save new asset type '" + descriptor.model.assetType + "': " + t, t);
				}
                
				assetType = objWrapper.object();
            }
        } catch (Exception e) {
            _logger.error("ERROR occurred while fetching asset type '" + descriptor.model.assetType + "': " + e, e);
        }
        
        return assetType;
	}
	
	// Links the asset to clients matching the usernames provided by the descriptor:
	private void _setClientsFromDescriptor(Asset asset, AssetDescriptor descriptor) {
		// Check that the current discovery engine actually supports client relationships.
		if (!_connection.descriptor().clientRelationshipsSupported) {
			return;
		}
		
		// Apart from IGNORE_CLIENTS and REPLACE_CLIENTS, other action values run the username loop
		// without clearing first.
		Number clientRelationshipsAction = _connection.clientRelationshipsAction();
		if (DiscoveryConnection.IGNORE_CLIENTS.equals(clientRelationshipsAction)) return; // do nothing.
		
		_logger.debug("Client usernames found for asset " + _debugIdForAsset(asset) + ": " + descriptor.clientUsernames);
		
		// With usernames present, REPLACE_CLIENTS clears the current client first, so an asset
		// with no matching username ends up with none.
		if (descriptor.clientUsernames.count() > 0) {
			if (DiscoveryConnection.REPLACE_CLIENTS.equals(clientRelationshipsAction)) {
				asset.setAdditionalClient(null);
			}
			
			// Each username is matched by exact binding within the subscriber; for each username
			// with a match, setAdditionalClient is called with the first matching client, in list
			// order.
			for (String aUsername : descriptor.clientUsernames) {
				NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
				bindings.setObjectForKey(_connection.subscriberId(), "subscriberId");
				bindings.setObjectForKey(aUsername, "userName");

				NSArray<Client> matchingClients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_connection.editingContext(), "Client", "Clients", bindings);
				_logger.debug("Found " + matchingClients.count() + " clients matching username '" + aUsername + "'");
				if (matchingClients.count() > 0) {
					Client aClient = matchingClients.objectAtIndex(0);
					asset.setAdditionalClient(aClient);
				}
			}
		} else if (!_connection.ignoreBlankValuesBoolean()) {
			asset.setAdditionalClient(null);
		}
	}
}
