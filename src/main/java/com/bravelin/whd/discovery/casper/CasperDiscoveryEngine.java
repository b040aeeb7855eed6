/*
 * Reads computer inventory from a JDBC database through one fixed multi-table query and turns each
 * result row into an AssetDescriptor, one row per nextAsset call. A list of AttributeDescriptor
 * entries pairs each output key with a select-list expression and an AttributeAccessor that
 * converts that column's value into a plain string, formatted date, timestamp, Yes/No, byte size,
 * fixed text or a value looked up in a foreign table. nextAsset runs the main query on its first
 * call and keeps the open ResultSet in _rs across calls. For each row it fills a values
 * dictionary, copies well-known keys into descriptor fields, and runs separate per-computer
 * queries for users, printers, peripherals and software. init closes any open query and clears the
 * cached descriptors, so iteration on a new connection starts over, while the nested properties
 * classes read and write the admin host and port kept in a subscriber's plugin preference.
 */
package com.bravelin.whd.discovery.casper;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.AssetDescriptor;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.JdbcDiscoveryEngine;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Supplies the driver class, URL, credential properties and default port to the JDBC discovery
 * base class, and implements asset counting and row-by-row asset iteration on top of them.
 */
public class CasperDiscoveryEngine extends JdbcDiscoveryEngine {
    /**
     * Shared with the nested static accessor classes, which log conversion details and failures
     * through it.
     */
    static private Logger _logger = LoggerUtils.getLogger(CasperDiscoveryEngine.class);

    /**
     * Preference argument keys with their fallbacks; CasperSubscriberProperties returns the
     * default whenever the stored argument is null.
     */
    public static final String ADMIN_PORT_KEY = "adminPort"; //$NON-NLS-1$
    public static final Number ADMIN_PORT_DEFAULT = new Integer(8443);

    public static final String ADMIN_HOST_KEY = "adminHost"; //$NON-NLS-1$
    public static final String ADMIN_HOST_DEFAULT = "hostname"; //$NON-NLS-1$

    /**
     * Created on the first call and reused after that; Date.valueOf reads the text as midnight in
     * the JVM default time zone, so in a UTC+2 zone getTime() is -7,200,000 ms rather than 0.
     */
    private static Date _epochStartTime;
    /**
     * The date accessors treat a column value equal to this instant as "no date", because a
     * zero-based date column comes back as this value.
     */
    public static Date epochStartTimeForDefaultTimeZone() {
        if (_epochStartTime == null) {
            String epochTime = "1970-01-01";
            _epochStartTime = Date.valueOf(epochTime);
        }

        return _epochStartTime;
    }

    /**
     * Alias given to count(*) in getAssetCount and read back by the same name.
     */
    private static final String COUNT_KEY = "COUNT";
    /**
     * These strings serve both as quoted column aliases in the select list and as keys in the
     * per-row values dictionary, so nextAsset reads a value back under the same text that labelled
     * its column.
     */
    private static final String ASSET_TYPE_KEY = "Asset Type";
    private static final String REPORT_ID_KEY = "Casper Recon Report ID";
    private static final String MAC_ADDRESS_KEY = "MAC Address";
    private static final String IP_ADDRESS_KEY = "IP Address";
    private static final String MODEL_KEY = "Model";
    private static final String SYNC_ID_KEY = "JSS ID";
    private static final String ASSET_TAG_KEY = "Asset Tag";
    private static final String COMPUTER_NAME_KEY = "Computer Name";
    private static final String COMPUTER_MAKE_KEY = "Computer Make";
    private static final String VENDOR_KEY = "Vendor";
    private static final String SERIAL_NUMBER_KEY = "Serial Number";
    private static final String USERNAME_KEY = "User Name";
    private static final String BUILDING_KEY = "Building";
    private static final String DEPARTMENT_KEY = "Department";
    private static final String ROOM_KEY = "Room";
    private static final String OS_NAME_KEY = "OS Type";
    private static final String OS_VERSION_KEY = "OS Version";
    private static final String OS_BUILD_KEY = "OS Build";
    private static final String OS_SERVICE_PACK_KEY = "OS Service Pack";
    private static final String OS_DETAILED_NAME_KEY = "Operating System";
    /**
     * Holds p.po_date as an NSTimestamp for asset.purchaseDate, separate from the "PO Date" entry
     * that stores the same column as a formatted string.
     */
    private static final String PO_DATE_OBJECT_KEY = "PO Date Object";

    /**
     * Per-instance cache of the entry list, reset to null by init.
     */
    private NSArray<AttributeDescriptor> _attributeDescriptors;
    /**
     * Static, so the select clause is built once per loaded class from the first engine that asks
     * and is then shared by all instances; init does not reset it.
     */
    private static String _querySelectClause;
    /**
     * Static cache of non-built-in keys, built once in the same way and likewise not reset by
     * init.
     */
    private static NSArray<String> _supportedAttributes;
    /**
     * Open result set of the main asset query; null until the first nextAsset call after
     * construction or init, and left non-null but closed once the rows run out.
     */
    private ResultSet _rs = null;

    /**
     * Converts one attribute of the row the result set is currently positioned on; each
     * implementation decides which columns to read and what to return for SQL NULL.
     */
    public static interface AttributeAccessor {
        public Object getValueFromResultSet(AttributeDescriptor attribute, ResultSet rs) throws SQLException;
    }

    public static class StringAttributeAccessor implements AttributeAccessor {
        public Object getValueFromResultSet(AttributeDescriptor attribute, ResultSet rs) throws SQLException {
            // Reads the column by the descriptor key, which is the alias given in the select list,
            // and returns null for SQL NULL.
            return rs.getString(attribute.key());
        }

        /**
         * The accessor has no state, so every descriptor shares this one instance.
         */
        private static AttributeAccessor _defaultInstance = new StringAttributeAccessor();
        public static AttributeAccessor getDefaultInstance() {
            return _defaultInstance;
        }
    }

    /**
     * Turns a date column into display text with the formatter handed in, which
     * attributeDescriptors takes from the connection's default business zone.
     */
    public static class DateStringAttributeAccessor implements AttributeAccessor {
        private Format _dateTimeFormatter;

        public DateStringAttributeAccessor(Format dateTimeFormatter) {
            _dateTimeFormatter = dateTimeFormatter;
        }

