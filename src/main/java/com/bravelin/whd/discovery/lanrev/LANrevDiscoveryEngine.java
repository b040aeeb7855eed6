/*
 * Turns rows from a MySQL inventory database into asset descriptors for the discovery framework,
 * and supplies per-subscriber and per-technician settings plus toolbar buttons. The first
 * nextAsset call loads three lookup tables into _enumDictionaries and opens one cursor, _rs, over
 * a join of agent, hardware and software rows. Each later call reads one row into a dictionary
 * keyed by the column aliases, maps the lookup codes to text, reformats the date and memory
 * fields, and builds an AssetDescriptor. It also runs two extra queries per asset, one for
 * printers and one for installed software. init must run first, since it clears _rs so that the
 * next nextAsset call starts a fresh query.
 */
package com.bravelin.whd.discovery.lanrev;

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
import com.webobjects.foundation.NSTimestamp;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Callers use it by calling init, then calling nextAsset again and again until it returns null;
 * getAssetCount gives the total number of rows that walk will yield.
 */
public class LANrevDiscoveryEngine extends JdbcDiscoveryEngine {

    private static Logger _logger = LoggerUtils.getLogger(LANrevDiscoveryEngine.class);
    
    /**
     * Preference key and fallback value for the HTTP port of the admin console that the tool
     * buttons open on localhost; lanRevAdminPort reads it.
     */
    public static final String PREF_LANREV_PORT_KEY = "lanrevAdminPort"; 
    public static final Number PREF_LANREV_PORT_DEFAULT = new Integer(23080); 
    
    public static final String PREF_INCLUDE_VIRTUAL_MACHINES = "includeVirtualMachines";
    public static final Boolean PREF_INCLUDE_VIRTUAL_MACHINES_DEFAULT = Boolean.FALSE;

    /**
     * Each of these strings is both a quoted column alias in the SQL and the key under which that
     * column's value is stored in the per-asset values dictionary, so renaming one changes both at
     * once.
     */
    private static final String AGENT_ID_KEY = "Agent ID";
    private static final String MAC_ADDRESS_KEY = "MAC Address";
    private static final String IP_ADDRESS_KEY = "IP Address";
    private static final String MODEL_NAME_KEY = "Model Name";
    private static final String AGENT_NAME_KEY = "Computer Name";
    private static final String SYNC_ID_KEY = "Agent Serial";
    private static final String SERIAL_NUMBER_KEY = "Serial Number";
    private static final String COUNT_KEY = "COUNT";
    private static final String APPLE_PRODUCT_NAME_KEY = "Apple Product Name";
    private static final String COMPUTER_MANUFACTURER_KEY = "Computer Manufacturer";
    private static final String COMPUTER_MODEL_KEY = "Computer Model";
    private static final String USERNAME_KEY = "Last Logged In User Name";
    private static final String ASSET_TYPE_KEY = "Asset Type";
    private static final String CPU_NAME_KEY = "CPU Name";
    private static final String CPU_VENDOR_KEY = "CPU Vendor";
    private static final String MEMORY_SIZE_KEY = "Memory Size";
    private static final String MEMORY_SLOT_COUNT_KEY = "Memory Slot Count";
    private static final String MEMORY_SLOTS_USED_KEY = "Memory Slots Used";
    private static final String PROCESSOR_COUNT_KEY = "Processor Count";
    private static final String SMC_VERSION_KEY = "SMC Version";
    private static final String APPLE_WARRANTY_STATUS_KEY = "Apple Warranty Status";
    
    private static final String PLATFORM_KEY = "OS Platform";
    private static final String OS_SERIAL_NUMBER_KEY = "OS Serial Number";
    private static final String OS_SERVICE_PACK_KEY = "OS Service Pack";
    private static final String VIRTUAL_MACHINE_TYPE_KEY = "Virtual Machine Software";
    private static final String OS_INSTALLATION_DATE_KEY = "OS Installation Date";
    private static final String OS_VERSION_KEY = "OS Version";
    private static final String OS_BUILD_NUMBER_KEY = "OS Build Number";
    
