/*
 * Sets up and maintains the help-desk database. createOrUpdateDatabase first points every loaded
 * model at the saved connection and has the coordinator create missing tables. It then either
 * builds a full starter data set in one editing context or passes every subscriber through
 * ensureSubscriberData, and it records the application version only after one of those two paths
 * has run. Progress goes through _status, which logs each message and, when a status object is
 * given, reports it as a count out of a total. The create and update paths each save once at the
 * end, and on a runtime failure they revert and rethrow. generateModelFiles separately reads the
 * model resource as a property list and writes it out as an .eomodeld folder.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimePeriod;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Loads the help-desk model for the database described by the saved connection descriptor,
 * creates the initial data of a new database (subscriber, preference, administrator tech, status,
 * priority and request types...) or brings an older one up to date, and writes the model out as
 * model files.
 */
public class HelpDeskDBLoader {

    private static Logger _logger = LoggerUtils.getLogger(HelpDeskDBLoader.class);

    /** User name of the administrator tech of a new database. */
    public static final String ADMIN_USER_NAME = "admin";

    /** First password of the administrator tech of a new database (to be changed after the first login). */
    public static final String ADMIN_INITIAL_PASSWORD = "admin";

    /** Steps reported to the progress status while creating a database. */
    private static final int _CREATION_STEPS = 8;

    /**
     * Loads the model group of the application for the currently saved database connection: the
     * model is read from its resource on first use, and its connection dictionary becomes that of
     * the saved connection, so the records are read from and saved to that database.
     */
    public static synchronized void loadModelsWithPrototypeReplacement() {
        // The descriptor's connection dictionary is set on every model in the default group,
        // replacing whatever connection each model carried before.
        MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor =
                new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor();
        EOModelGroup group = EOModelGroup.defaultGroup();
        for (Enumeration e = group.models().objectEnumerator(); e.hasMoreElements();) {
            ((EOModel) e.nextElement()).setConnectionDictionary(descriptor.connectionDictionary());
        }
        // _allEntities is used here only to count entities for the log line.
        _logger.info("Loaded model (" + group._allEntities().size() + " entities) for " + descriptor.databaseDescription());
    }

    /**
     * Makes the tables the database lacks, then creates the initial data when the database holds
     * none, else brings the data up to the running version; then records the version in
     * DatabaseInfo.
     */
    public static synchronized void createOrUpdateDatabase(MDSProgressStatus status) {
        // The models must point at the saved connection before tables are created or DatabaseInfo
        // is consulted, or those steps would use the models' previous connection.
        loadModelsWithPrototypeReplacement();
        // Tables come before the checks so that the checks and the inserts below have their
        // tables.
        EOObjectStoreCoordinator.defaultCoordinator()._createMissingTables();
        // Exactly one branch runs. Only the up-to-date branch returns early, so the version is
        // recorded only after a create or an update.
        if (DatabaseInfo.isUninitializedDatabase()) {
            _createDatabase(status);
        } else if (!DatabaseInfo.dbIsUpToDate()) {
            _updateDatabase(status);
        } else {
            // Reported as 1 of 1 so that a progress display shows completion.
            _status(status, "Database is up to date.", 1, 1);
            return;
        }
        DatabaseInfo.recordVersion(AppProperties.appVersion());
    }

    /**
     * Always logs the message at info level. A null status is allowed and only skips the progress
     * report.
     */
    private static void _status(MDSProgressStatus status, String msg, int current, int stop) {
        _logger.info(msg);
        if (status != null) {
            status.setStatusStopCount(stop);
            status.setStatusCurrentCount(current);
            status.setStatus(msg);
        }
    }

