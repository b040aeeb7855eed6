/*
 * Discovers Mac computers from a PostgreSQL database reached over JDBC, turning rows of the
 * systeminformation table into AssetDescriptor objects, one per computerid. The host calls init,
 * which resets the cursor, and then calls nextAsset repeatedly. The first call runs one ordered
 * query and keeps its scrollable ResultSet in _rs across calls, and each call consumes the rows of
 * one computer. The nested properties classes hold per-subscriber settings, mainly the bridge
 * port, which the per-tech class uses to build an observe button for an asset. A lazily built
 * static map links custom-field labels to property keys, for supportedAttributes and for
 * custom-field filling.
 */
package com.bravelin.whd.discovery.ard;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.AssetDescriptor;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.JdbcDiscoveryEngine;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Implements the Apple Remote Desktop discovery engine.
 * 
 */
public class ARDDiscoveryEngine extends JdbcDiscoveryEngine
{
    // Logging:

    private static Logger _logger = LoggerUtils.getLogger(ARDDiscoveryEngine.class);
    
    
    // Constants:

    public static final String PREF_ARD_BRIDGE_PORT_KEY = "ardBridgePort";
    /**
     * Used both to seed a new subscriber preference and as the fallback when the stored preference
     * has no port.
     */
    public static final Number PREF_ARD_BRIDGE_PORT_DEFAULT = new Integer(23081);
    
    public static final String PREF_INCLUDE_VIRTUAL_MACHINES = "includeVirtualMachines";
    public static final Boolean PREF_INCLUDE_VIRTUAL_MACHINES_DEFAULT = Boolean.FALSE;
    
    /**
     * Serves as the column alias in the count query and as the column name read back from it, so
     * both uses must stay equal.
     */
    private static final String COUNT_KEY = "Count";

    /**
     * Joins objectname and propertyname into one property key in nextAsset; _SYS_INFO_PREFIX is
     * built with it so lookups match those keys.
     */
    private static final String _COMPOUND_KEY_SEPARATOR = "-";
    private static final String _SYS_INFO_PREFIX = "Mac_SystemInfoElement" + _COMPOUND_KEY_SEPARATOR;
    
    /**
     * Shared by all instances and built once on first use by _customFieldPropertiesDict().
     */
    private static NSMutableDictionary _customFieldPropertiesDict = null;
    
