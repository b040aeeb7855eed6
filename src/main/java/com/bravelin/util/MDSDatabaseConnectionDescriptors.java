package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The database connections the help desk can use, one descriptor per database vendor, and the one
 * currently saved. The saved connection (vendor, host, port, database, user, password) lives in
 * the application's properties file (AppProperties.propertiesFile()) under the keys whd.db.*; the
 * DB configuration panel saves it with updateConfigFileWithDescriptor, and the help desk, the
 * daemons and the backup agents read it back through currentlySavedDescriptor.
 */
public class MDSDatabaseConnectionDescriptors {
    private static Logger _logger = LoggerUtils.getLogger(MDSDatabaseConnectionDescriptors.class);

    public static final String VENDOR_KEY = "whd.db.vendor";
    public static final String HOST_KEY = "whd.db.host";
    public static final String PORT_KEY = "whd.db.port";
    public static final String DATABASE_KEY = "whd.db.name";
    public static final String USERNAME_KEY = "whd.db.username";
    public static final String PASSWORD_KEY = "whd.db.password";

    public static final String VENDOR_FRONTBASE = "frontbase";
    public static final String VENDOR_POSTGRESQL = "postgresql";
    public static final String VENDOR_MYSQL = "mysql";

    /** Vendor used while no connection has been saved. */
    public static final String DEFAULT_VENDOR = VENDOR_POSTGRESQL;

    private final NSArray _descriptors;
    private final MDSDatabaseConnectionDescriptor _savedDescriptor;

    /** Reads the saved connection; every vendor gets a descriptor, the saved one holds the saved values. */
    public MDSDatabaseConnectionDescriptors() {
        String savedVendor = AppProperties.getProperty(VENDOR_KEY, DEFAULT_VENDOR).trim().toLowerCase();
        NSMutableArray descriptors = new NSMutableArray();
        MDSDatabaseConnectionDescriptor saved = null;
        String[] vendors = new String[] { VENDOR_POSTGRESQL, VENDOR_MYSQL, VENDOR_FRONTBASE };
        for (int i = 0; i < vendors.length; i++) {
            MDSDatabaseConnectionDescriptor descriptor = new MDSDatabaseConnectionDescriptor(vendors[i]);
            if (vendors[i].equals(savedVendor)) {
                descriptor.host = AppProperties.getProperty(HOST_KEY, descriptor.host);
                descriptor.port = AppProperties.getProperty(PORT_KEY, descriptor.port);
                descriptor.dbName = AppProperties.getProperty(DATABASE_KEY, descriptor.dbName);
                descriptor.username = AppProperties.getProperty(USERNAME_KEY, descriptor.username);
                descriptor.password = AppProperties.getProperty(PASSWORD_KEY, descriptor.password);
                saved = descriptor;
            }
            descriptors.addObject(descriptor);
        }
        if (saved == null) {
            _logger.error("Unknown database vendor '" + savedVendor + "' in " + VENDOR_KEY + "; using " + DEFAULT_VENDOR + ".");
            saved = (MDSDatabaseConnectionDescriptor)descriptors.objectAtIndex(0);
        }
        _descriptors = descriptors;
        _savedDescriptor = saved;
    }

    /** One descriptor per supported vendor. */
    public NSArray descriptors() {
        return _descriptors;
    }

    /** The descriptor of the saved connection. */
    public MDSDatabaseConnectionDescriptor currentlySavedDescriptor() {
        return _savedDescriptor;
    }

