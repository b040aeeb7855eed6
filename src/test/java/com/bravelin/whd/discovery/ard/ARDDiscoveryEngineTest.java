/*
 * Checks asset synchronization end to end, from an ARD-style PostgreSQL database into the help
 * desk's Asset records. setUp creates a database for this process and fills it from a SQL script
 * through the sql helper, and tearDown drops it. The single test builds a DiscoveryConnection that
 * points at that database and runs AssetSynchronizer.synchronize several times. Between runs it
 * edits the source rows to cover creating, updating, removing, a cancelled run and error
 * reporting. Assets are looked up through the asset helper, which demands exactly one match per
 * discovery key.
 */
package com.bravelin.whd.discovery.ard;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.discovery.AssetSynchronizer;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.MDSDiscoveryException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AssetSynchronizer.synchronize over ARDDiscoveryEngine reading a PostgreSQL database. */
public class ARDDiscoveryEngineTest {
	/**
	 * The process id in the name keeps test JVMs that share one server from colliding; pid 4242
	 * gives ardtest_4242.
	 */
	private static final String DB = "ardtest_" + ProcessHandle.current().pid();
	/**
	 * Base JDBC URL; either the maintenance database "postgres" or DB is appended to it.
	 */
	private static final String PG = "jdbc:postgresql://localhost:5432/";