    /**
     * Not a query column: nextAsset fills it from whichever manufacturer source it picked, and
     * removes it when there is none.
     */
    private static final String DERIVED_MANUFACTURER_KEY = "Manufacturer";

    /**
     * Shared by getAssetCount and nextAsset so that the count and the cursor cover the same rows.
     * Unless the connection includes virtual machines, rows whose VirtualMachine column is 0 or
     * NULL are kept and all others dropped. Rows come in ascending agent-serial order.
     */
    private String _queryFromClause() {
        return " from agent_info a, hardware_info h, software_info s "
            + "where h.agent_info_record_id = a.id and s.agent_info_record_id = a.id"
            + (discoveryConnection().includeVirtualMachinesBoolean() ? "" : " and (s.VirtualMachine = 0 or s.VirtualMachine is null)")
            + " order by a.AgentSerial asc";
    }
    
    private static final String _querySelectClause = 
        "select "
        + " a.AgentSerial \"" + SYNC_ID_KEY
        + "\", a.id \"" + AGENT_ID_KEY
        + "\", a.AgentName \"" + AGENT_NAME_KEY
        + "\", CONCAT(((a.AgentIPv4>>24)&255), '.', ((a.AgentIPv4>>16)&255), '.', ((a.AgentIPv4>>8)&255), '.', (a.AgentIPv4&255)) \"" + IP_ADDRESS_KEY
        + "\", h.primaryMACAddress \"" + MAC_ADDRESS_KEY
        + "\", h.MachineSerialno \"" + SERIAL_NUMBER_KEY
        + "\", h.AppleProductName \"" + APPLE_PRODUCT_NAME_KEY
        + "\", h.ComputerManufacturer \"" + COMPUTER_MANUFACTURER_KEY
        + "\", h.ComputerModel \"" + COMPUTER_MODEL_KEY
        + "\", h.CPUName \"" + CPU_NAME_KEY
        + "\", h.CPUVendor \"" + CPU_VENDOR_KEY
        + "\", h.PhysicalMemorySize \"" + MEMORY_SIZE_KEY
        + "\", h.MemorySlotCount \"" + MEMORY_SLOT_COUNT_KEY
        + "\", h.MemorySlotsUsed \"" + MEMORY_SLOTS_USED_KEY
        + "\", h.CPUCount \"" + PROCESSOR_COUNT_KEY
        + "\", h.SMCVersion \"" + SMC_VERSION_KEY
        + "\", h.AppleWarrantyStatus \"" + APPLE_WARRANTY_STATUS_KEY
        + "\", s.LastLoggedInShortUserName \"" + USERNAME_KEY
        + "\", s.OSSerialnumber \"" + OS_SERIAL_NUMBER_KEY
        + "\", s.OSServicePack \"" + OS_SERVICE_PACK_KEY
        + "\", s.OSInstallationDate \"" + OS_INSTALLATION_DATE_KEY
        + "\", s.OSVersion \"" + OS_VERSION_KEY
        + "\", s.OSBuildNumber \"" + OS_BUILD_NUMBER_KEY
        + "\", s.VirtualMachine \"" + VIRTUAL_MACHINE_TYPE_KEY
        + "\", s.OSPlatform \"" + PLATFORM_KEY
        + "\", h.MachineModel \"" + MODEL_NAME_KEY + "\"";

    /**
     * Column aliases read with getString for every row in nextAsset. The installation date is left
     * out because it is read separately with getDate. The derived keys (asset type and
     * manufacturer) are left out because they are set after the read.
     */
    private static NSArray<String> _queryAttributes = new NSArray<String>(
        new String[] {AGENT_ID_KEY, SYNC_ID_KEY, MAC_ADDRESS_KEY, MODEL_NAME_KEY, SERIAL_NUMBER_KEY, APPLE_PRODUCT_NAME_KEY,
        	COMPUTER_MANUFACTURER_KEY, USERNAME_KEY, AGENT_NAME_KEY, CPU_NAME_KEY, PLATFORM_KEY, CPU_VENDOR_KEY, MEMORY_SIZE_KEY,
        	MEMORY_SLOT_COUNT_KEY, MEMORY_SLOTS_USED_KEY, PROCESSOR_COUNT_KEY, SMC_VERSION_KEY, APPLE_WARRANTY_STATUS_KEY, IP_ADDRESS_KEY,
        	OS_SERIAL_NUMBER_KEY, OS_SERVICE_PACK_KEY, VIRTUAL_MACHINE_TYPE_KEY, OS_BUILD_NUMBER_KEY, OS_VERSION_KEY   }
    );