        public Object getValueFromResultSet(AttributeDescriptor attribute, ResultSet rs) throws SQLException {
            // Starts as an empty string rather than null, so a null or epoch date still leaves the
            // key in the values dictionary with an empty value instead of removing it.
            Object result = "";
            java.sql.Date value = rs.getDate(attribute.key());
            
            // Debug trace of the raw millisecond value next to the epoch value it is compared
            // with.
            _logger.debug(attribute.key()+": time = "+(value != null ? Long.valueOf(value.getTime()) : null)+" epoc time = "+CasperDiscoveryEngine.epochStartTimeForDefaultTimeZone().getTime());
            // Date.equals compares millisecond values, so only a date at exactly local midnight on
            // 1970-01-01 is skipped; any other date is formatted.
            if (value != null && !CasperDiscoveryEngine.epochStartTimeForDefaultTimeZone().equals(value)) {
                try {
                    // The java.sql.Date is wrapped in an NSTimestamp before it reaches the
                    // formatter.
                    result = _dateTimeFormatter.format(new NSTimestamp(value));

                } catch (NullPointerException e) {
                    _logger.warn("Null pointer exception while attempting to format OS installation date: " + e, e);
                    // Falls back to the JDBC date's own text so the attribute keeps a value even
                    // when formatting fails.
                    result = value.toString();
                }
            }
            return result;
        }
    }

    public static class NSTimestampAttributeAccessor implements AttributeAccessor {
        public Object getValueFromResultSet(AttributeDescriptor attribute, ResultSet rs) throws SQLException {
            // A null result makes setValueForKey remove the key, so asset.purchaseDate ends up
            // null for missing or epoch dates.
            Object value = null;
            java.sql.Date dateValue = rs.getDate(attribute.key());

            if (dateValue != null && !CasperDiscoveryEngine.epochStartTimeForDefaultTimeZone().equals(dateValue)) {
                value = new NSTimestamp(dateValue);
            }
            return value;
        }

        private static AttributeAccessor _defaultInstance = new NSTimestampAttributeAccessor();
        public static AttributeAccessor getDefaultInstance() {
            return _defaultInstance;
        }
    }

    // CASPER STORES BOOLEANS AS STRINGLY TYPED VALUES. ACK!!!
    public static class BooleanAttributeAccessor implements AttributeAccessor {
        public Object getValueFromResultSet(AttributeDescriptor attribute, ResultSet rs) throws SQLException {
            Object value = null;
            // The flag column is read as text and matched without regard to case: "TRUE" becomes
            // "true" and gives "Yes", while "0", "no" or "" give "No".
            String booleanString = rs.getString(attribute.key());
            if (booleanString != null) {
                booleanString = booleanString.toLowerCase();

                if ("1".equals(booleanString) ||
                    "y".equals(booleanString) ||
                    "yes".equals(booleanString) ||
                    "t".equals(booleanString) ||
                    "true".equals(booleanString))
                {
                    value = "Yes";
                }
                else {
                    value = "No";
                }
            }
            // SQL NULL stays null, so the key is dropped from the row's values rather than
            // reported as "No".
            return value;
        }

        private static AttributeAccessor _defaultInstance = new BooleanAttributeAccessor();
        public static AttributeAccessor getDefaultInstance() {
            return _defaultInstance;
        }
    }

    /**
     * Result set accessor that interprets the value as an integer, and
     * converts it to a humanly readable size specifier if possible.
     */
    public static class ByteCountAccessor implements AttributeAccessor {
        public Object getValueFromResultSet(AttributeDescriptor attribute, ResultSet rs) throws SQLException {
            Object result;
            // The column is read as text so that odd values can be handed back unchanged.
            String sizeStr = rs.getString(attribute.key());
            try {
                _logger.debug(attribute.key() + " before conversion: " + sizeStr);

                // A value such as "8192" parses to 8192 and goes to
                // MDSUtils.sizeStringForByteCount; a value outside int range such as "3000000000"
                // throws and is returned as read.
                int size = Integer.parseInt(sizeStr);
                
                result = MDSUtils.sizeStringForByteCount(size);

                _logger.debug(attribute.key() + " after conversion: " + result);

            } catch (NumberFormatException e) {
                // Integer.parseInt(null) also throws NumberFormatException, so a NULL column lands
                // here, logs an error and returns null.
                _logger.error("ERROR: Invalid database value for memory size: '" + sizeStr + "'", e);
                result = sizeStr;
            }
            return result;
        }

        private static AttributeAccessor _defaultInstance = new ByteCountAccessor();
        public static AttributeAccessor getDefaultInstance() {
            return _defaultInstance;
        }
    }

    /**
     * Result set accessor that always returns a fixed value, rather than
     * reading anything from the result set.
     */
    public static class FixedAttributeAccessor implements AttributeAccessor {
        /**
         * Used with a null query clause, so no column is selected for the entry and the result set
         * is never read.
         */
        private Object _fixedValue;

        public FixedAttributeAccessor(Object fixedValue) {
            _fixedValue = fixedValue;
        }

        public Object getValueFromResultSet(AttributeDescriptor attribute, ResultSet rs) throws SQLException {
            return _fixedValue;
        }
    }
    
    /**
     * Attribute accessor that looks up values in a foreign table
     * based on a foreign key. The values are loaded from the database
     * the first time the accessor is used.
     */
    public static class ForeignKeyAttributeAccessor implements AttributeAccessor {
        /**
         * The foreign table, its key column and the descriptor whose key names the value column;
         * these three are spliced into the lookup query.
         */
        private String _foreignTableName;
        private String _foreignTablePrimaryAttributeName;
        private AttributeDescriptor _foreignValueAttributeDescriptor;
        /**
         * Key-to-value map built on first lookup and then reused for every row handled by this
         * accessor.
         */
        private NSDictionary<String, Object> _valuesDict;
        
        // We need this for lazily instantiating the foreign key table only
        // when it is actually used.
        private MDSSelector _jdbcConnectionSelector;
        
        /**
         * Only stores its arguments; no query runs until the first getValueFromResultSet call.
         */
        public ForeignKeyAttributeAccessor(MDSSelector jdbcConnectionSelector, String foreignTableName, String foreignTablePrimaryKeyAttributeName, AttributeDescriptor foreignValueAttributeDescriptor) {
            _foreignTableName = foreignTableName;
            _foreignTablePrimaryAttributeName = foreignTablePrimaryKeyAttributeName;
            _foreignValueAttributeDescriptor = foreignValueAttributeDescriptor;
            _jdbcConnectionSelector = jdbcConnectionSelector;
        }
        
        public Object getValueFromResultSet(AttributeDescriptor attribute, ResultSet rs) throws SQLException {
            // The column named by the descriptor key holds the foreign key as text, which is
            // looked up in the loaded map.
            String foreignKey = rs.getString(attribute.key());
            Object value = valuesDict().objectForKey(foreignKey);
            
            // If no foreign table reference is found for the foreign key, we simply
            // use the foreign key itself.
            if (value == null) {
                // A key with no match, for example a model code missing from the foreign table, is
                // shown as the raw code.
                value = foreignKey;
            }
            return value;
        }
        
