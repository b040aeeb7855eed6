/*
 * Checks the custom-links plugin, which turns link descriptors defined per subscriber, and enabled
 * per technician, into tool buttons. The test adds three descriptors to the subscriber properties,
 * enables two for the admin tech, and asks for buttons for an unsaved asset and for a bare IP
 * address. The url field of each button has its %tag% and <tag> placeholders replaced by
 * URL-encoded asset values. All objects are made in one editing context and reverted at the end.
 */
package com.bravelin.whd.discovery.custom;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Asset;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.junit.jupiter.api.Test;

/** Per-technician custom tool links with the asset's values put in for their tags. */
public class CustomLinksDiscoveryEngineTest {

	@Test
	void enabledLinksBecomeButtonsWithTagsReplaced() {
		HelpDeskDBLoader.createOrUpdateDatabase(null);
		EOEditingContext ec = MDSEditingContext.newEditingContext("linksTest");
		Subscriber sub = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
		Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", HelpDeskDBLoader.ADMIN_USER_NAME);
		DiscoveryRegistry registry = DiscoveryRegistry.getDefaultInstance();
		DiscoveryRegistry.DiscoveryDescriptor descriptor = registry.getDescriptor(DiscoveryRegistry.CUSTOM_LINKS_PLUGIN_ID);
		DiscoveryEngine engine = registry.pluginEngineForPluginId(DiscoveryRegistry.CUSTOM_LINKS_PLUGIN_ID);
		// The preference object is created in ec and never saved, so the revert at the end removes
		// it.
		SubscriberPluginPreference spp = registry.createSubscriberPluginPreferenceObjectForDescriptorAndSubscriber(ec, descriptor, sub);

		CustomLinksDiscoveryEngine.CustomLinksSubscriberProperties subProps =
			(CustomLinksDiscoveryEngine.CustomLinksSubscriberProperties) engine.perSubscriberProperties(spp);
		// The last argument decides the button target: vnc (true) gets WHDAssetTool, the warranty
		// link (false) gets _self, as checked below.
		LinkDescriptor vnc = new LinkDescriptor("VNC", "vnc://%ip_address%/", "vnc.png", true);
		// Uses both placeholder forms, <serial_number> and %ASSET_NUMBER%, the second in upper
		// case.
		LinkDescriptor serial = new LinkDescriptor("Warranty", "http://example.com/w?sn=<serial_number>&a=%ASSET_NUMBER%", "w.png", false);
		// Never enabled below, so it must never produce a button.
		LinkDescriptor hidden = new LinkDescriptor("Hidden", "http://example.com/%mac_address%", "h.png", false);
		subProps.addToLinkDescriptors(vnc);
		subProps.addToLinkDescriptors(serial);
		subProps.addToLinkDescriptors(hidden);
		// Ids come back in the order the descriptors were added, and the next line checks that
		// they increase.
		assertEquals(new NSArray(new Object[] { vnc.id(), serial.id(), hidden.id() }), subProps.linkDescriptorIds());
		assertTrue(vnc.id() < serial.id() && serial.id() < hidden.id());

		CustomLinksDiscoveryEngine.CustomLinksTechProperties techProps =
			(CustomLinksDiscoveryEngine.CustomLinksTechProperties) engine.perTechProperties(admin, subProps);
		// Only vnc and the warranty link are enabled for the admin.
		techProps.addToEnabledToolIds(Integer.valueOf(vnc.id()));
		techProps.addToEnabledToolIds(Integer.valueOf(serial.id()));

		// Left unsaved; only its in-memory values feed the placeholders.
		Asset asset = (Asset) EOUtilities.createAndInsertInstance(ec, "Asset");
		asset.takeValueForKey("10.0.0.7", "networkAddress");
		asset.takeValueForKey("A 1", "assetNumber");
		NSArray buttons = techProps.nativeToolButtonsForAsset(asset);
		// no serial number: the warranty link cannot be made
		assertEquals(1, buttons.count());
		DiscoveryEngine.NativeToolButton b = (DiscoveryEngine.NativeToolButton) buttons.objectAtIndex(0);
		assertEquals("vnc://10.0.0.7/", b.url());
		assertEquals("WHDAssetTool", b.target());

		asset.takeValueForKey("S/N 9", "serialNumber");
		buttons = techProps.nativeToolButtonsForAsset(asset);
		assertEquals(2, buttons.count());
		// Values are URL-encoded: "S/N 9" becomes S%2FN+9 and "A 1" becomes A+1.
		assertEquals("http://example.com/w?sn=S%2FN+9&a=A+1", ((DiscoveryEngine.NativeToolButton) buttons.objectAtIndex(1)).url());
		assertEquals("_self", ((DiscoveryEngine.NativeToolButton) buttons.objectAtIndex(1)).target());

		// With only an IP address, the warranty link is still returned, with its placeholders left
		// empty (sn=&a=). With an asset lacking a serial, the link was dropped instead.
		buttons = techProps.nativeToolButtonsForIpAddress("10.0.0.9");
		assertEquals("vnc://10.0.0.9/", ((DiscoveryEngine.NativeToolButton) buttons.objectAtIndex(0)).url());
		assertEquals("http://example.com/w?sn=&a=", ((DiscoveryEngine.NativeToolButton) buttons.objectAtIndex(1)).url());

		techProps.removeFromEnabledToolIds(Integer.valueOf(vnc.id()));
		// Disabling vnc leaves only the warranty button.
		assertEquals(1, techProps.nativeToolButtonsForIpAddress("10.0.0.9").count());
		ec.revert();
	}
}