	@BeforeAll
	static void setUp() throws Exception {
		// The help desk database is prepared first, so the later Subscriber lookup and Asset
		// writes have their tables.
		HelpDeskDBLoader.createOrUpdateDatabase(null);
		// CREATE DATABASE needs a connection to some other database, so this one opens against the
		// built-in postgres database.
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
			c.createStatement().execute("create database " + DB);
		}
		// The script path is relative, so the tests must run with the project root as working
		// directory.
		sql(new String(Files.readAllBytes(Paths.get("src/test/resources/discovery/ard.sql"))));
	}

	@AfterAll
	static void tearDown() throws Exception {
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
			// "if exists" keeps teardown from failing when setUp stopped before creating the
			// database, and "with (force)" ends sessions still connected so the drop can go
			// through.
			c.createStatement().execute("drop database if exists " + DB + " with (force)");
		}
	}

	static void sql(String script) throws Exception {
		try (Connection c = DriverManager.getConnection(PG + DB, "postgres", ""); Statement s = c.createStatement()) {
			// Whole-line "--" comments are stripped in multiline mode, then the text is split on
			// semicolons, so scripts may use ";" only as a statement separator. Blank pieces, such
			// as the one after the final semicolon, are skipped.
			for (String stmt : script.replaceAll("(?m)^--.*$", "").split(";"))
				if (stmt.trim().length() > 0) s.execute(stmt);
		}
	}

	/**
	 * Fails with the key as message unless exactly one Asset matches, so a duplicate created by a
	 * later run also fails here.
	 */
	static Asset asset(EOEditingContext ec, String key) {
		NSArray found = EOUtilities.objectsMatchingKeyAndValue(ec, "Asset", "discoveryKey", key);
		assertEquals(1, found.count(), key);
		return (Asset) found.objectAtIndex(0);
	}

	@Test
	void synchronizeCreatesUpdatesAndRemovesAssets() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext("ardTest");
		DiscoveryConnection conn = (DiscoveryConnection) EOUtilities.createAndInsertInstance(ec, "DiscoveryConnection");
		conn.setName("ARD " + DB);
		conn.setPluginId(DiscoveryRegistry.ARD_PLUGIN_ID);
		conn.setHost("localhost");
		conn.setPort(Integer.valueOf(5432));
		conn.setDatabaseName(DB);
		conn.setUserName("postgres");
		conn.setPassword("unused");
		// With DELETE as removal action, a computer missing from the source on a later run is
		// marked deleted rather than left alone, as the second run checks.
		conn.setOnRemovalAction(DiscoveryConnection.DELETE);
		// Subscriber 1 must exist once the help desk database has been loaded.
		Subscriber sub = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
		conn.setSubscriberId(sub.id());
		conn.addObjectToBothSidesOfRelationshipWithKey(sub, "subscriber");
		// Saved before synchronizing, so the connection row exists in the database when the
		// synchronizer runs.
		ec.saveChanges();

		assertTrue(conn.createDiscoveryEngine() instanceof ARDDiscoveryEngine);
		// Each createDiscoveryEngine call returns a new engine, and the script holds two
		// computers.
		assertEquals(2, conn.createDiscoveryEngine().getAssetCount());
		// One stop flag is shared by all three runs; setting it to TRUE later makes the third run
		// a cancelled one.
		ObjectWrapper<Boolean> stop = new ObjectWrapper<Boolean>(Boolean.FALSE);
		new AssetSynchronizer(conn, new MDSProgressStatus(), stop).synchronize();

		// Discovery keys here are the computers' MAC addresses.
		Asset one = asset(ec, "00:11:22:33:44:01");
		assertEquals("SNARD1", one.assetNumber());
		assertEquals("10.0.0.1", one.valueForKey("networkAddress"));
		assertEquals("mac-one", one.valueForKey("networkName"));
		assertEquals("PowerBook G4 Titanium", one.valueForKeyPath("model.modelName"));
		assertEquals("Apple, Inc.", one.valueForKeyPath("model.manufacturer.fullName"));
		assertEquals("Laser A\nLaser B", one.valueForKey("linkedPeripherals"));
		Asset two = asset(ec, "00:11:22:33:44:02");
		// Computer two has no serial number in the source, so its asset number falls back to its
		// MAC address.
		assertEquals("00:11:22:33:44:02", two.assetNumber());
		// A model identifier with no known name is kept as the model name.
		assertEquals("Unknown9,9", two.valueForKeyPath("model.modelName"));

		// second run: computer two is gone, computer one has a new host name
		sql("delete from systeminformation where computerid = '00:11:22:33:44:02';"
			+ "update systeminformation set value = 'mac-renamed' where propertyname = 'UnixHostName'");
		new AssetSynchronizer(conn, new MDSProgressStatus(), stop).synchronize();
		// A fresh editing context reads what the synchronizer saved instead of objects already
		// cached in ec.
		EOEditingContext check = MDSEditingContext.newEditingContext("ardCheck");
		assertEquals("mac-renamed", asset(check, "00:11:22:33:44:01").valueForKey("networkName"));
		assertEquals(0, ((Number) asset(check, "00:11:22:33:44:01").valueForKey("deleted")).intValue());
		// Computer two's rows were deleted from the source, so the DELETE removal action set
		// deleted to 1.
		assertEquals(1, ((Number) asset(check, "00:11:22:33:44:02").valueForKey("deleted")).intValue());

		// a cancelled run changes nothing
		sql("update systeminformation set value = 'mac-cancelled' where propertyname = 'UnixHostName'");
		// The flag is set before the run starts, so the hostname edit just made must not reach the
		// asset.
		stop.setObject(Boolean.TRUE);
		new AssetSynchronizer(conn, new MDSProgressStatus(), stop).synchronize();
		assertEquals("mac-renamed", asset(MDSEditingContext.newEditingContext("c"), "00:11:22:33:44:01").valueForKey("networkName"));

		// an empty source is an error, and wrong settings are reported
		sql("delete from systeminformation");
		stop.setObject(Boolean.FALSE);
		assertThrows(MDSDiscoveryException.class, () -> new AssetSynchronizer(conn, new MDSProgressStatus(), stop).synchronize());
		// This change stays in memory only; validateConnectionSettings must then report the
		// unknown database as an MDSDiscoveryException.
		conn.setDatabaseName("no_such_db_" + DB);
		assertThrows(MDSDiscoveryException.class, () -> conn.createDiscoveryEngine().validateConnectionSettings());
		// Reverting drops the unsaved database name; the connection saved earlier and the
		// synchronized assets stay in the database.
		ec.revert();
	}
}