        /**
         * Loads the whole foreign table once; if loading fails _valuesDict stays null, so the next
         * lookup tries again.
         */
        private NSDictionary<String, Object> valuesDict() {
            if (_valuesDict == null) {
                NSMutableDictionary<String, Object> dict = new NSMutableDictionary<String, Object>();
                
                try {
                    // Calls the selector given at construction; attributeDescriptors passes one
                    // that names the engine's jdbcConnection method, so the table is read over the
                    // engine's current connection.
                    Connection jdbcConnection = (Connection)this._jdbcConnectionSelector.invoke();
                    loadKeyValueTableIntoDictionary(jdbcConnection, dict);
                    // Assigned only after every row has been read, so a failed load never leaves a
                    // partial map cached.
                    _valuesDict = dict;
                    
                }
                catch (Exception e) {
                    throw new RuntimeException("INTERNAL ERROR: Unable to get JDBC connection: " + e, e);
                }
            }
            
            return _valuesDict;
        }
        
        private void loadKeyValueTableIntoDictionary(Connection jdbcConnection, NSMutableDictionary<String, Object> valuesDict) {
            try {
                // Selects only the key column and the value column; the value is read back through
                // the value descriptor's accessor by its key, so that key must be a plain column
                // name of the foreign table.
                String query = "select " + _foreignTablePrimaryAttributeName + ", " + _foreignValueAttributeDescriptor.key() + " from " + _foreignTableName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                _logger.debug("Loading foreign table '" + _foreignTableName + "'..."); //$NON-NLS-1$ //$NON-NLS-2$

                Statement stmt = jdbcConnection.createStatement();
                ResultSet rs = null;
                try {
                    rs = stmt.executeQuery(query);

                    if (rs == null) {
                        throw new RuntimeException("Error: Null result set while retrieving '" + _foreignValueAttributeDescriptor.key() + "' values in table '" + _foreignTableName + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    while (rs.next()) {
                        String key = rs.getString(_foreignTablePrimaryAttributeName);
                        Object value = _foreignValueAttributeDescriptor.accessor().getValueFromResultSet(_foreignValueAttributeDescriptor, rs);
                        _logger.debug("key: " + key + " value: " + value); //$NON-NLS-1$ //$NON-NLS-2$
                        // When two rows share a key, the later row's value replaces the earlier
                        // one.
                        valuesDict.setObjectForKey(value, key);
                    }
                }
                finally {
                    // The result set and then the statement are closed whether the loop finished
                    // or threw.
                    if (rs != null) {
                        rs.close();
                    }
                    stmt.close();
                }
            }
            catch (Exception e) {
                // Every failure, including SQLException, is rethrown unchecked with the table name
                // in the message.
                throw new RuntimeException("Error while querying foreign table '" + _foreignTableName + "': " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Describes one output attribute: a key, an optional SQL expression for the select list, and
     * the accessor that produces its value from a row.
     */
    public static class AttributeDescriptor {
        private String _queryClause;
        private String _key;
        private AttributeAccessor _accessor;

        public AttributeDescriptor(String key, String queryClause) {
            // Plain entries read their column as a string.
            this(key, queryClause, StringAttributeAccessor.getDefaultInstance());
        }

        public AttributeDescriptor(String key, String queryClause, AttributeAccessor attributeAccessor) {
            _key = key;
            _queryClause = queryClause;
            _accessor = attributeAccessor;
        }

        public String key() {
            return _key;
        }

        public String queryClause() {
            return _queryClause;
        }

        public boolean isQueryAttribute() {
            // A null clause keeps the entry out of the select list; its value then comes from the
            // accessor alone, either fixed or built from other columns' aliases.
            return _queryClause != null;
        }

        public boolean isBuiltInAttribute() {
            // Entries of this base type are listed by supportedAttributes.
            return false;
        }

        public AttributeAccessor accessor() {
            return _accessor;
        }
    }

    /**
     * Excluded from supportedAttributes; nextAsset copies each of these except Vendor into a
     * dedicated AssetDescriptor field.
     */
    public static class BuiltInAttributeDescriptor extends AttributeDescriptor {
        public BuiltInAttributeDescriptor(String key, String queryClause) {
            super(key, queryClause);
        }

        public BuiltInAttributeDescriptor(String key, String queryClause, AttributeAccessor attributeAccessor) {
            super(key, queryClause, attributeAccessor);
        }

        public boolean isBuiltInAttribute() {
            return true;
        }
    }

    public void init(DiscoveryConnection connection) {
        // Closes the previous connection's open query before super.init replaces the connection
        // state.
        closeAssetQuery();
        super.init(connection);
        // Clearing both caches makes the next nextAsset call run a fresh query and rebuild the
        // entries, including the date formatter from the new connection's preference.
        _rs = null;
        _attributeDescriptors = null;
    }

    /**
     * Closes the statement of the main query, which under JDBC also closes its result set, while
     * leaving _rs set so that nextAsset keeps returning null afterwards.
     */
    private void closeAssetQuery() {
        if (_rs != null) {
            try {
                // Skipped when the set is already closed, so calling this twice, once at end of
                // rows and again from init, does nothing the second time.
                if (!_rs.isClosed()) _rs.getStatement().close();
            } catch (SQLException e) {
                _logger.warn("Unable to close asset query: " + e, e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Shared by getAssetCount and nextAsset so that the count matches the rows iterated. The two
     * derived tables pick, for each computer, its highest report_id and highest location_id;
     * hardware and OS rows are joined on that latest report and the location on that latest
     * location entry. Buildings and departments are left-joined so a missing one gives NULL
     * instead of dropping the computer, and grouping by r.computer_id yields one row per computer.
     */
    private String queryFromClause() {
        return "from (select computer_id, max(report_id) max_report_id from reports group by computer_id) max_reports_results, " +
				"(select computer_id, max(location_id) max_location_id from location_history group by computer_id) max_loc_results," +
				" reports r, computers c, hardware_reports h, operating_systems o, purchasing_information p, locations l" +
                " left join buildings b on l.building = b.building_id" +
                " left join departments d on l.department = d.department_id where" +
                " max_reports_results.computer_id = r.computer_id" +
                " and c.computer_id = max_reports_results.computer_id" +
                " and h.report_id = max_reports_results.max_report_id" +
                " and o.report_id = max_reports_results.max_report_id" +
                " and p.computer_id = max_reports_results.computer_id" +
                " and max_loc_results.computer_id = r.computer_id" +
                " and l.location_id = max_loc_results.max_location_id group by r.computer_id";
    }

    /**
     * Built on first use after init and cached in an instance field, so the date formatter and the
     * connection selector bound here belong to this engine and its current connection. The order
     * of entries matters only for the derived "Operating System" entry,
     * which reads other columns by their aliases. Each entry with a query clause must stay in the
     * select list under its key.
     */
    private NSArray<AttributeDescriptor> attributeDescriptors() {
        if (_attributeDescriptors == null) {
            // One formatter-backed accessor shared by the four date entries below.
            DateStringAttributeAccessor dateAccessor = new DateStringAttributeAccessor(discoveryConnection().preference().defaultBusinessZone().dateFormatter());
            
            // Resolves h.model through the computer_models table, matching its model column and
            // returning display_name; unmatched codes pass through as they are.
            ForeignKeyAttributeAccessor modelAccessor = new ForeignKeyAttributeAccessor(
                new MDSSelector(this, new NSSelector("jdbcConnection")), //$NON-NLS-1$
                "computer_models", "model", new AttributeDescriptor("display_name", null, StringAttributeAccessor.getDefaultInstance())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // Each entry's accessor runs once per row in nextAsset; keys must be unique because
            // they become both column aliases and dictionary keys.
            _attributeDescriptors = new NSArray<AttributeDescriptor>(new AttributeDescriptor[] {
                    // NOTE: If we add other types of discovered assets in the future, this asset type could be refined.
                    new BuiltInAttributeDescriptor(ASSET_TYPE_KEY, null, new FixedAttributeAccessor("Hardware")), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(IP_ADDRESS_KEY, "c.last_ip"), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(MAC_ADDRESS_KEY, "c.mac_address"), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(SERIAL_NUMBER_KEY, "h.serial_number"), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(COMPUTER_NAME_KEY, "c.computer_name"), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(MODEL_KEY, "h.model", modelAccessor), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(COMPUTER_MAKE_KEY, "h.make"), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(VENDOR_KEY, "p.vendor"), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(USERNAME_KEY, "l.username"), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(ROOM_KEY, "l.room"), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(BUILDING_KEY, "b.building_name"), //$NON-NLS-1$
                    new BuiltInAttributeDescriptor(DEPARTMENT_KEY, "d.department_name"), //$NON-NLS-1$

                    new BuiltInAttributeDescriptor(PO_DATE_OBJECT_KEY, "p.po_date", NSTimestampAttributeAccessor.getDefaultInstance()),
                    
                    new AttributeDescriptor("Client Position", "l.position"), //$NON-NLS-1$
                    new AttributeDescriptor("Client Phone", "l.phone"), //$NON-NLS-1$
                    new AttributeDescriptor("Client E-Mail", "l.email"), //$NON-NLS-1$
                    new AttributeDescriptor("Client Name", "l.realname"), //$NON-NLS-1$
                    
                    
                    new AttributeDescriptor(SYNC_ID_KEY, "r.computer_id"), //$NON-NLS-1$
                    new AttributeDescriptor(REPORT_ID_KEY, "max_reports_results.max_report_id"), //$NON-NLS-1$
                    new AttributeDescriptor(ASSET_TAG_KEY, "c.asset_tag"), //$NON-NLS-1$
                    new AttributeDescriptor("Bar Code 1", "c.bar_code_1"), //$NON-NLS-1$
                    new AttributeDescriptor("Bar Code 2", "c.bar_code_2"), //$NON-NLS-1$

                    new AttributeDescriptor("Processor Speed", "h.processor_speed"), //$NON-NLS-1$
                    new AttributeDescriptor("Processor Count", "h.processor_count"), //$NON-NLS-1$
                    new AttributeDescriptor("Bus Speed", "h.bus_speed"), //$NON-NLS-1$
                    new AttributeDescriptor("Cache Size", "h.cache_size"), //$NON-NLS-1$
                    new AttributeDescriptor("NIC Speed", "h.nic_speed"), //$NON-NLS-1$
                    new AttributeDescriptor("Optical Drive", "h.optical_drive"), //$NON-NLS-1$
                    new AttributeDescriptor("Total RAM", "h.total_ram", ByteCountAccessor.getDefaultInstance()), //$NON-NLS-1$
                    new AttributeDescriptor("Open RAM Slots", "h.open_ram_slots"), //$NON-NLS-1$
                    new AttributeDescriptor("Processor Type", "h.processor_type"), //$NON-NLS-1$
                    new AttributeDescriptor("Processor Architecture", "h.processor_architecture"), //$NON-NLS-1$

                    new AttributeDescriptor("SMC Version", "h.smc_version"), //$NON-NLS-1$
                    new AttributeDescriptor("Battery Capacity", "h.battery_capacity"), //$NON-NLS-1$

                    new AttributeDescriptor(OS_NAME_KEY, "o.operating_system"), //$NON-NLS-1$
                    new AttributeDescriptor(OS_VERSION_KEY, "o.operating_system_version"), //$NON-NLS-1$
                    new AttributeDescriptor(OS_BUILD_KEY, "o.operating_system_build"), //$NON-NLS-1$
                    new AttributeDescriptor(OS_SERVICE_PACK_KEY, "o.service_pack"), //$NON-NLS-1$
                    
                    new AttributeDescriptor(OS_DETAILED_NAME_KEY, null, new AttributeAccessor() { //$NON-NLS-1$
                        // Reads the OS Type, OS Version and OS Build aliases of the same row;
                        // string concatenation never gives null, so this entry is always set, and
                        // when all three columns are NULL the text shows the word "null" three
                        // times.
                        public Object getValueFromResultSet(AttributeDescriptor attribute, ResultSet rs) throws SQLException {
                            // [color=gray](Version 9.0.1, build 9A581)[/color]
                            return rs.getString(OS_NAME_KEY) + " [color=gray](" + rs.getString(OS_VERSION_KEY) + ", build " + rs.getString(OS_BUILD_KEY) + ")[/color]";
                        }
                    }),
                    new AttributeDescriptor("Boot ROM", "o.boot_rom"), //$NON-NLS-1$
                    new AttributeDescriptor("Active Directory", "o.active_directory"), //$NON-NLS-1$
                    new AttributeDescriptor("Master Password", "o.master_password"), //$NON-NLS-1$

                    new AttributeDescriptor("AppleCare ID", "p.applecare_id"), //$NON-NLS-1$
                    new AttributeDescriptor("PO Number", "p.po_number"), //$NON-NLS-1$
                    new AttributeDescriptor("OS Maintenance ID", "p.os_maintenance_id"), //$NON-NLS-1$
                    
                    new AttributeDescriptor("Leased?", "p.leased", BooleanAttributeAccessor.getDefaultInstance()), //$NON-NLS-1$ //$NON-NLS-2$
                    new AttributeDescriptor("Purchased?", "p.purchased", BooleanAttributeAccessor.getDefaultInstance()), //$NON-NLS-1$

                    new AttributeDescriptor("Lease Date", "p.lease_date", dateAccessor), //$NON-NLS-1$ //$NON-NLS-2$
                    new AttributeDescriptor("PO Date", "p.po_date", dateAccessor), //$NON-NLS-1$ //$NON-NLS-2$
                    new AttributeDescriptor("Warranty Date", "p.warranty_date", dateAccessor), //$NON-NLS-1$
                    new AttributeDescriptor("OS Maintenance Date", "p.os_maintenance_date", dateAccessor), //$NON-NLS-1$

                    new AttributeDescriptor("Purchase Price", "p.purchase_price"), //$NON-NLS-1$
                    new AttributeDescriptor("Life Expectancy", "p.life_expectancy"), //$NON-NLS-1$
                    new AttributeDescriptor("Purchasing Account", "p.purchasing_account"), //$NON-NLS-1$
                    new AttributeDescriptor("Purchasing Contact", "p.purchasing_contact"), //$NON-NLS-1$
            });
        }

        return _attributeDescriptors;
    }

    private String querySelectClause() {
        // Built once from the entry list and then reused.
        if (_querySelectClause == null) {
            // Query for the specified attributes
            NSMutableArray<String> clauses = new NSMutableArray<String>();

            // Entry (IP_ADDRESS_KEY, "c.last_ip") contributes c.last_ip "IP Address"; the Asset
            // Type and Operating System entries have no clause and are skipped.
            for (AttributeDescriptor aDescriptor : attributeDescriptors()) {
                if (aDescriptor.isQueryAttribute()) {
                    clauses.addObject(aDescriptor.queryClause() + " \"" + aDescriptor.key() + "\"");
                }
            }

            // Clauses are joined with ", " behind "select"; queryFromClause supplies the rest of
            // the statement.
            _querySelectClause = "select " + clauses.componentsJoinedByString(", ");
        }
        return _querySelectClause;
    }

    /**
     * Returns the keys of all non-built-in entries in list order, the derived Operating System
     * entry included.
     */
    public NSArray<String> supportedAttributes() {
        if (_supportedAttributes == null) {
            // Built-in attributes are not listed as supported attributes
            NSMutableArray<String> attributes = new NSMutableArray<String>();

            for (AttributeDescriptor aDescriptor : attributeDescriptors()) {
                if (!aDescriptor.isBuiltInAttribute()) {
                    attributes.addObject(aDescriptor.key());
                }
            }

            _supportedAttributes = attributes;
        }

        return _supportedAttributes;
    }

    /**
     * Per-technician view on top of the subscriber properties, used to build the link button shown
     * for an asset.
     */
    public static class CasperTechProperties extends PerTechProperties {
        public CasperTechProperties(Tech aTech, CasperSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
            super(aTech, subscriberProps, descriptor);
        }

        public CasperSubscriberProperties subscriberProperties() {
            // The cast holds because perTechProperties only passes a CasperSubscriberProperties
            // here.
            return (CasperSubscriberProperties)super.subscriberProperties();
        }

		private String helpDesc()
		{
		    // Appended to the button label so it tells which host and port the link expects to
		    // reach.
		    return "\n(Requires JAMF Software Server [JSS] to be running on " + subscriberProperties().adminHost() + ":" + subscriberProperties().adminPort() + ")";
		}

        public NSArray<NativeToolButton> nativeToolButtonsForAsset(Asset asset) {
            // A link button is built only for assets whose discovery connection belongs to this
            // plugin; any other asset falls through to the IP-address variant.
            if (asset.discoveryConnection() != null &&
            descriptor().pluginId.equals(asset.discoveryConnection().pluginId())) {
				return new NSArray<NativeToolButton>(new NativeToolButton[] {
                        new NativeToolButton("/helpdesk/tools/casper_button.gif", "Open in JSS" + helpDesc(),
                        "https://" + subscriberProperties().adminHost()
						+ ":" + subscriberProperties().adminPort() + "/viewComputer.html?computer_id=" + asset.discoveryKey(), "WHDCasperLink")
                });
            }
            else {
                return nativeToolButtonsForIpAddress(asset.networkAddressOrName());
            }
        }

        public NSArray<NativeToolButton> nativeToolButtonsForIpAddress(String ipAddress) {
            // Always an empty array, so assets from other sources get no buttons here.
            return NSArray.EmptyArray;
        }
    }

    /**
     * Reads and writes the admin host and port stored as arguments of one subscriber's plugin
     * preference.
     */
    public static class CasperSubscriberProperties extends PerSubscriberProperties {
        public CasperSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
            super(aPluginPreference, descriptor);

            _logger.info("Creating new LanrevSubscriberProperties: aPluginPreference.argsDict = " + aPluginPreference.argsDict());
        }
		
		public Number adminPort()
		{
		    // willRead is called before reading the argument; a missing argument gives 8443.
		    subscriberPluginPreference().willRead();
		    Number port = (Number)subscriberPluginPreference().argForKey(ADMIN_PORT_KEY);
		
		    if (port == null) {
		        port = ADMIN_PORT_DEFAULT;
		    }
		
		    return port;
		}
		
		public void setAdminPort(Number value)
		{
		    // willChange is called before the argument is set.
		    subscriberPluginPreference().willChange();
		    subscriberPluginPreference().setArgForKey(value, ADMIN_PORT_KEY);
		}
		
		public String adminHost()
		{
		    // A missing host argument gives the placeholder "hostname".
		    subscriberPluginPreference().willRead();
		    String host = (String)subscriberPluginPreference().argForKey(ADMIN_HOST_KEY);
		
		    if (host == null) {
		        host = ADMIN_HOST_DEFAULT;
		    }
		
		    return host;
		}
		
		public void setAdminHost(String value)
		{
		    subscriberPluginPreference().willChange();
		    subscriberPluginPreference().setArgForKey(value, ADMIN_HOST_KEY);
		}
		
    }
    
    public PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference) {
        // The descriptor is cast to the discovery registry's descriptor type that the properties
        // constructors require.
        return new CasperSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor)descriptor());
    }

    public PerTechProperties perTechProperties(Tech aTech, PerSubscriberProperties perSubscriberProperties) {
        // The cast requires subscriber properties made by perSubscriberProperties above.
        return new CasperTechProperties(aTech, (CasperSubscriberProperties)perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor)descriptor());
    }

    public void initSubscriberPluginPreference(SubscriberPluginPreference aPluginPreference) {
        super.initSubscriberPluginPreference(aPluginPreference);
        // Stores the default port as a real argument, while the host is left unset and falls back
        // on read; the plugin starts disabled.
        aPluginPreference.setArgForKey(ADMIN_PORT_DEFAULT, ADMIN_PORT_KEY);
        aPluginPreference.setEnabledBoolean(false); // Disabled by default
    }

    public void initPluginPreferenceForTechAndSubscriberProperties(PluginPreference aPluginPreference, Tech aTech, PerSubscriberProperties subscriberProperties) {
        // Adds nothing beyond the base-class setup.
        super.initPluginPreferenceForTechAndSubscriberProperties(aPluginPreference, aTech, subscriberProperties);
    }

    public Number defaultPort() {
        // Default database port for the connection, distinct from the admin port used in links.
        return new Integer(3306);
    }

    public String jdbcDriverClassName() {
        // The MySQL JDBC driver class, matching the jdbc:mysql URL built below.
        return "com.mysql.jdbc.Driver";
    }
	
	  /**
	   * Presets the database name and user name on a new connection; the password is left for the
	   * user to supply.
	   */
	  public void initDiscoveryConnection(DiscoveryConnection connection) {
        connection.setDatabaseName("jamfsoftware");
        connection.setUserName("jamfsoftware");
    }

    public Properties jdbcProperties() throws MDSDiscoveryException {
        // The checks run in order, so a connection lacking several values reports only the first
        // missing one.
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().databaseName())) {
            throw new MDSDiscoveryException("Database name is required.");
        }
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().userName())) {
            throw new MDSDiscoveryException("Username is required.");
        }
        if (MDSUtils.isEmptyOrNullString(discoveryConnection().password())) {
            throw new MDSDiscoveryException("Password is required.");
        }

        // Only user and password go into the properties; host, port and database name travel in
        // the URL.
        Properties props = new Properties();
        props.put("user", discoveryConnection().userName());
        props.put("password", discoveryConnection().password());

        return props;
    }

    public String jdbcUrl() {
        // zeroDateTimeBehavior=convertToNull tells the JDBC driver to translate zero timestamps ("0000-00-00 00:00:00")
        // to NULL when returning them to the client. Without this setting, the driver would throw the exception:
        // java.sql.SQLException: Value '0000-00-00 00:00:00' can not be represented as java.sql.Timestamp
        return "jdbc:mysql://" + discoveryConnection().host() + ":" + discoveryConnection().port() + "/" + discoveryConnection().databaseName()
                + "?zeroDateTimeBehavior=convertToNull"
                + "&useUnicode=true&characterEncoding=UTF-8";
    }

    public int getAssetCount() {
		int count=0;
        try {
            // The grouped FROM clause yields one row per computer, so the outer count(*) over the
            // derived table counted_computers gives the number of computers nextAsset will return.
            String query = "select count(*) \"" + COUNT_KEY + "\" from (select r.computer_id " + queryFromClause() + ") counted_computers"; //$NON-NLS-1$ //$NON-NLS-2$
            _logger.debug("CasperDiscoveryEngine.getAssetCount(): Executing query: " + query); //$NON-NLS-1$

            Statement stmt = jdbcConnection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(query);

                if (rs == null) {
                    _logger.error("Error: ResultSet is null"); //$NON-NLS-1$

                } else {
                    // count(*) always returns one row, so the result of next() is not checked.
                    rs.next();
                    count = rs.getInt(COUNT_KEY);
                }
            } finally {
                // Closing the statement also closes its result set; a null result set leaves the
                // count at 0.
                stmt.close();
            }
			
            return count;

        } catch (Exception e) {
            // Any failure, including one from jdbcConnection, is rethrown unchecked.
            throw new RuntimeException("Error while querying assets: " + e, e); //$NON-NLS-1$
        }
    }