    /**
     * Open cursor over the asset query. It is null until the first nextAsset call and is reset by
     * init, which makes the next call re-run the lookups and the query.
     */
    private ResultSet _rs = null;
    private SubscriberPluginPreference _pluginPref = null;
    /**
     * Maps an attribute key (platform, model name, VM type) to a dictionary that turns a stored
     * code string into its display text; it is filled on the first nextAsset call.
     */
    private NSMutableDictionary _enumDictionaries = new NSMutableDictionary();

    /**
     * Keys of the values dictionary that this engine reports. Asset Type is set to a constant, and
     * the installation date comes from a separate date read; all the other keys are query columns.
     */
    public NSArray supportedAttributes() {
        return new NSArray(new String[] {USERNAME_KEY, ASSET_TYPE_KEY, AGENT_NAME_KEY, CPU_NAME_KEY, PLATFORM_KEY, CPU_VENDOR_KEY, 
        		MEMORY_SIZE_KEY, MEMORY_SLOT_COUNT_KEY, MEMORY_SLOTS_USED_KEY, PROCESSOR_COUNT_KEY, SMC_VERSION_KEY, APPLE_WARRANTY_STATUS_KEY,
        		OS_SERIAL_NUMBER_KEY, OS_SERVICE_PACK_KEY, OS_INSTALLATION_DATE_KEY, OS_BUILD_NUMBER_KEY, OS_VERSION_KEY, VIRTUAL_MACHINE_TYPE_KEY    });
    }

    /**
     * The superclass init runs first so that the connection is set before the subscriber
     * preference is read. Clearing _rs makes the next nextAsset start over instead of resuming an
     * old cursor.
     */
    public void init(DiscoveryConnection aDiscoveryConnection) {
        super.init(aDiscoveryConnection);
        _rs = null;
        _pluginPref = super.subscriberPluginPreference();
    }

    /**
     * Per-technician settings that add toolbar buttons linking an asset to the admin console on
     * localhost, using the port from the subscriber properties.
     */
    public static class LanrevTechProperties extends PerTechProperties {
    	public LanrevTechProperties(Tech aTech, LanrevSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
    		super(aTech, subscriberProps, descriptor);
    	}
        /**
         * The cast requires that the subscriber properties given to the constructor are a
         * LanrevSubscriberProperties; perTechProperties below passes one.
         */
        private Number lanRevAdminPort() { return ((LanrevSubscriberProperties)subscriberProperties()).lanRevAdminPort(); }
        private static String _helpDesc = "\n(Requires LANrev Admin build 1128 or later to be running, with HTTPServer enabled)";
        /**
         * When the asset was found through a connection of this same plugin, the buttons address
         * the agent by its discovery key (the agent serial stored as syncId). Otherwise they fall
         * back to address-based buttons, which may be empty.
         */
        public NSArray nativeToolButtonsForAsset(Asset anAsset) {
            if (anAsset.discoveryConnection() != null && descriptor().pluginId.equals(anAsset.discoveryConnection().pluginId())) {
        		return new NSArray(new NativeToolButton[] {
        				new NativeToolButton("/helpdesk/tools/lanrev_button.gif", 
        						"Open in LANrev Admin" + _helpDesc, 
        						"http://localhost:" + lanRevAdminPort() + "?action=showagent&agentserial=" + anAsset.discoveryKey()),
        				new NativeToolButton("/helpdesk/tools/lanrev_observe_button.gif", 
        						"Remote Control through LANrev Admin" + _helpDesc, 
        						"http://localhost:" + lanRevAdminPort() + "?action=remotecontrolagent&agentserial=" + anAsset.discoveryKey())
        		});
            }
            return nativeToolButtonsForIpAddress(anAsset.networkAddressOrName());
        }
        public NSArray nativeToolButtonsForIpAddress(String ipAddress) {
            // An empty or null address yields no buttons rather than URLs with a blank agentip
            // parameter.
            NSArray theButtons = NSArray.EmptyArray;
            if (!MDSUtils.isEmptyOrNullString(ipAddress)) {
            	theButtons = new NSArray(new NativeToolButton[] {
                		new NativeToolButton("/helpdesk/tools/lanrev_button.gif", 
                				"Open in LANrev Admin" + _helpDesc, 
                				"http://localhost:" + lanRevAdminPort() + "?action=showagent&agentip=" + ipAddress),
                		new NativeToolButton("/helpdesk/tools/lanrev_observe_button.gif", 
                				"Remote Control through LANrev Admin" + _helpDesc, 
                				"http://localhost:" + lanRevAdminPort() + "?action=remotecontrolagent&agentip=" + ipAddress),
                });
            }
            return theButtons;
        }
    }
    