    /**
     * Maps each display label to its compound property key (setObjectForKey takes the value first
     * and the key second), so the keys are labels such as "Computer Info #1" and the values are
     * strings like "Mac_SystemInfoElement-ARDComputerInfo1".
     */
    private static NSMutableDictionary _customFieldPropertiesDict ()
    {
    	if (_customFieldPropertiesDict == null) {
            _customFieldPropertiesDict = new NSMutableDictionary();

            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ARDComputerInfo1", "Computer Info #1");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ARDComputerInfo2", "Computer Info #2");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ARDComputerInfo3", "Computer Info #3");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ARDComputerInfo4", "Computer Info #4");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ATADeviceCount", "ATA Device Count");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ActiveProcessorCount", "Active Processor Count");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "AppleTalkIsActive", "Apple Talk Is Active");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "BootROMVersion", "Boot ROM Version");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "BusDataSize", "Bus Data Size");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "BusSpeed", "Bus Speed");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "BusSpeedString", "Bus Speed String");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ComputerName", "Computer Name");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "DataDate", "Data Date");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "En0Address", "En0 Address");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "FTPIsEnabled", "FTP Is Enabled");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "FileSharingIsEnabled", "File Sharing Is Enabled");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "FireWireDeviceCount", "FireWire Device Count");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "HasKeyboardConnected", "Has Keyboard Connected");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "HasLightsOutController", "Has Lights Out Controller");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "HasMouseConnected", "Has Mouse Connected");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "HasVectorProcessingUnit", "Has Vector Processing Unit");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "KernelVersion", "Kernel Version");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "Level2CacheSize", "Level 2 Cache Size");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "MachineClass", "Machine Class");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "MachineIsNetBooted", "Machine Is Net Booted");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "MachineModel", "Machine Model");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "MachineSerialNumber", "Machine Serial Number");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "MainMonitorDepth", "Main Monitor Depth");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "MainMonitorHeight", "Main Monitor Height");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "MainMonitorType", "Main Monitor Type");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "MainMonitorWidth", "Main Monitor Width");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ModemInstalled", "Modem Installed");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "OpticalDriveType", "Optical Drive Type");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PCISlotsUsedCount", "PCI Slots Used Count");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PhysicalMemorySize", "Physical Memory Size");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrimaryIPAddress", "Primary IP Address");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrimaryNetworkCollisions", "Primary Network Collisions");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrimaryNetworkFlags", "Primary Network Flags");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrimaryNetworkHardwareAddress", "Primary Network Hardware Address");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrimaryNetworkInputErrors", "Primary Network Input Errors");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrimaryNetworkInputPackets", "Primary Network Input Packets");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrimaryNetworkOutputErrors", "Primary Network Output Errors");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrimaryNetworkOutputPackets", "Primary Network Output Packets");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrimaryNetworkType", "Primary Network Type");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "PrinterSharingEnabled", "Printer Sharing Enabled");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ProcessorCount", "Processor Count");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ProcessorSpeed", "Processor Speed");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ProcessorSpeedString", "Processor Speed String");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "ProcessorType", "Processor Type");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "RemoteAppleEventsEnabled", "Remote Apple Events Enabled");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "RemoteLoginEnabled", "Remote Login Enabled");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SCSIDeviceCount", "SCSI Device Count");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SecondaryMonitorDepth", "Secondary Monitor Depth");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SecondaryMonitorHeight", "Secondary Monitor Height");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SecondaryMonitorType", "Secondary Monitor Type");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SecondaryMonitorWidth", "Secondary Monitor Width");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SelectedPrinterName", "Selected Printer Name");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SelectedPrinterPostScriptVersion", "Selected Printer PostScript Version");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SelectedPrinterType", "Selected Printer Type");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SleepDisplayWhenInactive", "Sleep Display When Inactive");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SleepWhenInactive", "Sleep When Inactive");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SpinDownHardDrive", "Spin Down Hard Drive");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SystemVersion", "System Version");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "SystemVersionString", "System Version String");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "TotalFreeHardDriveSpace", "Total Free Hard Drive Space");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "TotalHardDriveSpace", "Total Hard Drive Space");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "TotalRAMSlots", "Total RAM Slots");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "TotalSwapFileSize", "Total Swap File Size");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "TrashSize", "Trash Size");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "USBDeviceCount", "USB Device Count");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "UnixHostName", "Unix Host Name");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "UnusedRAMSlots", "Unused RAM Slots");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "UserMemorySize", "User Memory Size");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "WakeOnLanEnabled", "Wake On LAN Enabled");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "WebSharingIsEnabled", "Web Sharing Is Enabled");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "WindowsFileSharingEnabled", "Windows File Sharing Enabled");
            _customFieldPropertiesDict.setObjectForKey(_SYS_INFO_PREFIX + "WirelessCardInstalled", "Wireless Card Installed");
    	}
    	
    	// Later calls skip the null check and return the same dictionary, including any changes a
    	// caller made to it.
    	return _customFieldPropertiesDict;
    }
    
    /**
     * Returns the display labels, not the property keys, because the labels are the dictionary's
     * keys; nextAsset later maps a chosen label back to its property key.
     */
    public NSArray supportedAttributes ()
    {
    	return _customFieldPropertiesDict().allKeys();
    }

    
    // ResultSet to use for iterating over results of operations
    // that are performed across multiple result set rows:

    private ResultSet _rs = null;

    /**
     * Closing the statement also closes its ResultSet, but _rs keeps the closed reference, so a
     * later nextAsset call sees isClosed() and returns null rather than re-querying; close errors
     * are only logged.
     */
    private void _closeResultSet ()
    {
        if (_rs != null) {
            try {
                if (!_rs.isClosed()) _rs.getStatement().close();
            } catch (Exception e) {
                _logger.warn("Error while closing asset query: " + e);
            }
        }
    }

    
    // Overrides:
    