    /**
     * A null value removes any existing entry, so a key missing from the dictionary stands for a
     * null attribute.
     */
    private static void setValueForKey(Object value, String key, NSMutableDictionary<String, Object> dict) {
        if (value == null) {
            dict.removeObjectForKey(key);

        } else {
            dict.setObjectForKey(value, key);
        }
    }

    /**
     * Returns the next computer as an AssetDescriptor, or null once the rows are exhausted; the
     * first call after construction or init runs the main query.
     */
    public AssetDescriptor nextAsset() {
        AssetDescriptor asset = null;

        if (_rs == null) {
            try {
                // The statement stays open across calls and is closed by closeAssetQuery at the
                // end of the rows, on failure, or from init.
                Statement stmt = jdbcConnection().createStatement();

                String query = querySelectClause() + " " + queryFromClause();
                _logger.debug("Executing query to get assets: " + query);

                _rs = stmt.executeQuery(query);

                if (_rs == null) {
                    _logger.error("Error: ResultSet is null"); //$NON-NLS-1$
                }
            } catch (Exception e) {
                throw new RuntimeException("Error while querying assets: " + e, e); //$NON-NLS-1$
            }
        }

        try {
            // After closeAssetQuery has closed the set, later calls return null without re-running
            // the query until init resets _rs.
            if (!_rs.isClosed() && _rs.next()) {
                NSMutableDictionary<String, Object> values = new NSMutableDictionary<String, Object>();

                // Apply the accessors for each attribute and put the values in a dictionary.
                for (AttributeDescriptor anAttribute : attributeDescriptors()) {
                    Object value = anAttribute.accessor().getValueFromResultSet(anAttribute, _rs);
                    setValueForKey(value, anAttribute.key(), values);
                }

                _logger.debug("Found asset: " + values.objectForKey(SYNC_ID_KEY));

                // Initialize a new asset descriptor object with the attributes
                asset = new AssetDescriptor();
                // Sync ID and the other copied keys use the string accessor, so the casts hold;
                // Model may instead be a display name from the foreign table.
                asset.syncId = (String)values.objectForKey(SYNC_ID_KEY);

                asset.serialNumber = (String)values.objectForKey(SERIAL_NUMBER_KEY);
                asset.macAddress = (String)values.objectForKey(MAC_ADDRESS_KEY);
                // The asset number comes from an 'Asset Tag' field, but may be
                // empty. If so, the search order is
                // 1. Serial number
                // 2. MAC address
                // 3. Sync ID (Casper's ID number for the asset)
                asset.assetNumber = (!MDSUtils.isEmptyOrNullString(values.objectForKey(ASSET_TAG_KEY)) ? (String)values.objectForKey(ASSET_TAG_KEY)
                                        : !MDSUtils.isEmptyOrNullString(asset.serialNumber) ? asset.serialNumber
                                        : !MDSUtils.isEmptyOrNullString(asset.macAddress) ? asset.macAddress
                                        : asset.syncId);
                asset.ipAddress = (String)values.objectForKey(IP_ADDRESS_KEY);
                asset.networkName = (String)values.objectForKey(COMPUTER_NAME_KEY);

                asset.model.name = (String)values.objectForKey(MODEL_KEY);
                asset.model.manufacturerShortName = (String)values.objectForKey(COMPUTER_MAKE_KEY);
                // Only a make equal to this exact literal gets the longer manufacturer name; any
                // other make, null included, is copied unchanged.
                if ("Apple".equals(asset.model.manufacturerShortName)) {
                    asset.model.manufacturerName = "Apple, Inc.";
                } else {
                    asset.model.manufacturerName = asset.model.manufacturerShortName;
                }
                asset.model.assetType = (String)values.objectForKey(ASSET_TYPE_KEY);
                
                // Set from the timestamp entry, so it is null when the purchase-order date is
                // missing or equals the epoch.
                asset.purchaseDate = (NSTimestamp)values.objectForKey(PO_DATE_OBJECT_KEY);
                
                // Build the collection of usernames for the clients associated with the asset
                NSMutableSet<String> usernames = new NSMutableSet<String>();
                // First, get the user from the location data
                String username = (String)values.objectForKey(USERNAME_KEY);
                if (!MDSUtils.isEmptyOrNullString(username)) {
                    usernames.addObject(username);
                }
                // Second, get any other users associated with the asset
                usernames.addObjectsFromArray(queryUsernamesForAsset(asset, values));
                // Add the usernames to the asset descriptor.
                asset.clientUsernames.addObjectsFromArray(usernames.allObjects());

                asset.roomName = (String)values.objectForKey(ROOM_KEY);
                asset.locationName = (String)values.objectForKey(BUILDING_KEY);
                asset.departmentName = (String)values.objectForKey(DEPARTMENT_KEY);
                

                // Automatically detected asset attributes
                
                setAssetDescriptorCustomFieldsFromValuesDictionary(asset, values);

                // Each of these per-computer queries opens its own statement on the same
                // connection while the main result set is still open.
                asset.linkedPeripherals.addObjectsFromArray(queryPrintersForAsset(asset, values));
                asset.linkedPeripherals.addObjectsFromArray(queryPeripheralsForAsset(asset, values));
                asset.installedSoftware.addObjectsFromArray(querySoftwareForAsset(asset, values));
            } else {
                // End of rows: the query is closed and this call returns null.
                closeAssetQuery();
            }
        } catch (Exception e) {
            // Closing here means later calls return null instead of reading on from a failed
            // position.
            closeAssetQuery();
            throw new RuntimeException("Error while getting next asset: " + e, e); //$NON-NLS-1$
        }
        return asset;
    }