    /**
     * Per-subscriber settings backed by the subscriber plugin preference's argument dictionary.
     */
    public static class LanrevSubscriberProperties extends PerSubscriberProperties {
    	public LanrevSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
    		super(aPluginPreference, descriptor);
    		_logger.info("Creating new LanrevSubscriberProperties: aPluginPreference.argsDict = " + aPluginPreference.argsDict());
    	}
        /**
         * Returns the stored port, or 23080 when the preference has no value under the key.
         */
        public Number lanRevAdminPort() {
        	Number port = (Number) subscriberPluginPreference().argForKey(PREF_LANREV_PORT_KEY);
        	if (port == null) {
        		port = PREF_LANREV_PORT_DEFAULT;
        	}
        	return port;
        }
        public void setLanRevAdminPort(Number value) {
            subscriberPluginPreference().setArgForKey(value, PREF_LANREV_PORT_KEY);
        }
    }

    /**
     * Builds the settings object that lanRevAdminPort and perTechProperties depend on;
     * descriptor() is cast to the registry descriptor type that both constructors take.
     */
    public PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference) {
    	return new LanrevSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor)descriptor());
    }
    /**
     * The cast means the properties passed in must come from perSubscriberProperties above; any
     * other subclass throws ClassCastException.
     */
    public PerTechProperties perTechProperties(Tech aTech, PerSubscriberProperties perSubscriberProperties) {
    	return new LanrevTechProperties(aTech, (LanrevSubscriberProperties)perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor)descriptor());
    }

    /**
     * A new subscriber preference starts with the default admin port stored explicitly and with
     * the plugin disabled until someone turns it on.
     */
    public void initSubscriberPluginPreference(SubscriberPluginPreference aPluginPreference) {
    	super.initSubscriberPluginPreference(aPluginPreference);
    	aPluginPreference.setArgForKey(PREF_LANREV_PORT_DEFAULT, PREF_LANREV_PORT_KEY);
    	aPluginPreference.setEnabledBoolean(false);
    }

    public void initPluginPreferenceForTechAndSubscriberProperties(PluginPreference aPluginPreference, Tech aTech, PerSubscriberProperties subscriberProperties) {
    	super.initPluginPreferenceForTechAndSubscriberProperties(aPluginPreference, aTech, subscriberProperties);
    }

    /**
     * Standard MySQL server port, used when the connection gives none.
     */
    public Number defaultPort() {
        return new Integer(3306);
    }

    public String jdbcDriverClassName() {
        return "com.mysql.jdbc.Driver";
    }

    /**
     * Pre-fills the database and user names. No password is set, and jdbcProperties rejects an
     * empty password, so one must be entered before connecting.
     */
    public void initDiscoveryConnection(DiscoveryConnection aDiscoveryConnection) {
        aDiscoveryConnection.setDatabaseName("lanrev");
        aDiscoveryConnection.setUserName("lanrev");
    }

    /**
     * Checks the database name, user name and password in that order and throws on the first that
     * is null or empty. Only the user and password go into the driver properties; the database
     * name goes into the URL.
     */
    public Properties jdbcProperties() throws MDSDiscoveryException {
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().databaseName()))
            throw new MDSDiscoveryException("Database name is required.");
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().userName()))
            throw new MDSDiscoveryException("Username is required.");
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().password()))
            throw new MDSDiscoveryException("Password is required.");
        Properties jdbcProps = new Properties();
        jdbcProps.put("user", discoveryConnection().userName());
        jdbcProps.put("password", discoveryConnection().password());
        return jdbcProps;
    }

    /**
     * zeroDateTimeBehavior=convertToNull makes the driver return null for all-zero dates instead
     * of throwing, so the installation-date step in nextAsset just skips them. The encoding
     * settings make the driver exchange text as UTF-8.
     */
    public String jdbcUrl() {
        return "jdbc:mysql://" + discoveryConnection().host() + ":" + discoveryConnection().port() + "/" + discoveryConnection().databaseName()
        		+ "?zeroDateTimeBehavior=convertToNull"
        		+ "&useUnicode=true&characterEncoding=UTF-8";
    }

    /**
     * Reads every enum_key/enum_value pair of the table into enumDict as strings; a repeated key
     * keeps the value of the last row read. Any failure, including a missing table, is rethrown as
     * a RuntimeException that names the table.
     */
    private void _loadEnumsFromTableIntoDictionary(String tableName, NSMutableDictionary enumDict) {
        try {
            String enumQuery = "select enum_key, enum_value from " + tableName;

            _logger.debug("Loading enums for table '" + tableName + "'...");
            Statement stmt = jdbcConnection().createStatement();
            ResultSet enumRS = null;
            try {
                enumRS = stmt.executeQuery(enumQuery);
                if (enumRS == null) {
                    throw new RuntimeException("Error: Null result set while retrieving enum values in table '" + tableName + "'.");
                }
                while (enumRS.next()) {
                	String enum_key = enumRS.getString("enum_key");
                	String enum_value = enumRS.getString("enum_value");
                	_logger.debug("enum_key: " + enum_key + " enum_value: " + enum_value);
                	enumDict.setObjectForKey(enum_value, enum_key);
                }
            } finally {
                if (enumRS != null) { enumRS.close(); }
            }
        } catch (Exception e) {
            throw new RuntimeException("Error while querying enum table '" + tableName + "': " + e, e);
        }
    }
    
    /**
     * Counts the rows nextAsset will return, using the same join and filter. The ORDER BY does not
     * change the single count row.
     */
    public int getAssetCount() {
        int assetCount = 0;
        
        try {
            String query = "select count(*) \"" + COUNT_KEY + "\" " + _queryFromClause();
            Statement stmt = this.jdbcConnection().createStatement();
            ResultSet countRS = stmt.executeQuery(query);
            if (countRS == null) {
                _logger.error("Error: ResultSet is null");
            } else {
                // A count query always returns exactly one row, so the result of next() is not
                // checked.
                countRS.next();  // Move to first row from this result set.
            	assetCount = countRS.getInt(COUNT_KEY);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error while querying assets: " + e, e);
        }
        
        return assetCount;
    }

    /**
     * Keeps null values out of the dictionary: a null removes the key, so a later lookup of that
     * key returns null instead of failing on insert.
     */
    private static void setValueForKey(Object value, Object key, NSMutableDictionary dict) {
        if (value == null) {
            dict.removeObjectForKey(key);
        } else {
            dict.setObjectForKey(value, key);
        }
    }


    /**
     * Returns the next asset, or null once the cursor is used up. Any SQL or mapping error is
     * wrapped in a RuntimeException, which ends the walk.
     */
    public AssetDescriptor nextAsset() {
        AssetDescriptor asset = null;

        // First call after init: the three lookup dictionaries are created fresh, so codes from an
        // earlier run do not remain, and then loaded before the main query runs.
        if (_rs == null) {
            try {
                // Load enum dictionaries only once:
                _enumDictionaries.setObjectForKey(new NSMutableDictionary(), PLATFORM_KEY);
                _enumDictionaries.setObjectForKey(new NSMutableDictionary(), MODEL_NAME_KEY);
                _enumDictionaries.setObjectForKey(new NSMutableDictionary(), VIRTUAL_MACHINE_TYPE_KEY);
                _loadEnumsFromTableIntoDictionary("enum_OSPlatform", (NSMutableDictionary)_enumDictionaries.objectForKey(PLATFORM_KEY));
                _loadEnumsFromTableIntoDictionary("enum_MachineModel", (NSMutableDictionary)_enumDictionaries.objectForKey(MODEL_NAME_KEY));
                _loadEnumsFromTableIntoDictionary("enum_VirtualMachine", (NSMutableDictionary)_enumDictionaries.objectForKey(VIRTUAL_MACHINE_TYPE_KEY));
                
                // The cursor stays open across calls while the printer and software queries below
                // run on the same connection for each row.
                String query = _querySelectClause + _queryFromClause();
                Statement stmt = this.jdbcConnection().createStatement();
                _rs = stmt.executeQuery(query);
                _logger.debug("Executing query to get assets: " + query);
                if (_rs == null) {
                    _logger.error("Error: ResultSet is null");
                }
            } catch (Exception e) {
                throw new RuntimeException("Error while querying assets: " + e, e);
            }
        }
        
        try {
        	if (_rs.next()) {
                NSMutableDictionary values = new NSMutableDictionary();

                // Populate the values dictionary so it contains all attribute values for the asset:
        		for (String attribute : _queryAttributes) {
                    setValueForKey(_rs.getString(attribute), attribute, values);
                }
        		_logger.debug("Found asset: " + values.objectForKey(SYNC_ID_KEY));
        		
        		// Swaps lookup codes for their text. A null or empty code is looked up as "0", and
        		// a code missing from its table is kept as it is. For example, platform "7" with
        		// no row "7" in enum_OSPlatform stays "7".
        		for (String key : new String[] {PLATFORM_KEY, MODEL_NAME_KEY, VIRTUAL_MACHINE_TYPE_KEY}) {
        			String enumKey = (String)values.objectForKey(key);
        			if (MDSUtils.isEmptyOrNullString(enumKey)) {
        				enumKey = "0";
        			}
                    NSMutableDictionary enumDict = (NSMutableDictionary)_enumDictionaries.objectForKey(key);
                    String value = (String)enumDict.objectForKey(enumKey);
                    if (value == null) {
                        value = enumKey;
                    }
                    setValueForKey(value, key, values);
        		}
        			
                // When a date is present it is formatted with the default business zone's
                // formatter. If any part of that chain is null, the NullPointerException is caught
                // and java.sql.Date's own yyyy-mm-dd text is stored instead.
                Date installationDate = _rs.getDate(OS_INSTALLATION_DATE_KEY);
                if (installationDate != null) {
                    try {
                        setValueForKey(discoveryConnection().preference().defaultBusinessZone().dateTimeFormatter(true).format(new NSTimestamp(installationDate)), OS_INSTALLATION_DATE_KEY, values);
                    } catch (NullPointerException e) {
                        _logger.warn("Null pointer exception while attempting to format OS installation date: " + e, e);
                        setValueForKey(installationDate.toString(), OS_INSTALLATION_DATE_KEY, values);
                    }
                }
        		
                // The byte count is replaced by the string MDSUtils.sizeStringForByteCount returns
                // for it. A missing value, a non-numeric value or one above the int range throws
                // NumberFormatException; that is logged and the raw text stays.
                String memorySizeStr = (String)values.objectForKey(MEMORY_SIZE_KEY);
                try {
                	_logger.debug("Memory Size before conversion: " + memorySizeStr);
                	int memorySize = Integer.parseInt(memorySizeStr);
                	setValueForKey(MDSUtils.sizeStringForByteCount(memorySize), MEMORY_SIZE_KEY, values);
                	_logger.debug("Memory Size after conversion: " + values.objectForKey(MEMORY_SIZE_KEY));
                } catch (NumberFormatException e) {
                    _logger.error("ERROR: Invalid database value for memory size: '" + memorySizeStr + "'", e);
                }
        		
                // Make Asset:
                setValueForKey("Hardware", ASSET_TYPE_KEY, values);
                asset = new AssetDescriptor();
                asset.syncId = (String)values.objectForKey(SYNC_ID_KEY);
                asset.serialNumber = (String)values.objectForKey(SERIAL_NUMBER_KEY);
                asset.macAddress = (String)values.objectForKey(MAC_ADDRESS_KEY);
                // Asset number falls back in order: serial number, then MAC address, then agent
                // serial. For example, an empty serial with MAC "00:11:22:33:44:55" gives the MAC.
                asset.assetNumber = !MDSUtils.isEmptyOrNullString(asset.serialNumber) ? asset.serialNumber : !MDSUtils.isEmptyOrNullString(asset.macAddress) ? asset.macAddress : asset.syncId;
                asset.ipAddress = (String)values.objectForKey(IP_ADDRESS_KEY);
                asset.networkName = (String)values.objectForKey(AGENT_NAME_KEY);
                asset.model.name = null;
                String modelName = (String)values.objectForKey(MODEL_NAME_KEY);
                if (!MDSUtils.isEmptyOrNullString(modelName)) {
                    asset.model.name = modelName;
                } else {
                	modelName = (String)values.objectForKey(COMPUTER_MODEL_KEY);
                	if (!MDSUtils.isEmptyOrNullString(modelName)) {
                		asset.model.name = modelName;
                	}
                }
                asset.model.manufacturerName = null;
                // A non-empty product-name column sets a fixed manufacturer full and short name.
                // Otherwise the computer-manufacturer column is used when it is non-empty, and if
                // neither is set the manufacturer stays null.
                String appleProductName = (String)values.objectForKey(APPLE_PRODUCT_NAME_KEY);
                if (!MDSUtils.isEmptyOrNullString(appleProductName)) {
                	asset.model.manufacturerName = "Apple, Inc.";
                	asset.model.manufacturerShortName = "Apple";
                } else {
                	String computerManufacturer = (String)values.objectForKey(COMPUTER_MANUFACTURER_KEY);
                	if (!MDSUtils.isEmptyOrNullString(computerManufacturer)) {
                		asset.model.manufacturerName = computerManufacturer;
                	}
                }
				// Stored after the choice above so that custom fields see the chosen manufacturer.
				// A null removes the key.
				setValueForKey(asset.model.manufacturerName, DERIVED_MANUFACTURER_KEY, values);
                asset.model.assetType = "Hardware";
                // Only a non-empty last-logged-in user name is added as a client user name.
                String username = (String)values.objectForKey(USERNAME_KEY);
                if (!MDSUtils.isEmptyOrNullString(username)) {
                    asset.clientUsernames.addObject(username);
                }

                // Runs after every derived value (asset type, manufacturer, mapped codes,
                // formatted date and memory) is in the dictionary, so those are what the custom
                // fields receive.
                setAssetDescriptorCustomFieldsFromValuesDictionary(asset, values);
                
                // Both lookups filter on the agent's database id taken from the values dictionary.
                asset.linkedPeripherals.addObjectsFromArray(queryPrintersForAsset(asset, values));
                asset.installedSoftware.addObjectsFromArray(querySoftwareForAsset(asset, values));

            }
            
        } catch (Exception e) {
            throw new RuntimeException("Error while getting next asset: " + e, e);
        }

        return asset;
    }
    
    /**
     * Lists one display name per printer row of this agent, sorted by printer name.
     */
    private NSArray queryPrintersForAsset(AssetDescriptor asset, NSDictionary assetValues) {
        NSMutableArray printers = new NSMutableArray();
        
        final String PRINTER_NAME_KEY = "Printer Name";
        final String PRINTER_MODEL_KEY = "Printer Model";
        final String PRINTER_ID_KEY = "Printer ID";
        
        try {
            String query = "select p.Name \"" + PRINTER_NAME_KEY + "\", p.PrinterModel \"" + PRINTER_MODEL_KEY
            				+ "\", p.PrinterID \"" + PRINTER_ID_KEY
                            + "\" from printers_info p where p.agent_info_record_id = " + assetValues.objectForKey(AGENT_ID_KEY) + " order by p.Name asc";
            Statement stmt = this.jdbcConnection().createStatement();
            ResultSet printerRS = stmt.executeQuery(query);
            if (printerRS == null) {
                _logger.error("Error: ResultSet is null");
            } else {
                try {
                	while (printerRS.next()) {
                		// The name used is the printer model if it is non-empty, else the printer
                		// name, else the printer ID. A row where all three are empty is skipped.
                		String printerName = printerRS.getString(PRINTER_MODEL_KEY);
                		if (MDSUtils.isEmptyOrNullString(printerName)) {
                			printerName = printerRS.getString(PRINTER_NAME_KEY);
                    		if (MDSUtils.isEmptyOrNullString(printerName)) {
                    			printerName = printerRS.getString(PRINTER_ID_KEY);
                    		}
                		}
                		if (!MDSUtils.isEmptyOrNullString(printerName)) {
                			printers.addObject(printerName);
                		}
                	}
                } finally {
                    if (printerRS != null) { printerRS.close(); }
                }
            }
            
        } catch (Exception e) {
            throw new RuntimeException("Error while querying printers for asset: " + e, e);
        }
        
        return printers;
    }
    
    /**
     * Lists the operating system first, then each installed program of this agent sorted by name.
     */
    private NSArray querySoftwareForAsset(AssetDescriptor asset, NSDictionary assetValues) {
        NSMutableArray softwareNames = new NSMutableArray();
        
        // The OS entry is "platform [color=gray](version, build N)[/color]", using the platform
        // text after the lookup mapping done in nextAsset.
        softwareNames.addObject(assetValues.valueForKey(PLATFORM_KEY) + " [color=gray](" + assetValues.valueForKey(OS_VERSION_KEY) + ", build " + assetValues.valueForKey(OS_BUILD_NUMBER_KEY) + ")[/color]");
        
        final String SOFTWARE_NAME_KEY = "Software Name";
        final String SOFTWARE_VERSION_KEY = "Software Version";
        
        try {
            String query = "select s.Name \"" + SOFTWARE_NAME_KEY + "\", s.Version \"" + SOFTWARE_VERSION_KEY
                            + "\" from installed_software_info s where s.agent_info_record_id = " + assetValues.objectForKey(AGENT_ID_KEY) + " order by s.Name asc";
            Statement stmt = this.jdbcConnection().createStatement();
            ResultSet softwareRS = stmt.executeQuery(query);
            if (softwareRS == null) {
                _logger.error("Error: ResultSet is null");
            } else {
                try {
                	while (softwareRS.next()) {
                		String softwareName = softwareRS.getString(SOFTWARE_NAME_KEY);
                		// Rows with an empty name are skipped. A non-empty version is appended in
                		// a gray tag; for example name "Editor" with version "2.1" gives "Editor
                		// [color=gray](2.1)[/color]", and with no version just "Editor".
                		if (!MDSUtils.isEmptyOrNullString(softwareName)) {
                			String version = softwareRS.getString(SOFTWARE_VERSION_KEY);
                			if (!MDSUtils.isEmptyOrNullString(version)) {
                				softwareName = softwareName + " [color=gray](" + version + ")[/color]";
                			}
                			softwareNames.addObject(softwareName);
                		}
                	}
                } finally {
                    if (softwareRS != null) { softwareRS.close(); }
                }
            }
            
        } catch (Exception e) {
            throw new RuntimeException("Error while querying software for asset: " + e, e);
        }
        
        return softwareNames;
    }
    
}