    @Override
    public void init (DiscoveryConnection aDiscoveryConnection)
    {
        // Closing and clearing the cursor here makes the next nextAsset call run the query again
        // from the first computer.
        super.init(aDiscoveryConnection);
        _closeResultSet();
        _rs = null;
    }
    
    
	/**
	 * Per-technician view of the subscriber properties, used to build native tool buttons that
	 * point at the local bridge.
	 */
	public static class ARDTechProperties extends DiscoveryEngine.PerTechProperties
	{
	    public ARDTechProperties (Tech aTech, ARDSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor)
	    {
	        super(aTech, subscriberProps, descriptor);
	    }
	    
	    /**
	     * The cast relies on perTechProperties always passing an ARDSubscriberProperties.
	     */
	    private Number ardBridgePort ()
	    {
	        return ((ARDSubscriberProperties) subscriberProperties()).ardBridgePort();
	    }
	    
	    /**
	     * Appended to the button tooltip text.
	     */
	    private static String _helpDesc = "\n(Requires WHD/Remote Desktop Bridge to be running)";
	    
	    public NSArray nativeToolButtonsForAsset (Asset anAsset)
	    {
	        return nativeToolButtonsForIpAddress(anAsset.networkAddressOrName());
	    }
	    
	    public NSArray nativeToolButtonsForIpAddress (String ipAddress)
	    {
	        NSArray buttons = NSArray.EmptyArray;
	        // A null or empty address yields the shared empty array, so no button is shown.
	        if (!MDSUtils.isEmptyOrNullString(ipAddress)) {
	            buttons = new NSArray(
                   new DiscoveryEngine.NativeToolButton[] { new NativeToolButton( 
                       "/helpdesk/tools/remote_desktop_button.gif",
                       "Observe with Remote Desktop" + _helpDesc,
                       "http://localhost:" + ardBridgePort() + "?action=observe&ipaddress=" + ipAddress)});
	        }
	        
	        return buttons;
	    }
	}

	/**
	 * Wraps the subscriber plugin preference and reads and writes the bridge port in its argument
	 * dictionary.
	 */
	public static class ARDSubscriberProperties extends DiscoveryEngine.PerSubscriberProperties
	{
	    public ARDSubscriberProperties (SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor)
	    {
	        super(aPluginPreference, descriptor);
	        _logger.info("Creating new ARDSubscriberProperties: aPluginPreference.argsDict = " +
	               aPluginPreference.argsDict());
	    }
	    
	    public Number ardBridgePort ()
	    {
	        // Returns the stored port, or PREF_ARD_BRIDGE_PORT_DEFAULT when the argument is
	        // missing; a stored value that is not a Number would fail this cast.
	        Number port = (Number) subscriberPluginPreference().argForKey(PREF_ARD_BRIDGE_PORT_KEY);
	        if (port == null) {
	            port = PREF_ARD_BRIDGE_PORT_DEFAULT;
	        }
	        return port;
	    }
	    
	    public void setArdBridgePort (Number value)
	    {
	        subscriberPluginPreference().setArgForKey(value, PREF_ARD_BRIDGE_PORT_KEY);
	    }
	}

	/**
	 * Factory used by the discovery framework, passing this engine's descriptor to the new
	 * properties object.
	 */
	public PerSubscriberProperties perSubscriberProperties (SubscriberPluginPreference aPluginPreference)
	{
	    return new ARDSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
	}
	
