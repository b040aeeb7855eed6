/*
 * For each of four plugin ids, checks that the default registry builds an engine of the expected
 * class. The engine must carry the registry's own descriptor object, and each call must return a
 * new engine. The test also checks that there are exactly four descriptors, that the custom-links
 * descriptor has synchronization disabled, and that an unknown id yields null.
 */
package com.bravelin.whd.discovery;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.whd.discovery.ard.ARDDiscoveryEngine;
import com.bravelin.whd.discovery.casper.CasperDiscoveryEngine;
import com.bravelin.whd.discovery.custom.CustomLinksDiscoveryEngine;
import com.bravelin.whd.discovery.lanrev.LANrevDiscoveryEngine;

import org.junit.jupiter.api.Test;

/** The registry hands out a new engine of each of the four plugins, with its descriptor. */
public class DiscoveryRegistryTest {

	@Test
	void registryMakesEachEngine() {
		DiscoveryRegistry registry = DiscoveryRegistry.getDefaultInstance();
		Object[][] plugins = { { DiscoveryRegistry.ARD_PLUGIN_ID, ARDDiscoveryEngine.class },
			{ DiscoveryRegistry.CASPER_PLUGIN_ID, CasperDiscoveryEngine.class },
			{ DiscoveryRegistry.LANREV_PLUGIN_ID, LANrevDiscoveryEngine.class },
			{ DiscoveryRegistry.CUSTOM_LINKS_PLUGIN_ID, CustomLinksDiscoveryEngine.class } };
		for (Object[] p : plugins) {
			DiscoveryEngine engine = registry.pluginEngineForPluginId((Number) p[0]);
			assertEquals(p[1], engine.getClass());
			assertSame(registry.getDescriptor((Number) p[0]), engine.descriptor());
			// A second request for the same id must return a different engine instance, never a
			// cached one.
			assertNotSame(engine, registry.pluginEngineForPluginId((Number) p[0]));
		}
		assertEquals(4, registry.getDescriptors().count());
		assertTrue(registry.getDescriptor(DiscoveryRegistry.CUSTOM_LINKS_PLUGIN_ID).synchronizationDisabled);
		// An id with no registered plugin gives null rather than throwing.
		assertNull(registry.pluginEngineForPluginId(Integer.valueOf(99)));
	}
}