    /**
     * Lists the names from the computer's package receipts of type 'user', matched on the Sync ID
     * value written into the SQL text.
     */
    private NSArray<String> queryUsernamesForAsset(AssetDescriptor asset, NSDictionary<String, Object> assetValues) {
        NSMutableArray<String> clients = new NSMutableArray<String>();

        // Local alias constants for this query; USERNAME_KEY here hides the class field of the
        // same text.
        final String USERNAME_KEY = "User Name";
        final String FULL_NAME_KEY = "Full Name";
        final String UID_KEY = "UID";
        final String HOME_DIR_KEY = "Home Folder";
        final String IS_ADMIN_KEY = "Is Admin?";
        
        try {
            String query = "select p.package_name \"" + "User Name" + "\"" +
                           ", p.detail_1 \"" + FULL_NAME_KEY + "\"" +
                           ", p.detail_2 \"" + UID_KEY + "\"" +
                           ", p.detail_3 \"" + HOME_DIR_KEY + "\"" +
                           ", p.detail_5 \"" + IS_ADMIN_KEY + "\"" +
                           " from package_receipts p where type='user' and computer_id=" + assetValues.objectForKey(SYNC_ID_KEY);

            Statement stmt = jdbcConnection().createStatement();
            ResultSet rs = stmt.executeQuery(query);

            if (rs == null) {
                _logger.error("Error: ResultSet is null"); //$NON-NLS-1$
            }
            else {
                try {
                    while (rs.next()) {
                        // Only the name column is read from each row; empty or null names are
                        // skipped.
                        String name = rs.getString(USERNAME_KEY);
                        if (!MDSUtils.isEmptyOrNullString(name)) {
                            clients.addObject(name);
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    stmt.close();
                }
            }

            // A null result set is logged and an empty list is returned.
            return clients;

        } catch (Exception e) {
            throw new RuntimeException("Error while querying users of asset: " + e, e); //$NON-NLS-1$
        }
    }

    /**
     * Builds one display line per printer in the computer's package receipts of type 'printer',
     * matched on the Sync ID.
     */
    private NSArray<String> queryPrintersForAsset(AssetDescriptor asset, NSDictionary<String, Object> assetValues) {
        NSMutableArray<String> printers = new NSMutableArray<String>();

        final String NAME_KEY = "Name";
        final String URI_KEY = "URI";
        final String TYPE_KEY = "Type";
        final String LOCATION_KEY = "Location";
        final String SYSTEM_NAME_KEY = "System Name";
        
        try {
            String query = "select p.package_name \"" + NAME_KEY + "\"" +
                           ", p.detail_1 \"" + URI_KEY + "\"" +
                           ", p.detail_2 \"" + TYPE_KEY + "\"" +
                           ", p.detail_3 \"" + LOCATION_KEY + "\"" +
                           ", p.detail_4 \"" + SYSTEM_NAME_KEY + "\"" +
                           " from package_receipts p where type='printer' and computer_id=" + assetValues.objectForKey(SYNC_ID_KEY);

            Statement stmt = jdbcConnection().createStatement();
            ResultSet rs = stmt.executeQuery(query);

            if (rs == null) {
                _logger.error("Error: ResultSet is null"); //$NON-NLS-1$
            }
            else {
                try {
                    while (rs.next()) {
                        String name = rs.getString(NAME_KEY);
                        String location = rs.getString(LOCATION_KEY);
                        String type = rs.getString(TYPE_KEY);
                        // Type and location are added only when non-empty and in that order;
                        // printer "Office" with type "Laser" and location "2F" gets "(Laser - 2F)"
                        // in a gray color tag, and a printer with neither keeps its bare name.
                        NSMutableArray<String> details = new NSMutableArray<String>();
                        if (!MDSUtils.isEmptyOrNullString(type)) {
                            details.addObject(type);
                        }
                        if (!MDSUtils.isEmptyOrNullString(location)) {
                            details.addObject(location);
                        }
                        if (details.count() > 0) {
                            name += (" [color=gray](" + details.componentsJoinedByString(" - ") + ")[/color]");
                        }
                        printers.addObject(name);
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    stmt.close();
                }
            }

            return printers;

        } catch (Exception e) {
            throw new RuntimeException("Error while querying printers for asset: " + e, e); //$NON-NLS-1$
        }
    }

    /**
     * Builds one display line per peripheral tied to the computer's latest location-history entry,
     * with any labels taken from the left-joined peripheral type table.
     */
    private NSArray<String> queryPeripheralsForAsset(AssetDescriptor asset, NSDictionary<String, Object> assetValues) {
        NSMutableArray<String> peripherals = new NSMutableArray<String>();

        final String TYPE_KEY = "Peripheral Type";
        final String BAR_CODE_1_KEY = "Bar Code 1";
        final String BAR_CODE_2_KEY = "Bar Code 2";
        final String FIELD_X_LABEL_KEY = "Field # Label";
        final String FIELD_X_VALUE_KEY = "Field #";
        final int NUM_FIELDS = 7;
        
        try {
            String query = "select p.type \"" + TYPE_KEY + "\"";
            // For i = 3 the loop adds t.field_3_label "Field 3 Label" and p.field_3 "Field 3";
            // fields 0 through 6 are selected.
            for (int i = 0; i < NUM_FIELDS; i++) {
                query += ", t.field_" + i + "_label \"" + FIELD_X_LABEL_KEY.replaceAll("#", Integer.toString(i)) + "\"";
                query += ", p.field_" + i + " \"" + FIELD_X_VALUE_KEY.replaceAll("#", Integer.toString(i))  + "\"";
            }
            query += ", p.bar_code_1 \"" + BAR_CODE_1_KEY + "\", p.bar_code_2 \"" + BAR_CODE_2_KEY + "\"";
            // The computer is matched in the derived latest-location table, and the peripherals
            // are those linked to that location-history row.
            query += " from (select computer_id, max(location_id) max_location_id from location_history group by computer_id) max_loc_results, location_history h, peripherals p left join peripheral_types t on p.type = t.peripheral_type_name where max_loc_results.computer_id = " + assetValues.objectForKey(SYNC_ID_KEY) +  " and h.location_id = max_loc_results.max_location_id and p.peripheral_id = h.peripheral_id";

            Statement stmt = jdbcConnection().createStatement();
            ResultSet rs = stmt.executeQuery(query);

            if (rs == null) {
                _logger.error("Error: ResultSet is null"); //$NON-NLS-1$
            }
            else {
                try {
                    while (rs.next()) {
                        String name = rs.getString(TYPE_KEY);

                        // Capacity hint only; the list grows past seven when both bar codes are
                        // present.
                        NSMutableArray<String> fields = new NSMutableArray<String>(NUM_FIELDS);
                        String fieldLabel, fieldValue;
                        for (int i = 0; i < NUM_FIELDS; i++) {
                            fieldLabel = rs.getString(FIELD_X_LABEL_KEY.replaceAll("#", Integer.toString(i)));
                            fieldValue = rs.getString(FIELD_X_VALUE_KEY.replaceAll("#", Integer.toString(i)));

                            // Fields without a value are skipped, and a field without a label is
                            // shown as its value alone.
                            if (!MDSUtils.isEmptyOrNullString(fieldValue)) {
                                if (MDSUtils.isEmptyOrNullString(fieldLabel)) {
                                    fields.addObject(fieldValue);
                                }
                                else {
                                    fields.addObject(fieldLabel + ": " + fieldValue);
                                }
                            }
                        }
                        String barCode1 = rs.getString(BAR_CODE_1_KEY);
                        if (!MDSUtils.isEmptyOrNullString(barCode1)) {
                            fields.addObject(BAR_CODE_1_KEY + ": " + barCode1);
                        }
                        String barCode2 = rs.getString(BAR_CODE_2_KEY);
                        if (!MDSUtils.isEmptyOrNullString(barCode2)) {
                            fields.addObject(BAR_CODE_2_KEY + ": " + barCode2);
                        }
                        // A peripheral of type "Scanner" with label "Model", value "X1" and bar
                        // code 1 "123" becomes "Scanner" plus "(Model: X1, Bar Code 1: 123)" in a
                        // gray color tag.
                        if (fields.count() > 0) {
                            name += (" [color=gray](" + fields.componentsJoinedByString(", ") + ")[/color]");
                        }
                        peripherals.addObject(name);
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    stmt.close();
                }
            }

            return peripherals;

        } catch (Exception e) {
            throw new RuntimeException("Error while querying peripherals for asset: " + e, e); //$NON-NLS-1$
        }
    }

    /**
     * Returns the OS line first and then the applications of the asset's report sorted by name,
     * each with its version appended when present.
     */
    private NSArray<String> querySoftwareForAsset(AssetDescriptor asset, NSDictionary<String, Object> assetValues) {
        NSMutableArray<String> softwareNames = new NSMutableArray<String>();

        // Add the OS as a regular software installed on the asset
        String osDetailedName = (String)assetValues.objectForKey(OS_DETAILED_NAME_KEY);
        // The derived OS entry is always present, so this adds it to the software list ahead of
        // the queried applications.
        if (!MDSUtils.isEmptyOrNullString(osDetailedName)) {
            softwareNames.addObject(osDetailedName);
        }

        final String SOFTWARE_NAME_KEY = "Software Name";
        final String SOFTWARE_VERSION_KEY = "Software Version";
        
        try {
            // The software of the asset's report (the report id read with its other values).
            String query = "select s.application_name \"" + SOFTWARE_NAME_KEY + "\", s.application_version \"" + SOFTWARE_VERSION_KEY + "\" from applications s where s.report_id = " + assetValues.objectForKey(REPORT_ID_KEY) + " order by s.application_name asc";

            Statement stmt = jdbcConnection().createStatement();
            ResultSet rs = stmt.executeQuery(query);

            if (rs == null) {
                _logger.error("Error: ResultSet is null"); //$NON-NLS-1$
            }
            else {
                try {
                    while (rs.next()) {
                        // Rows with an empty name are skipped; an empty version leaves the name as
                        // it is.
                        String softwareName = rs.getString(SOFTWARE_NAME_KEY);
                        if (!MDSUtils.isEmptyOrNullString(softwareName)) {
                            String version = rs.getString(SOFTWARE_VERSION_KEY);
                            if (!MDSUtils.isEmptyOrNullString(version)) {
                                softwareName += (" [color=gray](" + version + ")[/color]");
                            }
                            softwareNames.addObject(softwareName);
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    stmt.close();
                }
            }

            // A null result set is logged, and the list then holds only the OS line.
            return softwareNames;

        } catch (Exception e) {
            // Query and read failures are rethrown unchecked, which nextAsset catches, closing the
            // main query before it throws again.
            throw new RuntimeException("Error while querying software for asset: " + e, e); //$NON-NLS-1$
        }
    }
}