	public DiscoveryEngine.PerTechProperties perTechProperties (Tech aTech, DiscoveryEngine.PerSubscriberProperties perSubscriberProperties)
	{
	    // The incoming per-subscriber properties must come from perSubscriberProperties above; any
	    // other subclass throws ClassCastException here.
	    return new ARDTechProperties(aTech, (ARDSubscriberProperties) perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
	}


    // JdbcDiscoveryEngine overrides:  
    
    @Override
    public void initSubscriberPluginPreference (SubscriberPluginPreference aPluginPreference)
    {
        super.initSubscriberPluginPreference(aPluginPreference);

        // Writes the default bridge port explicitly, so ardBridgePort() finds a stored value for
        // new preferences.
        aPluginPreference.setArgForKey(PREF_ARD_BRIDGE_PORT_DEFAULT, PREF_ARD_BRIDGE_PORT_KEY);
        // New subscribers start with this engine disabled until they switch it on.
        aPluginPreference.setEnabledBoolean(false);
    }
    
    @Override
    public void initPluginPreferenceForTechAndSubscriberProperties (PluginPreference aPluginPreference, Tech aTech, DiscoveryEngine.PerSubscriberProperties subscriberProperties)
    {
    	// Adds nothing beyond the superclass behavior.
    	super.initPluginPreferenceForTechAndSubscriberProperties(aPluginPreference, aTech,subscriberProperties);
    }

	/**
	 * Presets the database name and user name to "ard"; host, port and password are left for the
	 * user to fill in.
	 */
	public void initDiscoveryConnection (DiscoveryConnection aDiscoveryConnection)
    {
		aDiscoveryConnection.setDatabaseName("ard");
		aDiscoveryConnection.setUserName("ard");
    }
    
    /**
     * Default database port offered for new connections; jdbcUrl uses whatever port the connection
     * holds.
     */
    public Number defaultPort ()
    {
		return new Integer(5433);
    }
    
    /**
     * JDBC driver class name:
     */
    public String jdbcDriverClassName ()
    {
    	return "org.postgresql.Driver";
    }

    /**
     * Property list keys for JDBC connection:
     */
    public Properties jdbcProperties () throws MDSDiscoveryException
    {
		// Checks run in this order and the first missing value throws, so a connection lacking
		// both user name and password reports only the user name.
		if (MDSUtils.isEmptyOrNullString(discoveryConnection().databaseName())) {
		    throw new MDSDiscoveryException("Database name is required.");
		}
		if (MDSUtils.isEmptyOrNullString(discoveryConnection().userName())) {
		    throw new MDSDiscoveryException("Username is required.");
		}
		if (MDSUtils.isEmptyOrNullString(discoveryConnection().password())) {
		    throw new MDSDiscoveryException("Password is required.");
		}

		// Only credentials go into the properties; the database name travels in the URL built by
		// jdbcUrl.
		Properties props = new Properties();
		props.put("user", discoveryConnection().userName());
		props.put("password", discoveryConnection().password());
        
        return props;
    }

    /**
     * Protocol-specific JDBC URL for connection:
     */
    public String jdbcUrl ()
    {
    	return
    		"jdbc:postgresql://" + 
    		discoveryConnection().host() + ":" + discoveryConnection().port() + "/" + 
    		discoveryConnection().databaseName();
    }
    
    /**
     * Counts distinct computerid values, which is the number of assets nextAsset yields in a full
     * pass, since it groups rows by computerid.
     */
    public int getAssetCount ()
    {
		int count = 0;
		Statement stmt = null;
        try {
	    	String query = "select count(distinct computerid) as \"" + COUNT_KEY + "\" from systeminformation";
			stmt = jdbcConnection().createStatement();
	        ResultSet rs = stmt.executeQuery(query);
	        if (rs == null) {
	            _logger.error("Error: ResultSet is null");
	        } else {
	        	// A count query returns exactly one row, so the result of next() is not checked.
	        	rs.next();
	            count = rs.getInt(COUNT_KEY);
	        }
        } catch (Exception e) {
			// Any SQL failure becomes an unchecked exception, after the finally block has closed
			// the statement.
			throw new RuntimeException("Error while querying assets: " + e, e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    _logger.warn("Error while closing count query: " + e);
                }
            }
        }
        
        return count;
    }

