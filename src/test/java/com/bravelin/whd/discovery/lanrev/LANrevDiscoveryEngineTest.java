/*
 * Checks synchronization from a LANrev database set up through DiscoveryTestDb. One run creates
 * assets for the two agents counted by default, and the test checks their fields, model,
 * manufacturer, printers and software. It then confirms that the virtual machine stays out unless
 * the connection includes virtual machines, which raises the count to three. Assets are found by
 * discovery key within the connection's own editing context.
 */
package com.bravelin.whd.discovery.lanrev;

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

/** Assets synchronized from a LANrev database in MariaDB (enums, printers, software, virtual machines). */
public class LANrevDiscoveryEngineTest {
	private static DiscoveryTestDb db;

	@BeforeAll
	static void setUp() throws Exception {
		HelpDeskDBLoader.createOrUpdateDatabase(null);
		db = new DiscoveryTestDb("lanrevtest", "lanrev.sql");
	}

	@AfterAll
	static void tearDown() throws Exception {
		db.drop();
	}

	/**
	 * Returns null instead of failing when nothing matches, so the test can assert that the
	 * virtual machine, LR-0003, got no asset.
	 */
	static Asset asset(DiscoveryConnection conn, String key) {
		NSArray found = EOUtilities.objectsMatchingKeyAndValue(conn.editingContext(), "Asset", "discoveryKey", key);
		for (int i = 0; i < found.count(); i++)
			if (((Asset) found.objectAtIndex(i)).valueForKey("discoveryConnection") == conn) return (Asset) found.objectAtIndex(i);
		return null;
	}

	@Test
	void synchronizeReadsAgentsAndSkipsVirtualMachines() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext("lanrevTest");
		DiscoveryConnection conn = db.connection(ec, DiscoveryRegistry.LANREV_PLUGIN_ID);
		assertTrue(conn.createDiscoveryEngine() instanceof LANrevDiscoveryEngine);
		// The default count leaves out the virtual machine in the source.
		assertEquals(2, conn.createDiscoveryEngine().getAssetCount());
		new AssetSynchronizer(conn, new MDSProgressStatus(), new ObjectWrapper<Boolean>(Boolean.FALSE)).synchronize();

		Asset mac = asset(conn, "LR-0001");
		assertEquals("SNLR1", mac.assetNumber());
		assertEquals("10.1.0.1", mac.valueForKey("networkAddress"));
		assertEquals("lr-mac", mac.valueForKey("networkName"));
		assertEquals("iMac (20-inch)", mac.valueForKeyPath("model.modelName"));
		assertEquals("Apple, Inc.", mac.valueForKeyPath("model.manufacturer.fullName"));
		// Printer names are joined with a newline, in the order shown.
		assertEquals("P2\nLaserWriter", mac.valueForKey("linkedPeripherals"));
		assertTrue(((String) mac.valueForKey("installedSoftware")).contains("Safari"), (String) mac.valueForKey("installedSoftware"));

		Asset pc = asset(conn, "LR-0002");
		// No serial number for this agent, so the MAC address becomes the asset number.
		assertEquals("00:bb:00:00:00:02", pc.assetNumber());
		assertEquals("Dell Inc.", pc.valueForKeyPath("model.manufacturer.fullName"));
		assertNull(asset(conn, "LR-0003"));

		// Set in memory only; a new engine sees the change and counts the virtual machine too, and
		// the revert below discards it.
		conn.setIncludeVirtualMachines(Integer.valueOf(1));
		assertEquals(3, conn.createDiscoveryEngine().getAssetCount());
		ec.revert();
	}
}
