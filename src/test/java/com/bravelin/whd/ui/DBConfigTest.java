/*
 * Drives the database configuration panel's three steps and its backup action against real
 * PostgreSQL and MariaDB servers on localhost. Before any test runs, the WHDconfig system property
 * is pointed at a copy of the settings file under target, so step 1's writes go to the copy;
 * afterwards the original path is put back. Each panel is created by the running application from
 * a bare GET request. Tests that connect elsewhere reconnect to TestDatabase.NAME in a finally
 * block and then check the application's connection is validated, so later tests still find the
 * test database.
 */
package com.bravelin.whd.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.TestDatabase;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOUtilities;

import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Client;
import com.webobjects.eocontrol.EOEditingContext;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The database configuration panel. */
class DBConfigTest {
    /**
     * The original WHDconfig path, restored by restoreSettings.
     */
    static String savedConfig;
    /**
     * The copy that step 1 rewrites; the tests read it to check what was saved.
     */
    static Path config = Paths.get("target", "dbconfig-test.properties");

    /** The panel writes only a copy of the settings file under target/. */
    @BeforeAll
    static void useCopyOfSettings() throws Exception {
        // Starts the application, which panel() later reaches through WOApplication.application().
        LoginTest.app();
        savedConfig = System.getProperty("WHDconfig");
        // WHDconfig must be set, or Paths.get(null) throws; an old copy from an earlier run is
        // replaced.
        Files.copy(Paths.get(savedConfig), config, StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("WHDconfig", config.toString());
    }

    @AfterAll
    static void restoreSettings() {
        System.setProperty("WHDconfig", savedConfig);
    }

    /** The panel as Main shows it (not in the preference pane: it loads and checks the database), on PostgreSQL. */
    static DBConfigPanel panel(String db) {
        return panel(db, MDSDatabaseConnectionDescriptors.VENDOR_POSTGRESQL, "postgres");
    }

    static DBConfigPanel panel(String db, String vendor, String user) {
        Application app = (Application) WOApplication.application();   // started by useCopyOfSettings
        // A context made from a bare GET request to "/", with no headers or body, gives the page a
        // context without a real HTTP round trip.
        DBConfigPanel p = (DBConfigPanel) app.pageWithName("DBConfigPanel", app.createContextForRequest(new WORequest("GET", "/", "HTTP/1.1", null, null, null)));
        // False is the Main case, in which the panel loads and checks the database.
        p.isInPreferencePane = false;
        // Takes the descriptor whose vendor matches; if none matches, requestedDescriptor is left
        // as the panel set it.
        for (Object d : p.descriptors) {
            if (vendor.equals(((MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor) d).vendor)) p.requestedDescriptor = (MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor) d;
        }
        // Runs before the fields are filled in, so the host, name, user and empty password below
        // are the values submitted.
        p.step1UpdateFormForDBVendor();
        p.aHost = "localhost";
        p.aDBName = db;
        p.aUsername = user;
        p.aPassword = "";
        return p;
    }

    /** A working connection to an empty database is saved and leads to step 3 (create). */
    @Test
    void step1SavesAWorkingConnectionAndRefusesABadOne() throws Exception {
        // An empty database next to the test database; step 1 should accept it but ask for step 3
        // to create its contents.
        String empty = TestDatabase.NAME + "_empty";
        TestDatabase.postgres("create database " + empty);
        try {
            DBConfigPanel p = panel(empty);
            // A null result keeps the same page. The connection is not yet valid because step 3 is
            // still pending, and the dialog text is shown if the step is wrong.
            assertNull(p.step1Submit());
            assertFalse(p.isValidConnection);
            assertEquals("3", p.currentStep, p.dialogMessage.message());
            // Both the copied settings file and AppProperties now name the empty database.
            assertTrue(Files.readString(config).contains("whd.db.name=" + empty));
            assertEquals(empty, AppProperties.getProperty("whd.db.name"));

            // The nanoTime suffix gives a database name that does not exist, so the connection
            // fails and an error is shown.
            p = panel("no_such_db_" + System.nanoTime());
            assertNull(p.step1Submit());
            assertFalse(p.isValidConnection);
            assertTrue(p.dialogMessage.isShowingErrorMessage());
        } finally {
            // Reconnects to the test database before dropping the empty one; with (force) ends any
            // connections still open on it, so the drop does not fail.
            DBConfigPanel back = panel(TestDatabase.NAME);
            back.step1Submit();
            assertTrue(back.isValidConnection);
            TestDatabase.postgres("drop database " + empty + " with (force)");
        }
        assertTrue(LoginTest.app().isDatabaseConnectionValidated());
    }

    @Test
    void step2RefusesAWrongKeyAndKeepsTheTrial() {
        DBConfigPanel p = panel(TestDatabase.NAME);
        p.currentStep = "2";
        try {
            p.licenseName = "Someone";
            p.licenseKey = "NOT-A-KEY";
            assertNull(p.step2Register());
            assertFalse(p.isValidConnection);
            assertEquals("2", p.currentStep);
            assertTrue(p.dialogMessage.isShowingErrorMessage());
        } finally {
            // the trial: no licence name and key
            p.licenseName = "";
            p.licenseKey = "";
            p.step2Register();
        }
        assertTrue(p.isValidConnection, p.dialogMessage.message());
        assertFalse(LoginTest.main().showDBConfig);
    }

    @Test
    void step3RunsTheDatabaseUpdate() throws Exception {
        DBConfigPanel p = panel(TestDatabase.NAME);
        p.currentStep = "3";
        // The panel passes itself as callingComponent, which refresh returns to afterwards.
        DBUpdateProgress progress = (DBUpdateProgress) p.step3Continue();
        assertSame(p, progress.callingComponent);
        // Rendered as a page would be; the loop then polls isDone up to 300 times at 100 ms,
        // roughly 30 seconds, before the assertion.
        progress.generateResponse();
        for (int i = 0; i < 300 && !progress.isDone(); i++) Thread.sleep(100);
        assertTrue(progress.isDone());
        WOComponent next = progress.refresh();
        assertNotNull(next);
        assertFalse(p.dialogMessage.isShowingErrorMessage(), p.dialogMessage.message());
        // The in-progress flag is gone from globalInfo once the update ends.
        assertNull(LoginTest.app().globalInfo().objectForKey("isDbUpdateInProgress"));
        assertTrue(DatabaseInfo.dbIsUpToDate());
        // The admin tech exists after the update.
        assertNotNull(EOUtilities.objectMatchingKeyAndValue(((Session) p.session()).defaultEditingContext(), "Tech", "userName", "admin"));
    }

    /** On a new MariaDB database: step 1 asks for step 3, which makes the tables and the data; records then go there. */
    @Test
    void step3CreatesTheDatabaseOnMariaDB() throws Exception {
        String url = "jdbc:mariadb://localhost:3306/";
        // Connects as root with an empty password to the server itself and creates a database with
        // the test database's name.
        try (Connection c = DriverManager.getConnection(url, "root", "")) {
            c.createStatement().execute("create database " + TestDatabase.NAME);
        }
        try {
            // The MariaDB database is chosen through the MySQL vendor descriptor, as root.
            DBConfigPanel p = panel(TestDatabase.NAME, MDSDatabaseConnectionDescriptors.VENDOR_MYSQL, "root");
            assertNull(p.step1Submit());
            assertEquals("3", p.currentStep, p.dialogMessage.message());
            DBUpdateProgress progress = (DBUpdateProgress) p.step3Continue();
            progress.generateResponse();
            for (int i = 0; i < 300 && !progress.isDone(); i++) Thread.sleep(100);
            assertNotNull(progress.refresh());
            assertFalse(p.dialogMessage.isShowingErrorMessage(), p.dialogMessage.message());
            assertTrue(DatabaseInfo.dbIsUpToDate());

            // A client saved through the application must be readable both through EOF in another
            // context and by a plain JDBC count on the MariaDB server.
            Client saved = LoginTest.newClient(MDSEditingContext.newEditingContext("mariaSave"), "maria");
            EOEditingContext other = MDSEditingContext.newEditingContext("mariaFetch");
            assertEquals("maria", ((Client) EOUtilities.objectMatchingKeyAndValue(other, "Client", "userName", saved.userName())).firstName());
            try (Connection c = DriverManager.getConnection(url + TestDatabase.NAME, "root", "")) {
                ResultSet rows = c.createStatement().executeQuery("select count(*) from Client where userName = '" + saved.userName() + "'");
                rows.next();
                assertEquals(1, rows.getInt(1));
            }
        } finally {
            // Switches back to the PostgreSQL test database before the MariaDB one is dropped.
            panel(TestDatabase.NAME).step1Submit();
            try (Connection c = DriverManager.getConnection(url, "root", "")) {
                c.createStatement().execute("drop database if exists " + TestDatabase.NAME);
            }
        }
        assertTrue(LoginTest.app().isDatabaseConnectionValidated());
    }

    @Test
    void backupNowRunsTheBackupCommand() throws Exception {
        // The nanoTime suffix keeps output files from earlier runs from satisfying out.exists().
        File out = new File("target", "dbbackup-test-" + System.nanoTime() + ".txt");
        DBConfigPanel p = panel(TestDatabase.NAME);
        // Preference-pane mode, where the backup command comes from aPreference, here the
        // Preference with primary key 1.
        p.isInPreferencePane = true;
        p.aPreference = (Preference) EOUtilities.objectWithPrimaryKeyValue(p.ec(), "Preference", 1);
        // A command that writes the output file, then one that exits with status 3, which must
        // show an error.
        p.aPreference.setDbBackupCommand("echo backup > " + out.getPath());
        p.performBackupNow();
        assertTrue(out.exists(), p.dialogMessage.message());
        assertFalse(p.dialogMessage.isShowingErrorMessage(), p.dialogMessage.message());

        p.aPreference.setDbBackupCommand("exit 3");
        p.performBackupNow();
        assertTrue(p.dialogMessage.isShowingErrorMessage());
        // The command is cleared and saved so the stored preference does not keep a test command.
        p.aPreference.setDbBackupCommand(null);
        p.ec().saveChanges();
        out.delete();
    }
}