	/**
	 * Get the next asset from the data source, or null if no more assets are
	 * available. Properties that do not map to Helpdesk fields are stored in
	 * the AssetDescriptor's customFieldValuesKeyedByDefId.
	 */
    public AssetDescriptor nextAsset ()
    throws MDSDiscoveryException
    {
		AssetDescriptor asset = null;
		boolean isFirstAsset = false;
    	// The query runs only when no cursor exists, that is, on the first call after init; later
    	// calls continue from the saved position.
    	if (_rs == null) {
	        try {
    			// Ordering by computerid keeps each computer's rows together, which the grouping
    			// loop below depends on; itemseq ordering keeps multi-valued properties in item
    			// order.
    			String query = 
    				"select computerid, objectname, propertyname, value from systeminformation order by computerid asc, objectname asc, propertyname asc, itemseq asc";
				// A scrollable result set is needed so the loop can call previous() when it reads
				// the first row of the next computer.
				Statement stmt = jdbcConnection().createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
	            _rs = stmt.executeQuery(query);
	            _logger.debug("Executing query to get assets: " + query);
	            if (_rs == null) {
	                _logger.error("Error: ResultSet is null");
	            }
	            // Marks that no row has been read yet in this pass, so an immediate end of data
	            // can be reported as an empty database.
	            isFirstAsset = true;
	        } catch (Exception e) {
				throw new RuntimeException("Error while querying assets: " + e, e);
	        }
    	}

        try {
	        String curComputerId = null;
	        NSMutableDictionary assetProps = new NSMutableDictionary();
            boolean foundNextComputer = false;
            // Each pass reads one row; the loop ends when a row with a new computerid is found or
            // the data runs out. For rows A, A, B the first call returns A and steps back onto B,
            // the second returns B and closes the cursor, and the third returns null.
            while (!foundNextComputer) {
	        	if (!_rs.isClosed() && _rs.next()) {
	        		isFirstAsset = false;
	        		String computerId = _rs.getString("computerid");
	        		// A row without a computerid cannot be grouped, so it stops discovery with a
	        		// checked exception, which the catch below turns into a closed cursor.
	        		if (computerId == null) {
	        			 throw new MDSDiscoveryException(
	        			 	"Found systeminformation record with no value for primary key 'computerid'");
	        		}
	        		// The first row read in this call fixes which computer is being collected.
	        		if (curComputerId == null) {
	        			curComputerId = computerId;
	        		}
	        		else if (!computerId.equals(curComputerId)) {
	        			// Step back so the next call starts with this computer's first row
	        			_rs.previous();
	        			foundNextComputer = true;
	        			continue;
	        		}

		        	// An objectname of "Mac_SystemInfoElement" with propertyname "MachineModel"
		        	// gives "Mac_SystemInfoElement-MachineModel", which is the key the lookups
		        	// below build from _SYS_INFO_PREFIX.
		        	String propKey = _rs.getString("objectname") + _COMPOUND_KEY_SEPARATOR + _rs.getString("propertyname");
		        	// Repeated rows for the same key add to one list, so a property with several
		        	// items keeps all of them in itemseq order.
		        	NSMutableArray valuesForProp = (NSMutableArray) assetProps.objectForKey(propKey);
		        	if (valuesForProp == null) {
		        		valuesForProp = new NSMutableArray();
		        		assetProps.setObjectForKey(valuesForProp, propKey);
		        	}
		        	String value = _rs.getString("value");
		        	// A null column value still creates the key with an empty list but adds
		        	// nothing to it.
		        	if (value != null) {
		        		valuesForProp.addObject(value);
		        	}
	        	}
	        	else {
	        		// End of data can only count as an empty database when no row has been read
	        		// since the query was created; at the end of a later call it just means no
	        		// more computers.
	        		if (isFirstAsset) {
	        			throw new MDSDiscoveryException("Database is empty. Have you run a System Overview report in Remote Desktop?");
	        		}
	        		// Closes the cursor but keeps the collected rows, so the last computer is
	        		// still returned by this call.
	        		_closeResultSet();
	        		break;
	        	}
	        }

	        // curComputerId stays null when no row was read, so the method returns null to signal
	        // that no assets remain.
	        if (curComputerId != null) {
			    asset = new AssetDescriptor();
			    
		        // The computerid is used both as the sync identity and as the MAC address.
		        asset.syncId = curComputerId;
		        
	            asset.macAddress = curComputerId;
	            asset.serialNumber = stringValueForProperty(_SYS_INFO_PREFIX + "MachineSerialNumber", assetProps);
	            // The serial number is preferred as the asset number; when it is missing or empty,
	            // the computerid is used instead.
	            asset.assetNumber =	MDSUtils.isEmptyOrNullString(asset.serialNumber) ? asset.macAddress : asset.serialNumber;
	            
	            asset.ipAddress = stringValueForProperty(_SYS_INFO_PREFIX + "PrimaryIPAddress", assetProps);
	            asset.networkName = stringValueForProperty(_SYS_INFO_PREFIX + "UnixHostName", assetProps);
			    
			    asset.model.assetType = "Hardware";
			    asset.model.manufacturerName = "Apple, Inc.";
			    asset.model.manufacturerShortName = "Apple";
			    // Converts the raw model identifier through MacModelInfo; when the property is
			    // absent, null is passed.
			    asset.model.name = MacModelInfo.nameForModelId(stringValueForProperty(_SYS_INFO_PREFIX + "MachineModel", assetProps));
			    
			    // Every selected-printer value becomes a linked peripheral, and every system
			    // version string below becomes installed software.
			    asset.linkedPeripherals.addObjectsFromArray(valuesForProperty(_SYS_INFO_PREFIX + "SelectedPrinterName", assetProps));
			    
			    asset.installedSoftware.addObjectsFromArray(valuesForProperty(_SYS_INFO_PREFIX + "SystemVersionString", assetProps));
			    
			    // Maps custom field ids to the labels the user chose; each label is turned back
			    // into a property key through the static map.
			    NSDictionary<String, String> filteredCustomFieldAttributes = discoveryConnection().filteredCustomFieldAttributes();
			    NSArray<String> mappedCustomFieldIds = filteredCustomFieldAttributes.allKeys();
			    for (String id : mappedCustomFieldIds) {
			    	String propLabel = filteredCustomFieldAttributes.objectForKey(id);
			    	String propName = (String) _customFieldPropertiesDict().valueForKey(propLabel);
			    	// Multiple values are joined, so printers "P1" and "P2" give "P1, P2"; a label
			    	// with no rows for this computer gives an empty string, which is still stored.
			    	String value = valuesForProperty(propName, assetProps).componentsJoinedByString(", ");
					_logger.debug(
					    "ARDDiscoveryEngine.nextAsset(): custom field id: " + id + " propName: " + propName + " value: '" + value + "'");
			        if (value != null) {
			            asset.customFieldValuesKeyedByDefId.setObjectForKey(
			            	(value instanceof String) ? value : value.toString(), id);
			        }
			    }
	        }
        } catch (MDSDiscoveryException de) {
			_closeResultSet();
			throw de;
        } catch (Exception e) {
			_closeResultSet();
			// Unexpected failures, including SQL errors, become unchecked exceptions after the
			// cursor is closed.
			throw new RuntimeException("Error while getting next asset: " + e, e);
        }
        
		return asset;
    }
    
    /**
     * Returns the first collected value for the key, or null when the key is absent or its list is
     * empty because every row value was null.
     */
    private static String stringValueForProperty (String propName, NSMutableDictionary assetProps)
    {
    	String value = null;
    	NSArray values = (NSArray) assetProps.objectForKey(propName);
    	if (values != null) {
    		if (values.count() > 0) {
    			value = (String) values.objectAtIndex(0);
    		}
    	}
        
        return value;
    }

    /**
     * Falls back to the shared empty array, so callers can join or add the result without null
     * checks.
     */
    private static NSArray valuesForProperty (String propName, NSMutableDictionary assetProps)
    {
    	NSArray values = (NSArray) assetProps.objectForKey(propName);
    	if (values == null) {
    		values = NSArray.EmptyArray;
    	}

	    return values;
    }
}
