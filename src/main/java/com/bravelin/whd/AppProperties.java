/*
 * Serves as the application's static configuration store. Settings load lazily from a properties
 * file the first time getProperty or setProperty runs, layered over the JVM system properties.
 * Typed accessors turn the raw strings into ports, flags, counts and folder paths, each with a
 * fixed fallback. The file location comes from propertiesFile, which depends on the
 * standard-deployment flag and on the WebObjects application path. The finger port and the batch
 * size limit are computed once and cached in static fields, so later property changes do not reach
 * them. The class also holds the version text, its digest and a ship timestamp for the version and
 * clock checks.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AppProperties {
    /**
     * Returned by appVersion and hashed by isVersionValid; it must change together with _ve, which
     * AppValidator prints for a given version.
     */
    private static String VERSION          = "9.1.6";
    /**
     * Digest text without its '{MD5}' prefix; isVersionValid adds the prefix before comparing it
     * with MD5.encrypt(VERSION).
     */
    private static String _ve              = "LWMxvFIaU61Auct/TlYiEg==";
    /**
     * Milliseconds since the epoch, used as the ship time by isClockAfterShipDate and
     * isDateBeforeShipDate.
     */
    private static long   _ms              = 1221772837395l;

    

    /**
     * Fallback for maxClients when WHDmax_clients is absent or not an integer.
     */
    public static final int DEFAULT_MAX_HOSTED_CLIENTS = 10000;
    
    /**
     * Property to specify max concurrent clients on this server.
     */
    public static final String MAX_CLIENTS = "WHDmax_clients";
    
    /**
     * Property to specify the SMTP server host.
     */
    public static final String SMTP_HOST_PROPERTY = "whd.smtp.host";
    /**
     * Property to specify the SMTP server port.
     */

    public static final String SMTP_PORT_PROPERTY = "whd.smtp.port";
    
    /**
     * Property to specify the fully qualified file path of the WHD '.properties' file.
     */
    public static final String CONFIG_FILE_PROPERTY            = "WHDconfig";
    /**
     * isHosted tests only whether this key is present, and isDemo and isLiveDemo do the same with
     * the demo keys, so any value, even 'false', turns the mode on.
     */
    public static final String HOSTED_PROPERTY                 = "WHDhosted";
    /**
     * Its value is never compared as text: isValidHosted hashes it, and showProps masks it.
     */
    public static final String HOSTED_PASSWORD                 = "WHDhostedPassword";
    public static final String DEMO_PROPERTY                   = "WHDdemo";
    public static final String LIVE_DEMO_PROPERTY              = "WHDliveDemo";
    /**
     * Read through getBooleanProperty, so only 'true', 'yes' or '1' enable test mode.
     */
    public static final String TEST_MODE_PROPERTY              = "TEST";
    public static final String SQL_DEBUG_PROPERTY              = "WHDsql";
    public static final String USE_TIMEOUT_COUNTERS            = "WHDtimeouts";
    public static final String EMAIL_CHECK_INTERVAL            = "WHDEmailCheckInterval";
    public static final String DAEMON_INTERVAL                 = "WHDDaemonInterval";
    public static final String CLEANUP_DAEMON_INTERVAL         = "WHDCleanupInterval";
    public static final String MESSAGE_CLOSER_INTERVAL         = "WHDMessageCloserInterval";
    public static final String HOST_NAME_PROPERTY              = "WHDhostName";
    public static final String SECURE_HOST_NAME_PROPERTY       = "WHDsecureHostName";
    /**
     * Property to specify whether or not to launch the application with a standard location to load
     * the WHD properties '.properties' file from.  Possible values:
     * <br/>'<code>true</code>', '<code>yes</code>', '<code>1</code>' --> standard deployment.
     * <br/>Anything else is considered not a standard deployment.
     */
    public static final String STD_DEPLOY = "whd.stdDeploy";
    public static final String DB_CONNECTIONS                  = "WHDconnections";
    /**
     * Property specifying whether concurrent transactions are allowed.
     */
    public static final String CONCURRENT_REQUESTS             = "WHDconcurrentRequests";
    /**
     * Property specifying the port for the finger server (-1 disables it).
     */
    public static final String FINGER_PORT                     = "WHDFingerPort";
    /**
     * Property specifying whether to ignore passwords sent by clients.
     */
    public static final String IGNORE_CLIENT_PASSWORD          = "WHDIgnoreClientPassword";
    /**
     * Property specifying interval for assets daemon to check for assets with expired alerts.
     */
    public static final String ASSET_ALERT_CHECK_INTERVAL      = "WHDAssetAlertCheckInterval";
    public static final String ACTIVITY_MONITOR_MAX_INACTIVITY = "WHDActivityMonitorMaxInactivity";
    /**
     * Property defining the set of privileged networks.
     */
    public static final String PRIVILEGED_NETWORKS             = "WHDPrivilegedNetworks";
    /**
     * Port WHD was started on.
     */
    public static final String URL_PORT                        = "WHDPort";
    public static final String URL_SSL_PORT                    = "WHDSecurePort";
    public static final String LABELS_FOLDER                   = "WHDLabelsFolder";
    public static final String UTF_16LE_BOM_CHARSET_NAME       = "MDS-UTF-16LE-BOM";
    /**
     * Property specifying whether to use Frontbase-style optimistic locking.
     */
    public static final String FRONTBASE_OPTIMISTIC_LOCKING = "WHDFrontbaseOptimisticLocking";

    /**
     * Returns -1 through getIntProperty when WHDPort is unset or not a plain integer; securePort
     * does the same for WHDSecurePort.
     */
    public static int insecurePort() {
        return getIntProperty(URL_PORT);
    }
    
    public static int securePort() {
        return getIntProperty(URL_SSL_PORT);
    }

    /**
     * Reads configProps directly instead of through getProperty, because init calls
     * propertiesFile, which calls this method, and going through getProperty before initialization
     * would re-enter init without end. Before the file is loaded only system properties answer, so
     * this flag is normally given as a -D option. 'true' and 'yes' match in any case, so 'YES'
     * counts and 'on' does not.
     */
    public static boolean isStandardDeployment() {
        String prop = configProps.getProperty(STD_DEPLOY);
        if (prop != null
                && (prop.toLowerCase().equals("true")
                || prop.toLowerCase().equals("yes")
                || prop.equals("1")))
            return true;
        
        return false;
    }
    
    public static boolean isWindows() {
        // Matches any os.name that begins with 'win', ignoring case.
        return System.getProperty("os.name").toLowerCase().startsWith("win");
    }
    
    /**
     * Verifies version text.  Validity means that the application version
     * matches up with a hardcoded MD5 hash.
     * 
     * @return flag indicating whether version text is valid.
     */
    public static boolean isVersionValid() {
        // MD5.encrypt returns the digest with a '{MD5}' prefix, which is why the prefix is added
        // to _ve here; changing VERSION without a matching _ve makes this false.
        return MD5.encrypt(VERSION).equals("{MD5}" + _ve);
    }

    /**
     * Find out if the current system clock is set after
     * this version's ship date.
     * 
     * @return true if the current time is after the ship date.
     */
    public static boolean isClockAfterShipDate() {
        Date now = new Date();
        // Strictly later: a clock exactly equal to _ms gives false.
        boolean isAfter = (now.getTime() > _ms);

        return isAfter;
    }

    /**
     * Find out if the specified date is before
     * this version's ship date.
     * 
     * @param date The date to check.
     * @return boolean
     */
    public static boolean isDateBeforeShipDate(Date date) {
        // Strictly earlier; a null date throws NullPointerException on getTime.
        boolean isBefore = (date.getTime() < _ms);
        
        return isBefore;
    }

    public static String appVersion() {
        return VERSION;
    }
    
    /**
     * Process-wide and never persisted here: false on each start, and only
     * setHasPerformedStartupDataUpdate changes it.
     */
    private static boolean _hasPerformedStartupDataUpdate = false;

    public static void setHasPerformedStartupDataUpdate(boolean flag) {
        _hasPerformedStartupDataUpdate = flag;
    }

    public static boolean hasPerformedStartupDataUpdate() {
        return _hasPerformedStartupDataUpdate;
    }
    
    public static boolean isHosted() {
        boolean _isHosted = (getProperty(HOSTED_PROPERTY) != null);
        return _isHosted;
    }
    /**
     * @return {@link #PRIVILEGED_NETWORKS}
     */
    public static String privilegedNetworks() {
        String ip = getProperty(PRIVILEGED_NETWORKS);
        // Falls back to the loopback address when the property is unset or empty.
        if (MDSUtils.isEmptyOrNullString(ip))
            ip = "127.0.0.1";
        
        return ip;
    }

    public static boolean isValidHosted() {
        String hostedPassword = getProperty(HOSTED_PASSWORD);
        // A missing password is hashed as the empty string rather than passed to MD5.encrypt as
        // null; the result must equal the stored digest, prefix included.
        hostedPassword = (hostedPassword == null) ? "" : hostedPassword;
        return "{MD5}Xj9ms4cCQIwd6WZSuslT5w==".equals(MD5.encrypt(hostedPassword));
    }

    public static String hostedHostName() {
        String hostName = getProperty(HOST_NAME_PROPERTY);
        // A null or empty value falls back to a fixed default host name; secureHostedHostName does
        // the same with its own default.
        if (MDSUtils.isEmptyOrNullString(hostName))
            hostName = "service.example";

        return hostName;
    }

    public static String secureHostedHostName() {
        String hostName = getProperty(SECURE_HOST_NAME_PROPERTY);
        if (MDSUtils.isEmptyOrNullString(hostName))
            hostName = "secure.service.example";

        return hostName;
    }

    public static boolean isDemo() {
        boolean _isDemo = (getProperty(DEMO_PROPERTY) != null);
        return _isDemo;
    }

    public static boolean isLiveDemo() {
        boolean _isDemo = (getProperty(LIVE_DEMO_PROPERTY) != null);
        return _isDemo;
    }

    /**
     * 
     * @return Maximum concurrent clients allowed on this server.
     */
    public static int maxClients() {
        // A missing key and an unparsable value, including an empty string, both yield 10000:
        // '500' gives 500 and 'abc' gives 10000. Negative numbers are returned as given.
        int maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
        String maxClientsStr = getProperty(MAX_CLIENTS);
        if (maxClientsStr != null) {
            try {
                maxClients = Integer.parseInt(maxClientsStr);
            } catch (NumberFormatException e) {
                maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
            }
        }
        
        return maxClients;
    }

    
    /**
     * JVM system properties are the defaults, so a -D option supplies any key the file lacks, and
     * a key in the file or set by setProperty overrides it. Loaded file entries and setProperty
     * calls share this one instance.
     */
    private static Properties configProps = new Properties(System.getProperties());
    
    public static String getProperty(String key, String defaultValue) {
        // Falls back to defaultValue only when the key is absent from both the file and the system
        // properties; an empty string is returned as is.
        String value = getProperty(key);
        
        if (value != null) {
            return value;
        }
        
        return defaultValue;
    }

    public static String getProperty(String key) {
        // Loads on first access. If loading fails, initialized stays false, so each later call
        // tries to read the file again.
        if(!initialized) {
            init();
        }

        return configProps.getProperty(key);
    }

    /**
     * Returns the integral value of <b>key</b> property.  If the property does not exist
     * or a value cannot be parsed out of it, then <tt>-1</tt> is returned.
     * 
     * @param key Property to look up.
     * @return value of property, or <tt>-1</tt> if not found.
     */
    public static int getIntProperty(String key) {
        // '8080' gives 8080, while null, '', ' 8080' (leading space) or '80.5' give -1; a result
        // of -1 therefore cannot be told apart from an explicit -1 value.
        int value = -1;
        String valueStr = getProperty(key);

        if (!MDSUtils.isEmptyOrNullString(valueStr)) {
            try {
                value = Integer.parseInt(valueStr);
            } catch (Exception e) {
                value = -1;
            }
        }
        
        return value;
    }

    public static boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        // An unset key gives defaultValue. A set key gives true only for 'true' or 'yes' in any
        // case or exactly '1', so 'no', '0' or '' give false even when the default is true.
        boolean value = defaultValue;

        String prop = getProperty(key);
        if (prop != null) {
            value = (prop.toLowerCase().equals("true")
                        || prop.toLowerCase().equals("yes")
                        || prop.equals("1"));
        }
        
        return value;
    }

    public static void setProperty(String key, String value) {
        if(!initialized) {
            init();
        }
        
        // A null key or value is logged, but the call carries on; a null value is stored as the
        // empty string, so readers get '' instead of a missing key.
        if (key == null || value == null) {
            _logger.error("INTERNAL ERROR: Setting AppProperty with key='" + key + "' value='" + value + "'");
        }
        
        if (value == null) {
            _logger.error("                Replacing null property value with empty String (\"\").");
            value = "";
        }
        
        configProps.setProperty(key, value);
    }
    
    public static File standardDeploymentConfFolder() throws IOException {
        // Valid only in standard deployment; otherwise it fails with RuntimeException rather than
        // guessing a folder.
        if (!isStandardDeployment())
            throw new RuntimeException("INTERNAL ERROR: Attempt to get conf folder while launched from non-standard deployment.");
        
        String whdDir;
        String path = WOApplication.application().path();
        File appFile = new File(path);
        
        // The canonical form resolves links and '..', so the parent walk below follows the real
        // location.
        appFile = new File(appFile.getCanonicalPath());

        // Climbs five levels above the bundle. For '/srv/whd/a/b/c/d/Helpdesk.woa' the four
        // getParentFile calls reach '/srv/whd/a' and getParent gives '/srv/whd', so the result is
        // '/srv/whd/conf'. A path with fewer ancestors makes getParentFile return null and throws
        // NullPointerException.
        whdDir = appFile.getParentFile().getParentFile().getParentFile().getParentFile().getParent();

        return new File(whdDir + File.separator + "conf" + File.separator);
    }
    
    public static File specialDeploymentPropertiesFile() {
        // Reads WHDconfig from the JVM system properties, not from configProps, since this runs
        // while the file is still being located.
        String configFile = System.getProperty(CONFIG_FILE_PROPERTY);
        
        if (configFile == null
                || "".equals(configFile.trim())) {
            // Without an explicit path, the file sits next to the bundle with '.properties'
            // appended, so '/apps/Helpdesk.woa' gives '/apps/Helpdesk.woa.properties'.
            configFile = WOApplication.application().path();
            
            // The reminder daemon shares the Helpdesk properties file.
            if (configFile.endsWith(RD_APP_NAME)) {
                // '/apps/WHDReminderDaemon.woa' becomes '/apps/Helpdesk.woa' before the suffix is
                // added; indexOf cuts at the first occurrence of the bundle name.
                configFile = configFile.substring(0, configFile.indexOf(RD_APP_NAME)) + HELPDESK_APP_NAME;
            }
            
            configFile += ".properties";
        }

        return new File(configFile);        
    }

    public static File propertiesFile() throws IOException {
        File configFile;
        
        // In standard deployment an explicit WHDconfig path wins, and otherwise the hidden
        // '.whd.properties' in the conf folder is used; non-standard deployments defer to
        // specialDeploymentPropertiesFile.
        if (isStandardDeployment()) {
            String configFileProp = System.getProperty(CONFIG_FILE_PROPERTY);
            
            if (!MDSUtils.isEmptyOrNullString(configFileProp)) {
                configFile = new File(configFileProp);
            } else {
                configFile = new File(standardDeploymentConfFolder().getCanonicalPath() + File.separator
                                    + ".whd.properties");
            }
        } else {
            configFile = specialDeploymentPropertiesFile();
        }
        
        return configFile;
    }

    public static String applicationFolder() {
        String applicationFolder = WOApplication.application().path();
        
        // Strip the application bundle name to get its parent folder.
        if (applicationFolder.endsWith(RD_APP_NAME)) {
            // The trailing separator stays, so '/apps/Helpdesk.woa' gives '/apps/'. Paths ending
            // in neither bundle name are returned unchanged.
            applicationFolder = applicationFolder.substring(0, applicationFolder.indexOf(RD_APP_NAME));
        }
        
        if (applicationFolder.endsWith(HELPDESK_APP_NAME)) {
            applicationFolder = applicationFolder.substring(0, applicationFolder.indexOf(HELPDESK_APP_NAME));
        }

        return applicationFolder;
    }
    
    private static final String FONTS_SUBFOLDER = "Contents" + File.separator
                                                + "Resources" + File.separator
                                                + "fonts";

    public static String fontsFolder() {
        // Relative to the running bundle: '<application path>/Contents/Resources/fonts'.
        return WOApplication.application().path() + File.separator +
                FONTS_SUBFOLDER;
    }

    private static void init() {
        String configFile = "<none>";
        
        try {
            // Exceptions other than IOException, such as a NullPointerException from the parent
            // walk in standardDeploymentConfFolder, are not caught here and reach the caller of
            // getProperty.
            InputStream in = new FileInputStream(propertiesFile());
            // load merges the file entries into configProps; the system-property defaults stay
            // underneath.
            try {
                configProps.load(in);
            } finally {
                in.close();
            }
            // Set only after a successful load, so an unreadable file leaves the class retrying on
            // each access with only system properties available.
            initialized = true;

            // propertiesFile is computed again just for this log message.
            _logger.info("Using properties file '" + propertiesFile() + "'");
        } catch (IOException e) {
            _logger.error("Could not load properties file: " + e, e);
        }
    }
    
    public static void showProps() {
        // propertyNames includes the system-property defaults, so the dump lists them along with
        // the file entries.
        Enumeration propNames = configProps.propertyNames();
        
        _logger.error("Using the following configuration properties:");
        while (propNames.hasMoreElements()) {
            String key = (String) propNames.nextElement();
            // The hosted password is masked; every other value is logged at error level.
            String value = HOSTED_PASSWORD.equals(key) ? "********" : getProperty(key);
            _logger.error(key + "=" + value);
        }
    }
    
    /**
     * 
     * @return flag indicating whether concurrent web requests are allowed
     */
    public static boolean isConcurrentRequestsAllowed() {  
        // Defaults to true, so concurrent requests stay allowed until the property is set to
        // something other than 'true', 'yes' or '1'.
        return getBooleanProperty(CONCURRENT_REQUESTS, true);
    }
        
    /**
     * Cache for fingerPort. Once filled it is kept for the life of the JVM, so later changes to
     * WHDFingerPort have no effect.
     */
    private static Number _fingerPort = null;
    
    public static int fingerPort() {
        if (_fingerPort == null) {
            // The port defaults to 79. A value of -1 is logged as disabling the finger server, any
            // other integer is taken as the port, and an unparsable value keeps 79.
            int port = 79;
            String portStr = getProperty(FINGER_PORT);
            
            if (portStr != null) {
                try {
                    port = Integer.parseInt(portStr);
                    if (port == -1)
                        _logger.info("-1 specified for finger port. Finger server disabled.");
                    else
                        _logger.info("Using port " + port + " for finger server.");
                } catch (NumberFormatException ignored) {
                    _logger.error("Invalid finger port specified for WHDFingerPort. Will attempt to use 79.");
                }
            }
            
            _fingerPort = new Integer(port);
        }
        
        return _fingerPort.intValue();
    }
    
    public static int dbConnectionCount() {
        // -1 means unset or unparsable; a parse failure is logged with the offending text.
        int count = -1;
        
        String countStr = getProperty(DB_CONNECTIONS);
        
        if (countStr != null) {
            try {
                count = Integer.parseInt(countStr); 
            } catch (NumberFormatException e) {
                _logger.error("Could not parse DB connection count from '" + countStr + "': " + e);
            }
        }
        
        return count;
    }
    
    public static boolean isTestMode() {
        return getBooleanProperty(TEST_MODE_PROPERTY);
    }
    
    public static boolean isSqlDebugMode() {
        return getBooleanProperty(SQL_DEBUG_PROPERTY);
    }
    
    public static String helpMessagesFilePath() {
        // Only test mode has a lookup; in any other mode the method always throws
        // RuntimeException.
        if (isTestMode()) {
            String helpMessagesFile = WOApplication.application().path();
        
            try {
                // Cuts the application path at the first 'build/', so
                // '/work/whd/build/Helpdesk.woa' becomes '/work/whd/', and the labels path is
                // added under it. Without 'build/', indexOf returns -1 and substring throws, which
                // is turned into a RuntimeException that carries the path.
                helpMessagesFile = helpMessagesFile.substring(0, helpMessagesFile.indexOf("build/"));
            } catch (StringIndexOutOfBoundsException e) {
                _logger.error("Could not find help messages properties file");
                throw new RuntimeException("Could not find help messages properties file.  Application path: " + helpMessagesFile);
            }
        
            helpMessagesFile += "Resources/labels/" + LocalizationUtils.HELP_MESSAGES_FILE_NAME + ".properties";
            _logger.info("Using Help Messages File '" + helpMessagesFile + "'");
            return helpMessagesFile;        
        } else {
            throw new RuntimeException("Could not find help messages properties file");
        }
    }
    
    // ---------------------------------------------------------------
    //  Batch size limits for list processing
    // ---------------------------------------------------------------
    public static final Integer          MAX_POSSIBLE_BATCH_SIZE  = new Integer(1000);
    public static final Integer          DEMO_MAX_BATCH_SIZE  = new Integer(100);
    public static final Integer          HOSTED_MAX_BATCH_SIZE  = new Integer(250);
    /**
     * Filled by maxAllowableBatchSize on first use and never reset.
     */
    private static Integer              _maxAllowableBatchSize = null;
    
    public static Integer maxAllowableBatchSize() {
        if (_maxAllowableBatchSize == null) {
            // Demo mode takes precedence over hosted: a server with both keys gets 100, a hosted
            // one alone gets 250, and any other gets 1000.
            if (isDemo())
                _maxAllowableBatchSize = DEMO_MAX_BATCH_SIZE;
            else if (isHosted())
                _maxAllowableBatchSize = HOSTED_MAX_BATCH_SIZE;
            else
                _maxAllowableBatchSize = MAX_POSSIBLE_BATCH_SIZE;
        }
        
        return _maxAllowableBatchSize;
    }

    /**
     * @return value of {@link AppProperties#IGNORE_CLIENT_PASSWORD} property.
     */
    public static boolean ignoreClientPassword() {
        return getBooleanProperty(IGNORE_CLIENT_PASSWORD);
    }

    /**
     * @return value of {@link AppProperties#FRONTBASE_OPTIMISTIC_LOCKING} property.
     */
    public static boolean frontbaseOptimisticLocking() {
        return getBooleanProperty(FRONTBASE_OPTIMISTIC_LOCKING);
    }
    public static final String DB_MODEL_NAME                    = "dbwhd";
    /**
     * Bundle names that specialDeploymentPropertiesFile and applicationFolder look for at the end
     * of the application path.
     */
    public static final String RD_APP_NAME = "WHDReminderDaemon.woa";
    public static final String HELPDESK_APP_NAME = "Helpdesk.woa";

	public static URL[] urlsToSearchForLabels() {
	    // WHDLabelsFolder overrides the default, which is the folder above the application bundle.
	    File labelsDir = new File(getProperty(LABELS_FOLDER,
	                        WOApplication.application().path() + File.separator + ".." + File.separator));
	    
	    try {
	        // If canonicalization fails, the uncanonical path is kept and only a warning is
	        // logged.
	        labelsDir = new File(labelsDir.getCanonicalPath());
	    } catch (IOException e) {
	        _logger.warn("INTERNAL ERROR: Could not get canonical path from " + labelsDir);
	    }
	    
	    try {
	        URL[] urls;
	        
	        // In standard deployment the conf folder comes first in the array, ahead of the labels
	        // folder.
	        if (isStandardDeployment())
	            urls = new URL[] { standardDeploymentConfFolder().toURL(), labelsDir.toURL() };
	        else
	            urls = new URL[] { labelsDir.toURL() };
	        
	        return urls;
	    } catch (IOException e) {
            // An IOException from standardDeploymentConfFolder or toURL ends in a
            // RuntimeException, so callers never receive a partial array.
            _logger.error(e, e);
	        throw new RuntimeException("ERROR: Unable to get file URLs for labels folders: " + e, e);
	    }
	}

	protected static Logger _logger = LoggerUtils.getLogger(AppProperties.class);
    /**
     * Set by init after a successful load; getProperty and setProperty check it before touching
     * configProps.
     */
    private static boolean initialized = false;
}
