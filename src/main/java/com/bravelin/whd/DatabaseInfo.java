package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.util.license.InvalidKeySyntaxException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * State of the help-desk database: the versions it was created or updated to (one DatabaseInfo
 * record per creation or update, saved by HelpDeskDBLoader), whether it holds any data yet, and
 * the licence stored with the preference of subscriber 1.
 */
public class DatabaseInfo extends MDSGenericRecord {

    private static Logger _logger = LoggerUtils.getLogger(DatabaseInfo.class);

    /** Most job tickets a database may hold while it runs on the demo licence. */
    public static final int MAX_DEMO_TICKETS = 500;

    /** Id of the subscriber whose preference holds the licence of a non-hosted installation. */
    private static final Integer LICENSE_SUBSCRIBER_ID = new Integer(1);

    /** Version of the application the database was created or updated for. */
    public String version() {
        return (String) storedValueForKey("version");
    }

    /** When the database was created or updated to this version. */
    public NSTimestamp date() {
        return (NSTimestamp) storedValueForKey("date");
    }

    public String toString() {
        return "<DatabaseInfo version " + version() + " (" + date() + ")>";
    }

    /** Records that the database now is at the given version. */
    static void recordVersion(String version) {
        EOEditingContext ec = MDSEditingContext.newEditingContext("dbInfoVersionEc");
        try {
            DatabaseInfo info = (DatabaseInfo) EOUtilities.createAndInsertInstance(ec, "DatabaseInfo");
            info.takeStoredValueForKey(version, "version");
            info.takeStoredValueForKey(new NSTimestamp(), "date");
            ec.saveChanges();
        } finally {
            ec.dispose();
        }
        _logger.info("Database is at version " + version);
    }

    /**
     * The latest recorded version info, or null for a database never created or updated (one
     * without the tables of the model included).
     */
    public static DatabaseInfo latestDatabaseInfo() {
        EOEditingContext ec = MDSEditingContext.newEditingContext("dbInfoEc");
        try {
            EOFetchSpecification spec = new EOFetchSpecification("DatabaseInfo", null,
                    new NSArray(EOSortOrdering.sortOrderingWithKey("id", EOSortOrdering.CompareDescending)));
            spec.setFetchLimit(1);
            NSArray infos = ec.objectsWithFetchSpecification(spec);
            return infos.count() == 0 ? null : (DatabaseInfo) infos.objectAtIndex(0);
        } catch (IllegalStateException e) {
            _logger.info("No database version recorded: " + e.getMessage());
            return null;
        } finally {
            ec.dispose();
        }
    }

    /** Whether the database was created or updated for this version of the application. */
    public static boolean dbIsUpToDate() {
        DatabaseInfo info = latestDatabaseInfo();
        boolean upToDate = info != null && AppProperties.appVersion().equals(info.version());
        _logger.debug("dbIsUpToDate: " + upToDate + " (" + info + ", application " + AppProperties.appVersion() + ")");
        return upToDate;
    }

    /** Whether the database holds no subscriber yet (or not even its table), so that it must be initialized. */
    public static boolean isUninitializedDatabase() {
        EOEditingContext ec = MDSEditingContext.newEditingContext("dbInfoEc");
        try {
            EOFetchSpecification spec = new EOFetchSpecification("Subscriber", null, null);
            spec.setFetchLimit(1);
            return ec.objectsWithFetchSpecification(spec).count() == 0;
        } catch (IllegalStateException e) {
            _logger.info("Database without subscribers: " + e.getMessage());
            return true;
        } finally {
            ec.dispose();
        }
    }

    /** The licence name stored in the database ("" when none). */
    public static String licenseName(EOEditingContext ec) {
        return _storedLicense(ec)[0];
    }

    /** The licence key stored in the database ("" when none). */
    public static String licenseKey(EOEditingContext ec) {
        return _storedLicense(ec)[1];
    }

    /** The licence stored in the database, decoded and validated (the demo licence when no name is stored). */
    public static HelpDeskLicense licenseKeyObject(EOEditingContext ec) throws InvalidKeyException, InvalidKeySyntaxException {
        String[] license = _storedLicense(ec);
        return HelpDeskLicense.licenseForNameAndKey(license[0], license[1]);
    }

    /** Stores the licence name and key with the preference of subscriber 1 and saves it. */
    public static void setLicenseNameAndKey(String name, String key) {
        EOEditingContext ec = MDSEditingContext.newEditingContext("dbInfoLicenseEc");
        try {
            Preference pref = _licensePreference(ec);
            if (pref == null) {
                throw new IllegalStateException("Cannot store the license: the database has no preference for subscriber " + LICENSE_SUBSCRIBER_ID + ".");
            }
            pref.setLicenseName(name == null ? "" : name.trim());
            pref.setLicenseKey(key == null ? "" : key.trim());
            ec.saveChanges();
        } finally {
            ec.dispose();
        }
    }

    /** Whether the database holds more job tickets than the demo licence allows. */
    public static boolean isDemoExceeded(EOEditingContext ec) {
        boolean ownEc = (ec == null);
        if (ownEc)
            ec = MDSEditingContext.newEditingContext("dbInfoDemoEc");
        try {
            EOFetchSpecification spec = new EOFetchSpecification("JobTicket", null, null);
            spec.setFetchLimit(MAX_DEMO_TICKETS + 1);
            int count = ec.objectsWithFetchSpecification(spec).count();
            return count > MAX_DEMO_TICKETS;
        } finally {
            if (ownEc)
                ec.dispose();
        }
    }

    /** Licence name and key of the database ("" when none), read in ec or, if null, in a context of its own. */
    private static String[] _storedLicense(EOEditingContext ec) {
        boolean ownEc = (ec == null);
        if (ownEc)
            ec = MDSEditingContext.newEditingContext("dbInfoPrefEc");
        try {
            Preference pref = _licensePreference(ec);
            return pref == null ? new String[] { "", "" } : new String[] { pref.licenseName(), pref.licenseKey() };
        } finally {
            if (ownEc)
                ec.dispose();
        }
    }

    /** The preference holding the licence, or null when the database has none. */
    private static Preference _licensePreference(EOEditingContext ec) {
        EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("subscriberId = %@", new NSArray(LICENSE_SUBSCRIBER_ID));
        EOFetchSpecification spec = new EOFetchSpecification("Preference", qual, null);
        spec.setRefreshesRefetchedObjects(true);
        NSArray prefs = ec.objectsWithFetchSpecification(spec);
        return prefs.count() == 0 ? null : (Preference) prefs.objectAtIndex(0);
    }
}