    private static void _createDatabase(MDSProgressStatus status) {
        // Every record created below goes into this one context. It is saved once at the end,
        // reverted on a runtime failure and always disposed.
        EOEditingContext ec = MDSEditingContext.newEditingContext("dbCreationEc");
        try {
            int step = 0;
            // Steps run 0 to 7 through step++. The save then reports 8 of 8, and so does the final
            // message.
            _status(status, "Creating account types...", step++, _CREATION_STEPS);
            // Through _clientTypeNamed, a type with this name that already exists is reused, not
            // duplicated. The Admin type (flag 1) is kept for the admin tech.
            ClientType adminType = _clientTypeNamed(ec, "Admin", 1);
            _clientTypeNamed(ec, "Tech", 0);

            _status(status, "Creating subscriber and preferences...", step++, _CREATION_STEPS);
            Subscriber subscriber = (Subscriber) EOUtilities.createAndInsertInstance(ec, "Subscriber");
            subscriber.setActive(new Integer(1));
            // The id is read once and copied into the subscriberId keys of the preference, zone,
            // admin and types below, alongside the relationships themselves.
            Number subscriberId = subscriber.id();

            Preference pref = (Preference) EOUtilities.createAndInsertInstance(ec, "Preference");
            pref.takeValueForKey(subscriberId, "subscriberId");
            // Links the preference on both sides, so subscriber.preference() answers it before the
            // save.
            subscriber.addObjectToBothSidesOfRelationshipWithKey(pref, "preference");
            pref.setLicenseName("");
            pref.setLicenseKey("");
            // Each new preference gets its own init code from Preference.newInitCode().
            pref.setInitCode(Preference.newInitCode());
            pref.takeValueForKey(Preference.SELF_ENROLL_DISABLED, "selfEnroll");
            pref.takeValueForKey(new Integer(0), "useDepartments");

            _status(status, "Creating business zone and mail account...", step++, _CREATION_STEPS);
            BusinessZone zone = (BusinessZone) EOUtilities.createAndInsertInstance(ec, "BusinessZone");
            zone.setName("Default");
            zone.setIsDefaultBoolean(true);
            // The default zone takes the JVM's default time zone ID, that is, the zone of the
            // machine that creates the database.
            zone.setTimeZone(TimeZone.getDefault().getID());
            // Business hours are stored as minute counts: 8 * 60 = 480 and 17 * 60 = 1020.
            zone.takeValueForKey(new Integer(8 * 60), "bizStartTime");
            zone.takeValueForKey(new Integer(17 * 60), "bizEndTime");
            zone.takeValueForKey(new Integer(0), "bizWeekendsIncluded");
            zone.takeValueForKey(subscriberId, "subscriberId");
            zone.setSubscriber(subscriber);
            pref.setDefaultBusinessZone(zone);

            EmailAccount account = (EmailAccount) EOUtilities.createAndInsertInstance(ec, "EmailAccount");
            // The mail account starts disabled (0). It is linked to the subscriber and also set as
            // the preference's account.
            account.setEmailEnabled(new Integer(0));
            subscriber.addObjectToBothSidesOfRelationshipWithKey(account, "emailAccounts");
            pref.takeValueForKey(account, "emailAccount");

            _status(status, "Creating status types...", step++, _CREATION_STEPS);
            // Eight status types get display orders 1 to 8. All but Pending (2) are stored under
            // their own preference key, and only Pending is left unreferenced.
            pref.takeValueForKey(_statusType(ec, subscriber, "Open", 1), "statusTypeOpen");
            _statusType(ec, subscriber, "Pending", 2);
            pref.takeValueForKey(_statusType(ec, subscriber, "Resolved", 3), "statusTypeResolved");
            pref.takeValueForKey(_statusType(ec, subscriber, "Closed", 4), "statusTypeClosed");
            pref.takeValueForKey(_statusType(ec, subscriber, "Cancelled", 5), "statusTypeCancelled");
            pref.takeValueForKey(_statusType(ec, subscriber, "Pending Approval", 6), "statusTypeNeedsApproval");
            pref.takeValueForKey(_statusType(ec, subscriber, "Approved", 7), "statusTypeApproved");
            pref.takeValueForKey(_statusType(ec, subscriber, "Approval Denied", 8), "statusTypeApprovalDenied");

            _status(status, "Creating priority types...", step++, _CREATION_STEPS);
            _priorityType(ec, subscriber, "Low", 1);
            PriorityType medium = _priorityType(ec, subscriber, "Medium", 2);
            _priorityType(ec, subscriber, "High", 3);
            _priorityType(ec, subscriber, "Urgent", 4);
            // Four priorities get orders 1 to 4, and Medium (order 2) becomes the preference's
            // default priority.
            pref.takeValueForKey(medium, "defaultPriority");

            _status(status, "Creating administrator account...", step++, _CREATION_STEPS);
            Tech admin = (Tech) EOUtilities.createAndInsertInstance(ec, "Tech");
            admin.takeValueForKey("Admin", "firstName");
            admin.takeValueForKey("Administrator", "lastName");
            admin.takeValueForKey(ADMIN_USER_NAME, "userName");
            admin.takeValueForKey("admin@localhost", "email");
            // stored as an MD5 digest, as the admin-only pages (LoggerLevelsPage) compare it
            admin.takeValueForKey(MD5.encrypt(ADMIN_INITIAL_PASSWORD), "password");
            admin.takeValueForKey(new Integer(0), "inactive");
            // Both the clientTypeId key and the clienttype relationship are set, so the admin is
            // linked whichever one is read.
            admin.takeValueForKey(adminType.valueForKey("id"), "clientTypeId");
            admin.takeValueForKey(adminType, "clienttype");
            admin.takeValueForKey(subscriberId, "subscriberId");
            // Adds the admin to the subscriber's techs on both sides.
            subscriber.addObjectToBothSidesOfRelationshipWithKey(admin, "techs");

            _status(status, "Creating tech groups and request types...", step++, _CREATION_STEPS);
            // The starter group is not admin-only. The admin is its manager and one of its techs,
            // and the three starter request types are routed to it.
            TechGroup general = _techGroup(ec, subscriber, "General Support", false);
            general.addObjectToBothSidesOfRelationshipWithKey(admin, "manager");
            general.addObjectToBothSidesOfRelationshipWithKey(admin, "techs");
            _problemType(ec, subscriber, "General", general);
            _problemType(ec, subscriber, "Hardware", general);
            _problemType(ec, subscriber, "Software", general);

            // the date formats users choose from (the mobile login picks "mm/dd/yy")
            _dateFormat(ec, "%m/%d/%y", "mm/dd/yy");
            _dateFormat(ec, "%m/%d/%Y", "mm/dd/yyyy");
            _dateFormat(ec, "%d/%m/%y", "dd/mm/yy");
            _dateFormat(ec, "%d/%m/%Y", "dd/mm/yyyy");
            _dateFormat(ec, "%Y-%m-%d", "yyyy-mm-dd");

            _status(status, "Creating account data...", step++, _CREATION_STEPS);
            // Runs the same additions an update makes, so a new subscriber also gets its refresh
            // flag, an Admin Only group and its field permissions.
            ensureSubscriberData(ec, subscriber);

            // Here step is 8, the same as _CREATION_STEPS, so "Saving..." and "Database created."
            // both report 8 of 8.
            _status(status, "Saving...", step, _CREATION_STEPS);
            ec.saveChanges();
            _status(status, "Database created.", _CREATION_STEPS, _CREATION_STEPS);
        } catch (RuntimeException e) {
            // Revert discards every object inserted above before the exception is rethrown to the
            // caller.
            ec.revert();
            throw e;
        } finally {
            ec.dispose();
        }
    }