    /**
     * Saves the descriptor as the connection to use: its values are written to the properties
     * file (other lines of the file are kept) and set in the running AppProperties.
     */
    public void updateConfigFileWithDescriptor(MDSDatabaseConnectionDescriptor descriptor) throws IOException {
        Properties values = new Properties();
        values.setProperty(VENDOR_KEY, descriptor.vendor);
        values.setProperty(HOST_KEY, _nonNull(descriptor.host));
        values.setProperty(PORT_KEY, _nonNull(descriptor.port));
        values.setProperty(DATABASE_KEY, _nonNull(descriptor.dbName));
        values.setProperty(USERNAME_KEY, _nonNull(descriptor.username));
        values.setProperty(PASSWORD_KEY, _nonNull(descriptor.password));

        File file = AppProperties.propertiesFile();
        List<String> lines = new ArrayList<String>();
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String key = _keyOfLine(line);
                    if (key == null || !values.containsKey(key)) {
                        lines.add(line);
                    }
                }
            } finally {
                reader.close();
            }
        } else if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        for (String key : new String[] { VENDOR_KEY, HOST_KEY, PORT_KEY, DATABASE_KEY, USERNAME_KEY, PASSWORD_KEY }) {
            lines.add(_propertyLine(key, values.getProperty(key)));
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1);
        try {
            for (String line : lines) {
                writer.write(line);
                writer.write(System.lineSeparator());
            }
        } finally {
            writer.close();
        }
        for (String key : values.stringPropertyNames()) {
            AppProperties.setProperty(key, values.getProperty(key));
        }
        _logger.info("Saved database connection " + descriptor.databaseDescription() + " to " + file);
    }

    /** True when the saved connection can be opened. */
    public static boolean isValidDBConnection() {
        MDSDatabaseConnectionDescriptor descriptor = new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor();
        try {
            descriptor.assertConnection();
            return true;
        } catch (Exception e) {
            _logger.warn("Cannot connect to " + descriptor.databaseDescription() + ": " + e);
            return false;
        }
    }

    private static String _nonNull(String s) {
        return (s == null) ? "" : s;
    }

    /** The key of a "key=value" (or "key: value", "key value") line; null for blank and comment lines. */
    private static String _keyOfLine(String line) {
        String trimmed = line.trim();
        if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return null;
        }
        Properties p = new Properties();
        try {
            p.load(new java.io.StringReader(trimmed));
        } catch (IOException e) {
            return null;
        }
        return p.stringPropertyNames().isEmpty() ? null : p.stringPropertyNames().iterator().next();
    }

    /** A "key=value" line with the escapes of the properties format. */
    private static String _propertyLine(String key, String value) throws IOException {
        Properties p = new Properties();
        p.setProperty(key, value);
        StringWriter out = new StringWriter();
        p.store(out, null);
        for (String line : out.toString().split("\\r?\\n")) {
            if (!line.startsWith("#") && line.length() > 0) {
                return line;
            }
        }
        return key + "=";
    }

    /** One database connection: vendor, host, port, database name, user and password. */
    public static class MDSDatabaseConnectionDescriptor {
        public String vendor;
        public String host = "localhost";
        public String port;
        public String dbName = "whd";
        public String username = "whd";
        public String password = "";
        /** The embedded database that comes with the help desk (backed up by FrontBaseBackupAgent). */
        public boolean isEmbedded;

        public MDSDatabaseConnectionDescriptor(String vendor) {
            this.vendor = vendor;
            this.isEmbedded = VENDOR_FRONTBASE.equals(vendor);
            this.port = defaultPort();
        }

        /** The name of the vendor's database product. */
        public String vendorName() {
            if (VENDOR_POSTGRESQL.equals(vendor)) return "PostgreSQL";
            if (VENDOR_MYSQL.equals(vendor)) return "MySQL";
            return "FrontBase (embedded)";
        }

        public String defaultPort() {
            if (VENDOR_POSTGRESQL.equals(vendor)) return "5432";
            if (VENDOR_MYSQL.equals(vendor)) return "3306";
            return "20020";
        }

        /** Every vendor needs the name of the database to connect to. */
        public boolean requiresDBName() {
            return true;
        }

        /** The JDBC URL of the connection. */
        public String jdbcUrl() {
            String hostPort = _nonNull(host).trim() + ":" + (MDSUtils.isEmptyOrNullString(port) ? defaultPort() : port.trim());
            if (VENDOR_POSTGRESQL.equals(vendor)) {
                return "jdbc:postgresql://" + hostPort + "/" + _nonNull(dbName).trim();
            }
            if (VENDOR_MYSQL.equals(vendor)) {
                // the MariaDB driver serves jdbc:mysql: URLs only when asked to
                return "jdbc:mysql://" + hostPort + "/" + _nonNull(dbName).trim() + "?permitMysqlScheme";
            }
            return "jdbc:FrontBase://" + hostPort + "/" + _nonNull(dbName).trim();
        }

        /** The JDBC driver class of the vendor. */
        public String driverClassName() {
            if (VENDOR_POSTGRESQL.equals(vendor)) return "org.postgresql.Driver";
            if (VENDOR_MYSQL.equals(vendor)) return "org.mariadb.jdbc.Driver";
            return "com.frontbase.jdbc.FBJDriver";
        }

        /** Readable description, e.g. "PostgreSQL database 'whd' on localhost". */
        public String databaseDescription() {
            return vendorName() + " database '" + _nonNull(dbName) + "' on " + _nonNull(host);
        }

        /** The connection's settings: URL, username, password and driver. */
        public NSDictionary connectionDictionary() {
            NSMutableDictionary dict = new NSMutableDictionary();
            dict.setObjectForKey(jdbcUrl(), "URL");
            dict.setObjectForKey(_nonNull(username), "username");
            dict.setObjectForKey(_nonNull(password), "password");
            dict.setObjectForKey(driverClassName(), "driver");
            return dict;
        }

        /** Opens the connection and closes it again; throws when it cannot be opened. */
        public void assertConnection() throws SQLException, ClassNotFoundException {
            Class.forName(driverClassName());
            Connection connection = DriverManager.getConnection(jdbcUrl(), _nonNull(username), _nonNull(password));
            try {
                if (!connection.isValid(10)) {
                    throw new SQLException("Connection to " + databaseDescription() + " is not usable.");
                }
            } finally {
                connection.close();
            }
        }

        public String toString() {
            return databaseDescription();
        }
    }
}
