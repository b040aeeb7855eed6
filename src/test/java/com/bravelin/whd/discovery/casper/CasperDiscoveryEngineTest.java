/*
 * Checks synchronization from a Casper database through a DiscoveryTestDb, which creates a
 * database from a script, runs SQL on it, builds a DiscoveryConnection for a plugin id and drops
 * the database. The first test reads the shared database and checks the fields, the related
 * location and the text lists built from it. The second works on its own copy, moves a computer to
 * a new id between two runs, and expects the same Asset object to survive. Both find assets
 * through a helper that filters by discovery key and by connection.
 */
package com.bravelin.whd.discovery.casper;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.discovery.AssetSynchronizer;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.DiscoveryTestDb;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Assets synchronized from a Casper database in MariaDB (latest report and location count). */
public class CasperDiscoveryEngineTest {
	/**
	 * Created once and shared by the tests that read it unchanged; the test that rewrites ids
	 * works on its own database instead.
	 */
	private static DiscoveryTestDb db;

	@BeforeAll
	static void setUp() throws Exception {
		HelpDeskDBLoader.createOrUpdateDatabase(null);
		db = new DiscoveryTestDb("caspertest", "casper.sql");
	}

	@AfterAll
	static void tearDown() throws Exception {
		db.drop();
	}

	static Asset asset(EOEditingContext ec, DiscoveryConnection conn, String key) {
		NSArray found = EOUtilities.objectsMatchingKeyAndValue(ec, "Asset", "discoveryKey", key);
		found = (NSArray) found.valueForKey("self");
		// Several test databases can give the same key, such as "1", so only the asset tied to
		// this connection counts; comparing by identity works because the asset and conn share one
		// editing context.
		for (int i = 0; i < found.count(); i++)
			if (((Asset) found.objectAtIndex(i)).valueForKey("discoveryConnection") == conn) return (Asset) found.objectAtIndex(i);
		// fail throws, so the return below is never reached and only satisfies the compiler.
		fail("no asset " + key);
		return null;
	}

	@Test
	void synchronizeReadsLatestReportAndLocation() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext("casperTest");
		DiscoveryConnection conn = db.connection(ec, DiscoveryRegistry.CASPER_PLUGIN_ID);
		assertTrue(conn.createDiscoveryEngine() instanceof CasperDiscoveryEngine);
		// Must not throw for the reachable database built in setUp.
		conn.createDiscoveryEngine().validateConnectionSettings();
		assertEquals(2, conn.createDiscoveryEngine().getAssetCount());
		new AssetSynchronizer(conn, new MDSProgressStatus(), new ObjectWrapper<Boolean>(Boolean.FALSE)).synchronize();

		// Casper assets are keyed by the computer id as text.
		Asset one = asset(ec, conn, "1");
		assertEquals("TAG-1", one.assetNumber());
		assertEquals("SNJSS1", one.serialNumber());
		assertEquals("10.1.0.1", one.valueForKey("networkAddress"));
		assertEquals("MacBook (13-inch)", one.valueForKeyPath("model.modelName"));
		assertEquals("Apple, Inc.", one.valueForKeyPath("model.manufacturer.fullName"));
		assertEquals("Main Building", one.valueForKeyPath("location.locationName"));
		assertEquals("R12", one.valueForKeyPath("room.roomName"));
		assertEquals("Design", one.valueForKeyPath("department.name"));
		String peripherals = (String) one.valueForKey("linkedPeripherals");
		// Peripheral details follow the name inside [color=gray]( ... )[/color].
		assertTrue(peripherals.contains("Laser [color=gray](PostScript - Hall)[/color]"), peripherals);
		assertTrue(peripherals.contains("Monitor [color=gray](Size: 24 inch, Bar Code 1: BC-9)[/color]"), peripherals);
		String software = (String) one.valueForKey("installedSoftware");
		// The operating system line comes first, with its version and build inside the gray
		// brackets.
		assertTrue(software.startsWith("Mac OS X [color=gray](10.5, build 9A581)[/color]"), software);
		// The script's "Wrong" software entry must not appear, which is how the test checks that
		// only the latest report is read.
		assertTrue(software.contains("Safari") && !software.contains("Wrong"), software);
		assertNotNull(one.valueForKey("purchaseDate"));

		Asset two = asset(ec, conn, "2");
		// Computer two has no asset tag, so its serial number becomes the asset number.
		assertEquals("SNJSS2", two.assetNumber());
		assertEquals("Lenovo", two.valueForKeyPath("model.manufacturer.fullName"));
		assertNull(two.valueForKey("location"));
	}

	@Test
	void computerReportedUnderNewIdKeepsItsAsset() throws Exception {
		// A separate database, so rewriting computer ids cannot disturb the shared one used by the
		// other test.
		DiscoveryTestDb moved = new DiscoveryTestDb("caspermove", "casper.sql");
		try {
			// Gives computer 1 a tag, MAC and serial (from report 11) that no other test database
			// uses. When its id changes, these values are what it still shares with the asset
			// created by the first run.
			moved.sql("update computers set asset_tag = 'TAG-MOVE', mac_address = '00:bb:00:00:00:01' where computer_id = 1;"
				+ "update hardware_reports set serial_number = 'SNMOVE' where report_id = 11");
			EOEditingContext ec = MDSEditingContext.newEditingContext("casperMove");
			DiscoveryConnection conn = moved.connection(ec, DiscoveryRegistry.CASPER_PLUGIN_ID);
			new AssetSynchronizer(conn, new MDSProgressStatus(), new ObjectWrapper<Boolean>(Boolean.FALSE)).synchronize();
			Asset one = asset(ec, conn, "1");

			// the computer is enrolled again in Casper and gets a new id
			for (String table : new String[] { "computers", "reports", "purchasing_information", "location_history" })
				moved.sql("update " + table + " set computer_id = 3 where computer_id = 1");
			new AssetSynchronizer(conn, new MDSProgressStatus(), new ObjectWrapper<Boolean>(Boolean.FALSE)).synchronize();

			// The same object now answers to key "3", so the asset was re-keyed rather than
			// replaced by a new one.
			assertSame(one, asset(ec, conn, "3"));
			// Key "1" has disappeared, yet the asset is not marked deleted.
			assertEquals(0, ((Number) one.valueForKey("deleted")).intValue());
		} finally {
			// Dropped in finally, so the extra database goes even when an assertion fails.
			moved.drop();
		}
	}
}