    private static void _updateDatabase(MDSProgressStatus status) {
        EOEditingContext ec = MDSEditingContext.newEditingContext("dbUpdateEc");
        try {
            // Fetches every subscriber, with no qualifier and no sort order.
            NSArray subscribers = ec.objectsWithFetchSpecification(new EOFetchSpecification("Subscriber", null, null));
            int count = subscribers.count();
            for (int i = 0; i < count; i++) {
                Subscriber subscriber = (Subscriber) subscribers.objectAtIndex(i);
                // The total is count + 1 so that the save gets its own step. With 3 subscribers
                // the reports are 0/4, 1/4, 2/4, then Saving 3/4 and done 4/4. With none, Saving
                // is 0/1 and done is 1/1.
                _status(status, "Updating data of subscriber " + subscriber.id() + "...", i, count + 1);
                ensureSubscriberData(ec, subscriber);
            }
            _status(status, "Saving...", count, count + 1);
            ec.saveChanges();
            _status(status, "Database updated.", count + 1, count + 1);
        } catch (RuntimeException e) {
            ec.revert();
            throw e;
        } finally {
            ec.dispose();
        }
    }

    /**
     * Adds what a subscriber's data needs and lacks: its refresh flag, its admin-only tech group
     * and the field permissions of its preference. Returns whether anything was added.
     */
    static boolean ensureSubscriberData(EOEditingContext ec, Subscriber subscriber) {
        // Each of the checks below is independent. changed is true when any record was inserted,
        // and HelpDeskDataUpdater counts subscribers by it.
        boolean changed = false;
        if (subscriber.refreshFlag() == null) {
            RefreshFlag flag = (RefreshFlag) EOUtilities.createAndInsertInstance(ec, "RefreshFlag");
            subscriber.addObjectToBothSidesOfRelationshipWithKey(flag, "refreshFlag");
            changed = true;
        }
        // Uses the TechGroup model's named fetch "AdminOnly", bound to this subscriber. A single
        // result is enough to skip creating the group.
        NSArray adminGroups = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "TechGroup", "AdminOnly",
                new NSDictionary(subscriber, "subscriber"));
        if (adminGroups.count() == 0) {
            _techGroup(ec, subscriber, "Admin Only", true);
            changed = true;
        }
        Preference pref = subscriber.preference();
        // A subscriber without a preference gets only the refresh flag and the group check. All
        // permission steps are skipped.
        if (pref != null) {
            if (pref.clientPermission() == null) {
                pref.addObjectToBothSidesOfRelationshipWithKey(_permission(ec, "ClientPermission"), "clientPermission");
                changed = true;
            }
            if (pref.ticketPermission() == null) {
                pref.addObjectToBothSidesOfRelationshipWithKey(_permission(ec, "TicketPermission"), "ticketPermission");
                changed = true;
            }
            if (pref.assetPermission() == null) {
                // Asset permissions differ from the other two: they are visible (1) but not
                // editable (0), instead of all EDIT.
                EOEnterpriseObject assetPermission = EOUtilities.createAndInsertInstance(ec, "AssetPermission");
                assetPermission.takeValueForKey(new Integer(1), "clientVisible");
                assetPermission.takeValueForKey(new Integer(0), "clientEditable");
                pref.addObjectToBothSidesOfRelationshipWithKey(assetPermission, "assetPermission");
                changed = true;
            }
        }
        return changed;
    }

    /** A permission record whose fields are all editable. */
    private static Permission _permission(EOEditingContext ec, String entityName) {
        Permission permission = (Permission) EOUtilities.createAndInsertInstance(ec, entityName);
        // Each key of the permissionKeysToRecordKeys map, not each of its values, is written with
        // Permission.EDIT.
        for (Enumeration e = permission.permissionKeysToRecordKeys().allKeys().objectEnumerator(); e.hasMoreElements();) {
            permission.takeStoredValueForKey(Permission.EDIT, (String) e.nextElement());
        }
        return permission;
    }

    /** The client type with the given name, created (as admin type or not) when missing. */
    private static DateFormat _dateFormat(EOEditingContext ec, String format, String displayString) {
        // Inserts a new date format on every call, with no check for an existing one. The first
        // argument is the stored format and the second the label shown for it.
        DateFormat dateFormat = (DateFormat) EOUtilities.createAndInsertInstance(ec, "DateFormat");
        dateFormat.setFormat(format);
        dateFormat.setDisplayString(displayString);
        return dateFormat;
    }

    /**
     * Looks the type up by name among all client types, not per subscriber. A match is returned
     * unchanged even if its admin flag differs from adminType; otherwise a new type is inserted
     * with that flag.
     */
    private static ClientType _clientTypeNamed(EOEditingContext ec, String name, int adminType) {
        NSArray types = ec.objectsWithFetchSpecification(new EOFetchSpecification("ClientType",
                EOQualifier.qualifierWithQualifierFormat("name = %@", new NSArray(name)), null));
        if (types.count() > 0)
            return (ClientType) types.objectAtIndex(0);
        ClientType type = (ClientType) EOUtilities.createAndInsertInstance(ec, "ClientType");
        type.setName(name);
        type.setAdminType(new Integer(adminType));
        return type;
    }

    private static StatusType _statusType(EOEditingContext ec, Subscriber subscriber, String name, int displayOrder) {
        StatusType type = (StatusType) EOUtilities.createAndInsertInstance(ec, "StatusType");
        type.setStatusTypeName(name);
        type.setDisplayOrder(new Integer(displayOrder));
        // Resolved (3), Closed (4) and Cancelled (5) stay out of the ticket lists' default status filter.
        type.setListFilterType(new Integer(displayOrder >= 3 && displayOrder <= 5 ? 0 : 1));
        // Both the subscriberId key and the subscriber relationship are set on the new type.
        type.setSubscriberId(subscriber.id());
        type.setSubscriber(subscriber);
        return type;
    }

    private static PriorityType _priorityType(EOEditingContext ec, Subscriber subscriber, String name, int displayOrder) {
        PriorityType type = (PriorityType) EOUtilities.createAndInsertInstance(ec, "PriorityType");
        type.setPriorityTypeName(name);
        type.setDisplayOrder(new Integer(displayOrder));
        // Tech reminders default to every 1 day. Client reminders are set to 0 with the NEVER
        // unit, and the type is not deleted (0).
        type.setReminderInterval(new Integer(1));
        type.setReminderIntervalUnit(MDSTimePeriod.DAYS);
        type.setClientReminderInterval(new Integer(0));
        type.setClientReminderIntervalUnit(MDSTimePeriod.NEVER);
        type.setDeleted(new Integer(0));
        type.setSubscriberId(subscriber.id());
        type.setSubscriber(subscriber);
        return type;
    }

    private static TechGroup _techGroup(EOEditingContext ec, Subscriber subscriber, String name, boolean adminOnly) {
        TechGroup group = (TechGroup) EOUtilities.createAndInsertInstance(ec, "TechGroup");
        group.takeValueForKey(name, "name");
        // The adminOnly flag is stored as 1 or 0, the value the AdminOnly fetch in
        // ensureSubscriberData looks for.
        group.takeValueForKey(new Integer(adminOnly ? 1 : 0), "adminOnly");
        group.takeValueForKey(subscriber.id(), "subscriberId");
        subscriber.addObjectToBothSidesOfRelationshipWithKey(group, "techgroups");
        return group;
    }

    private static ProblemType _problemType(EOEditingContext ec, Subscriber subscriber, String name, TechGroup group) {
        ProblemType type = (ProblemType) EOUtilities.createAndInsertInstance(ec, "ProblemType");
        type.takeValueForKey(name, "problemTypeName");
        type.takeValueForKey(new Integer(0), "deleted");
        type.takeValueForKey(new Integer(0), "locked");
        type.takeValueForKey(subscriber.id(), "subscriberId");
        // Links the type to the subscriber and to its tech group, both on both sides. deleted and
        // locked start at 0.
        subscriber.addObjectToBothSidesOfRelationshipWithKey(type, "problemtypes");
        type.addObjectToBothSidesOfRelationshipWithKey(group, "techgroup");
        return type;
    }

    /**
     * Writes the model as model files into outputDir: a folder "&lt;model&gt;.eomodeld" holding
     * index.eomodeld (the entities and their classes), one "&lt;Entity&gt;.plist" per entity and
     * one "&lt;Entity&gt;.fspec" per entity with named fetch specifications.
     */
    public static void generateModelFiles(String outputDir) throws IOException {
        NSDictionary model = _modelPlist();
        // The folder is named after AppProperties.DB_MODEL_NAME with ".eomodeld" added, inside
        // outputDir.
        File modelDir = new File(outputDir, AppProperties.DB_MODEL_NAME + ".eomodeld");
        // Fails only when the folder neither exists nor can be made. Files in an existing folder
        // are overwritten.
        if (!modelDir.isDirectory() && !modelDir.mkdirs()) {
            throw new IOException("Could not create folder " + modelDir);
        }

        NSMutableArray entityList = new NSMutableArray();
        // Entities are listed in the dictionary's key order, which is not sorted here.
        for (Enumeration e = model.allKeys().objectEnumerator(); e.hasMoreElements();) {
            String entityName = (String) e.nextElement();
            NSDictionary entity = (NSDictionary) model.objectForKey(entityName);
            String className = (String) entity.objectForKey("className");
            // An entity without a className is written with MDSGenericRecord's class name, in both
            // the index and its plist.
            if (className == null)
                className = MDSGenericRecord.class.getName();

            NSMutableDictionary indexEntry = new NSMutableDictionary();
            indexEntry.setObjectForKey(entityName, "name");
            indexEntry.setObjectForKey(className, "className");
            entityList.addObject(indexEntry);

            // Works on a copy, so the model dictionary is left unchanged. The fetch specifications
            // are taken out of the copy so they go only to the .fspec file.
            NSMutableDictionary entityPlist = new NSMutableDictionary(entity);
            NSDictionary fetchSpecs = (NSDictionary) entityPlist.removeObjectForKey("fetchSpecifications");
            entityPlist.setObjectForKey(entityName, "name");
            entityPlist.setObjectForKey(className, "className");
            _writePlist(new File(modelDir, entityName + ".plist"), entityPlist);
            // An entity with no fetch specifications, or an empty set of them, gets no .fspec
            // file.
            if (fetchSpecs != null && fetchSpecs.count() > 0) {
                _writePlist(new File(modelDir, entityName + ".fspec"), fetchSpecs);
            }
        }

        NSMutableDictionary index = new NSMutableDictionary();
        index.setObjectForKey(AppProperties.DB_MODEL_NAME, "name");
        // The index also records the running application version.
        index.setObjectForKey(AppProperties.appVersion(), "applicationVersion");
        index.setObjectForKey(entityList, "entities");
        _writePlist(new File(modelDir, "index.eomodeld"), index);
        _logger.info("Wrote " + entityList.count() + " entities to " + modelDir);
    }

    /** The model resource as a property list: entity name to entity dictionary. */
    private static NSDictionary _modelPlist() throws IOException {
        // The resource is located through the class loader. When it is missing, the IOException
        // names it.
        InputStream in = HelpDeskDBLoader.class.getClassLoader().getResourceAsStream(EOModelGroup.MODEL_RESOURCE);
        if (in == null) {
            throw new IOException("Model resource " + EOModelGroup.MODEL_RESOURCE + " not found");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 and parsed. The top level must be a dictionary, or
            // the cast throws ClassCastException.
            return (NSDictionary) NSPropertyListSerialization.propertyListFromString(bytes.toString("UTF-8"));
        } finally {
            // The stream is closed even when reading or parsing fails.
            in.close();
        }
    }

    private static void _writePlist(File file, Object plist) throws IOException {
        // FileOutputStream truncates an existing file, so each write replaces the file's whole
        // contents, written as UTF-8.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            out.write(NSPropertyListSerialization.stringFromPropertyList(plist));
            // The file ends with a newline after the serialized property list.
            out.write("\n");
        } finally {
            out.close();
        }
    }
}
