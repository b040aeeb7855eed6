/*
 * Checks the help desk importers for clients, locations, parts, inventory, purchase orders and
 * FAQs, plus the client and location exporters. importRows builds TSV text from each importer's
 * own header and passes it to performImport in a new editing context. Results are read back
 * through fresh contexts by one, and export writes the exporter's output to a string. setUp runs
 * once and shares the editing context, subscriber, preference, admin tech and a client number
 * custom field. The random prefix P keeps names from clashing with rows left by earlier runs.
 */
package com.bravelin.whd.importer;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterFeedback;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableDictionary;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The help desk importers' columns, through Importer.performImport and TsvExporter. */
public class ImportersTest {
	/**
	 * Shared by all tests; setUp and the billing-rate step save through it, while imports use
	 * contexts of their own.
	 */
	private static EOEditingContext ec;
	private static Subscriber subscriber;
	private static Preference pref;
	private static Tech admin;
	/**
	 * nanoTime modulo 100000 gives the suffix; a nanoTime ending in 123456789 yields "hi56789".
	 */
	private static final String P = "hi" + System.nanoTime() % 100000;
	/**
	 * The label also names the import column for the custom field, as in cfLabel + "=12.5".
	 */
	private static String cfLabel = "Budget " + P;

	@BeforeAll
	static void setUp() {
		HelpDeskDBLoader.createOrUpdateDatabase(null);
		ec = MDSEditingContext.newEditingContext("importersTest");
		subscriber = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
		pref = subscriber.preference();
		admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", HelpDeskDBLoader.ADMIN_USER_NAME);
		// A number custom field for clients
		CustomFieldDefinition def = (CustomFieldDefinition) EOUtilities.createAndInsertInstance(ec, "CustomFieldDefinition");
		def.takeValueForKey(CustomField.CLIENT_TYPE, "type");
		def.takeValueForKey(cfLabel, "label");
		def.takeValueForKey(Integer.valueOf(1), "dataType");
		// The display order falls between 90 and 98; the client test reads the stored value back
		// by this order.
		def.takeValueForKey(Integer.valueOf(90 + (int) (System.nanoTime() % 9)), "displayOrder");
		def.takeValueForKey(Integer.valueOf(0), "deleted");
		// Linked to the subscriber's preference before saving so the client importer offers the
		// field.
		def.addObjectToBothSidesOfRelationshipWithKey(pref, "preference");
		ec.saveChanges();
		// as CustomFieldDefinitionEditor.saveAction does: cached definitions (CustomFieldUtils) are dropped
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber, true);
	}

	/** Imports rows given as "column=value" cells (other cells blank), syncing on syncName; unknown related names create objects where the column allows it. */
	static void importRows(Importer imp, String syncName, String[]... rows) throws ImporterException {
		// Column names with their "*" markers removed, so rows can name them plainly; the text
		// below still starts with the header exactly as the importer writes it.
		List<String> cols = Arrays.asList(imp.header('\t').replace("*", "").split("\t"));
		StringBuilder text = new StringBuilder(imp.header('\t')).append('\n');
		for (String[] row : rows) {
			String[] cells = new String[cols.size()];
			Arrays.fill(cells, "");
			for (String cell : row) {
				// Split at the first "=", so a value may contain "=" but a column name may not.
				int eq = cell.indexOf('=');
				int i = cols.indexOf(cell.substring(0, eq));
				// An unknown column fails at once and lists the available columns.
				assertTrue(i >= 0, "no column " + cell + " in " + cols);
				cells[i] = cell.substring(eq + 1);
			}
			// Columns a row does not mention stay as empty cells between tabs.
			text.append(String.join("\t", cells)).append('\n');
		}
		// Subscriber and deleted=0 values passed as a fixed dictionary to every import.
		NSMutableDictionary filter = new NSMutableDictionary();
		filter.setObjectForKey(subscriber.id(), "subscriberId");
		filter.setObjectForKey(subscriber, "subscriber");
		filter.setObjectForKey(Integer.valueOf(0), "deleted");
		// With syncName null, cols.indexOf returns -1; the inventory imports rely on this.
		imp.performImport(MDSEditingContext.newEditingContext("s"), new NSData(text.toString().getBytes(StandardCharsets.UTF_8)),
			cols.indexOf(syncName), true, false, filter, new MDSProgressStatus(), false, false, new ImporterFeedback(),
			new NSMutableDictionary());
	}

	/**
	 * A fresh editing context sees only saved data and fails unless exactly one object matches.
	 */
	static EOEnterpriseObject one(String entity, String key, Object value) {
		NSArray found = EOUtilities.objectsMatchingKeyAndValue(MDSEditingContext.newEditingContext("c"), entity, key, value);
		assertEquals(1, found.count(), entity + " " + value);
		return (EOEnterpriseObject) found.objectAtIndex(0);
	}

	static String export(TsvExporter exporter, NSArray objects) throws Exception {
		WOResponse response = new WOResponse();
		WOContext context = new WOContext(null);
		exporter.performExport(objects, context, "UTF-8").appendToResponse(response, context);
		return response.contentString();
	}

	@Test
	void clientImportCreatesUpdatesAndExports() throws Exception {
		ClientImporter ci = new ClientImporter(pref, admin);
		String mail = P + "@example.com";
		// Syncs on e-mail; the two locations in the semicolon list are new names, and the custom
		// field column is named by its label.
		importRows(ci.importer(), "E-Mail", new String[] { "Last Name=Doe", "First Name=Jane", "User Name=" + P, "E-Mail=" + mail,
			"Location=" + P + "North", "Admin Locations (semicolon delimited)=" + P + "North;" + P + "South", cfLabel + "=12.5" });
		Client c = (Client) one("Client", "email", mail);
		assertEquals("Jane", c.valueForKey("firstName"));
		assertEquals(P + "North", c.valueForKeyPath("location.locationName"));
		assertEquals(2, c.adminContactLocations().count());
		// compareTo ignores scale, so 12.5 and a stored 12.50 still count as equal.
		assertEquals(0, new BigDecimal("12.5").compareTo(new BigDecimal(c.customFieldHandler().valueForCustomField(
			((CustomFieldDefinition) one("CustomFieldDefinition", "label", cfLabel)).displayOrder().intValue()).toString())));

		// update by e-mail; a bad number fails the row and leaves the client as it was
		importRows(ci.importer(), "E-Mail", new String[] { "E-Mail=" + mail, "Phone=555-1234" });
		assertThrows(ImporterException.class, () -> importRows(ci.importer(), "E-Mail",
			new String[] { "Last Name=Roe", "E-Mail=x" + mail, cfLabel + "=lots" }));
		// Checked in a fresh context, so only what reached the database counts.
		assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(MDSEditingContext.newEditingContext("c"), "Client", "email", "x" + mail).count());
		c = (Client) one("Client", "email", mail);
		assertEquals("555-1234", c.valueForKey("phone"));

		String tsv = export(ci.exporter(), new NSArray(c));
		String[] lines = tsv.split("\n");
		// The exported header matches the importer's, so an export can be imported again.
		assertEquals(ci.importer().header('\t'), lines[0]);
		// The -1 limit keeps trailing empty cells, so values keep their column positions.
		List<String> cells = Arrays.asList(lines[1].split("\t", -1));
		assertTrue(cells.contains(mail) && cells.contains("555-1234") && cells.contains("12.5"), lines[1]);
		// The order of the two admin locations is not fixed, so either order is accepted.
		assertTrue(cells.contains(P + "North;" + P + "South") || cells.contains(P + "South;" + P + "North"), lines[1]);

		// delete column marks the client deleted
		importRows(ci.importer(), "E-Mail", new String[] { "E-Mail=" + mail, "Delete? (Y/N)=Y" });
		assertEquals(1, ((Number) one("Client", "email", mail).valueForKey("deleted")).intValue());
	}

	@Test
	void locationImportWithAdminContactsAndExport() throws Exception {
		ClientImporter ci = new ClientImporter(pref, admin);
		String mail = P + "-loc@example.com";
		importRows(ci.importer(), "E-Mail", new String[] { "Last Name=Loc", "User Name=" + P + "loc", "E-Mail=" + mail });
		// Administrative contacts are named by e-mail or by user name, depending on the
		// preference.
		String label = pref.usingEmailAttribute() ? mail : P + "loc";

		// Saved before the import so the importer's own editing context can find the rate by name.
		com.bravelin.whd.BillingRate rate = (com.bravelin.whd.BillingRate) EOUtilities.createAndInsertInstance(ec, "BillingRate");
		rate.setName(P + "Rate");
		rate.takeValueForKey(subscriber.id(), "subscriberId");
		rate.takeValueForKey(Integer.valueOf(0), "deleted");
		rate.takeValueForKey(subscriber, "subscriber");
		ec.saveChanges();

		LocationImporter li = new LocationImporter(pref, admin);
		// Y/N columns become 1 and 0, as the costVisible and noteTimeVisible checks show.
		importRows(li.importer(), "Location Name", new String[] { "Location Name=" + P + "HQ", "City=Turin",
			"Business Zone=Default", "Administrative Contacts=" + label, "Store Parts? (Y/N)=Y", "Billing Rate=" + P + "Rate",
			"Cost Visible to Admins? (Y/N)=N", "Work Time Visible to Clients? (Y/N)=Y" });
		Location loc = (Location) one("Location", "locationName", P + "HQ");
		assertEquals(0, loc.costVisible().intValue());
		assertEquals(1, loc.noteTimeVisible().intValue());
		assertEquals("Turin", loc.valueForKey("city"));
		assertEquals(P + "Rate", loc.valueForKeyPath("billingRate.name"));
		assertEquals(label, ((NSArray) loc.valueForKeyPath("adminContacts." + (pref.usingEmailAttribute() ? "email" : "userName"))).lastObject());
		// An unknown administrative contact fails the import instead of creating someone.
		assertThrows(ImporterException.class, () -> importRows(li.importer(), "Location Name",
			new String[] { "Location Name=" + P + "HQ2", "Administrative Contacts=nobody-" + P }));

		String tsv = export(li.exporter(), new NSArray(loc));
		// The location name is the first exported column.
		assertTrue(tsv.split("\n")[1].startsWith(P + "HQ\t"), tsv);
		assertTrue(Arrays.asList(tsv.split("\n")[1].split("\t", -1)).contains(label), tsv);
	}

	@Test
	void partInventoryPoAndFaqImports() throws Exception {
		// The Office location is made not to store parts, for the inventory failure below.
		importRows(new LocationImporter(pref, admin).importer(), "Location Name",
			new String[] { "Location Name=" + P + "Store", "Store Parts? (Y/N)=Y" },
			new String[] { "Location Name=" + P + "Office", "Store Parts? (Y/N)=N" });
		importRows(new PartImporter(pref, admin).importer(), "Part Number", new String[] { "Part Number=" + P + "-1", "Name=Cable" });
		assertEquals("Cable", one("Part", "number", P + "-1").valueForKey("name"));

		InventoryImporter inv = new InventoryImporter(pref, admin);
		// The first two header columns name the part and the location; they are read from the
		// header instead of being spelled out.
		String[] partCols = inv.importer().header('\t').replace("*", "").split("\t");
		// Two rows for the same part and location add up, 3 + 2 = 5, instead of replacing each
		// other.
		importRows(inv.importer(), null, new String[] { partCols[0] + "=" + P + "-1", partCols[1] + "=" + P + "Store", "Count=3" },
			new String[] { partCols[0] + "=" + P + "-1", partCols[1] + "=" + P + "Store", "Count=2" });
		NSArray plp = (NSArray) one("Part", "number", P + "-1").valueForKey("partLocationParts");
		assertEquals(5, ((Number) ((EOEnterpriseObject) plp.lastObject()).valueForKey("count")).intValue());
		// Counting stock in a location that does not store parts must fail with that message.
		ImporterException e = assertThrows(ImporterException.class, () -> importRows(inv.importer(), null,
			new String[] { partCols[0] + "=" + P + "-1", partCols[1] + "=" + P + "Office", "Count=1" }));
		assertTrue(e.getMessage().contains("does not store parts"), e.getMessage());

		// An unknown vendor name creates the vendor.
		importRows(new POImporter(pref, admin).importer(), "PO Number", new String[] { "PO Number=" + P + "PO", "Vendor=" + P + "Acme" });
		assertEquals(P + "Acme", one("PurchaseOrder", "purchaseOrderNumber", P + "PO").valueForKeyPath("vendor.name"));

		// Any existing problem type will do; only its name is imported.
		EOEnterpriseObject pt = (EOEnterpriseObject) EOUtilities.objectsForEntityNamed(ec, "ProblemType").objectAtIndex(0);
		// The FAQ ID sync column stays blank, so a new FAQ is created.
		importRows(new FaqImporter(pref, admin).importer(), "FAQ ID", new String[] { "Question=Why " + P + "?", "Answer=Because",
			"Problem Type=" + pt.valueForKey("problemTypeName") });
		assertEquals("Because", one("FAQ", "question", "Why " + P + "?").valueForKey("answer"));
	}
}
