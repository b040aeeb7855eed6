/*
 * Drives the import screens the way a browser would. form builds a tab-separated file from the
 * importer's own header. run posts that file and polls the progress page until the import ends.
 * one fetches a single record in a new editing context to check what was written. The client test
 * covers the online-demo refusal, the screen dropping its importer, and a failing row. The parts
 * test covers saving and cancelling the importer charset; the inventory test checks that two count
 * rows for one part and location add up.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.*;
import com.bravelin.whd.importer.ClientImporter;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.InventoryImporter;
import com.bravelin.whd.importer.LocationImporter;
import com.bravelin.whd.importer.PartImporter;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Import screens: the upload form, its long-response progress page and the client, inventory and parts screens. */
public class ImportScreensTest {

    /**
     * Prefix for names and numbers made here, from 0 to 99999 after "imp", so lookups hit only
     * this run's records.
     */
    static final String P = "imp" + System.nanoTime() % 100000;

    @BeforeAll
    static void setUp() {
        // Builds the database once before the tests, so import screens and fetches have their
        // entities.
        HelpDeskDBLoader.createOrUpdateDatabase(null);
    }

    /** The upload form of the screen's importer, with a file of rows given as "column=value" cells. */
    static ImporterComponent form(WOContext ctx, HelpDeskImporter h, String syncName, String[]... rows) {
        // Header names are split on tabs after every "*" is removed. A cell can therefore name a
        // starred column without its star, e.g. "*Name" is matched as "Name".
        List<String> cols = Arrays.asList(h.importer().header('\t').replace("*", "").split("\t"));
        // The file's first line is the importer's header as it gives it, stars included.
        StringBuilder text = new StringBuilder(h.importer().header('\t')).append('\n');
        for (String[] row : rows) {
            // Cells a row does not name stay empty strings, so every line has as many
            // tab-separated fields as the header.
            String[] cells = new String[cols.size()];
            Arrays.fill(cells, "");
            for (String cell : row) {
                // A cell such as "E-Mail=a@b" is split at its first '=' into the column "E-Mail"
                // and the value "a@b". Later '=' signs stay in the value.
                int i = cols.indexOf(cell.substring(0, cell.indexOf('=')));
                // A misspelled column fails here, and the message lists the known names.
                assertTrue(i >= 0, cell + " not in " + cols);
                cells[i] = cell.substring(cell.indexOf('=') + 1);
            }
            text.append(String.join("\t", cells)).append('\n');
        }
        ImporterComponent form = (ImporterComponent) WOApplication.application().pageWithName("ImporterComponent", ctx);
        form._setBindings(new NSDictionary(h, "helpDeskImporter"));
        // The form is rendered once, as a page view would be, before its fields are filled in.
        AdminScreensTest.body(form, ctx);
        form.aFileContents = new NSData(text.toString().getBytes(StandardCharsets.UTF_8));
        // The sync column is given by its position in the starless header, e.g. "E-Mail" at index
        // 3 gives 3. A null name gives null, meaning no sync column.
        form.syncKeyIndex = syncName == null ? null : cols.indexOf(syncName);
        return form;
    }

    /** Posts the form and follows the progress page's refreshes until it returns to the form; gives the form's message. */
    static String run(WOContext ctx, ImporterComponent form) throws InterruptedException {
        // The import may still be running when importFile returns the progress page, hence the
        // polling below.
        ImporterProgressComponent progress = (ImporterProgressComponent) form.importFile();
        AdminScreensTest.body(progress, ctx);
        // Polls at most 300 times, 50 ms apart, about 15 seconds, before the assertion gives up.
        for (int i = 0; i < 300 && !progress.isDone(); i++) Thread.sleep(50);
        assertTrue(progress.isDone());
        // Once the import is done, refresh is expected to return the very form that started it,
        // which now holds the result message.
        assertSame(form, progress.refresh());
        return form.dialogMessage.message();
    }

    static EOEnterpriseObject one(String entity, String key, Object value) {
        // A new editing context for each lookup, so the fetch reads what the import saved rather
        // than objects held by the session's context.
        NSArray found = EOUtilities.objectsMatchingKeyAndValue(MDSEditingContext.newEditingContext("t"), entity, key, value);
        // Exactly one match is required; the entity and value form the failure message.
        assertEquals(1, found.count(), entity + " " + value);
        return (EOEnterpriseObject) found.objectAtIndex(0);
    }

    @Test
    void clientImportRunsToTheEndAndRefreshesTheScreen() throws Exception {
        WOContext ctx = AdminScreensTest.techContext();
        ClientImport screen = (ClientImport) WOApplication.application().pageWithName("ClientImport", ctx);
        AdminScreensTest.body(screen, ctx);
        assertTrue(screen.helpDeskImporter instanceof ClientImporter);
        String mail = P + "@example.com";
        ImporterComponent form = form(ctx, screen.helpDeskImporter, "E-Mail",
            new String[] { "Last Name=Roe", "First Name=Ann", "User Name=" + P, "E-Mail=" + mail });

        // With the demo property set, importFile is expected to return no progress page, only a
        // refusal message. The finally block clears the property, so the other tests import
        // normally.
        System.setProperty(AppProperties.DEMO_PROPERTY, "1");
        try {
            assertNull(form.importFile());
            assertTrue(form.dialogMessage.message().contains("cannot import in the online demo"));
        } finally {
            System.clearProperty(AppProperties.DEMO_PROPERTY);
        }
        // The refused import wrote nothing: no client has the e-mail yet.
        assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(MDSEditingContext.newEditingContext("t"), "Client", "email", mail).count());

        assertEquals("Import completed successfully.", run(ctx, form));
        assertEquals("Ann", one("Client", "email", mail).valueForKey("firstName"));
        // the finished import flags the subscriber's lists changed: the screen drops its cached importer
        assertNull(screen.helpDeskImporter);

        // a row that fails comes back as the form's error message; sync on e-mail updates the client
        form = form(ctx, new ClientImporter(AdminScreensTest.session(ctx).aPreference(), AdminScreensTest.session(ctx).currentTech()), "E-Mail",
            new String[] { "E-Mail=" + mail, "First Name=Anna", "Location=nowhere-" + P });
        // With these two flags, a missing related record is an error and the import stops on it,
        // so the made-up location should fail the row.
        form.errIfRelationshipNotFound = true;
        form.abortOnFirstError = true;
        String msg = run(ctx, form);
        assertNotEquals("Import completed successfully.", msg);
        // The failure is expected to show as message type 3.
        assertEquals(3, form.dialogMessage.messageType);
    }

    @Test
    void partsScreenImportsAndSaves() throws Exception {
        WOContext ctx = AdminScreensTest.techContext();
        ImportParts screen = (ImportParts) WOApplication.application().pageWithName("ImportParts", ctx);
        AdminScreensTest.body(screen, ctx);
        assertTrue(screen.helpDeskImporter instanceof PartImporter);
        // "Part Number" is the sync column for the new part.
        assertEquals("Import completed successfully.", run(ctx, form(ctx, screen.helpDeskImporter, "Part Number",
            new String[] { "Part Number=" + P + "-P", "Name=Toner" })));
        assertEquals("Toner", one("Part", "number", P + "-P").valueForKey("name"));

        // The session's preference is changed in memory, then saved or cancelled through the
        // screen.
        Preference pref = AdminScreensTest.session(ctx).aPreference();
        String charset = pref.importerCharset();
        pref.setImporterCharset("ISO-8859-1");
        // saveAction stays on the page and is expected to write the charset, which is read back in
        // a new editing context.
        assertNull(screen.saveAction());
        assertEquals("Changes have been saved.", screen.dialogMessageObject().message());
        assertEquals("ISO-8859-1", ((Preference) EOUtilities.localInstanceOfObject(MDSEditingContext.newEditingContext("t"), pref)).importerCharset());
        pref.setImporterCharset("UTF-16");
        // cancelAction is expected to drop the unsaved UTF-16 and keep the saved ISO-8859-1.
        assertNull(screen.cancelAction());
        assertEquals("ISO-8859-1", pref.importerCharset());
        // Restores the charset found at the start and saves it, leaving the preference as it was.
        pref.setImporterCharset(charset);
        screen.saveAction();
    }

    @Test
    void inventoryScreenCountsPartsPerLocation() throws Exception {
        WOContext ctx = AdminScreensTest.techContext();
        Session s = AdminScreensTest.session(ctx);
        // A location that stores parts and a part are imported first, so the inventory rows can
        // name them.
        run(ctx, form(ctx, new LocationImporter(s.aPreference(), s.currentTech()), "Location Name",
            new String[] { "Location Name=" + P + "Depot", "Store Parts? (Y/N)=Y" }));
        run(ctx, form(ctx, new PartImporter(s.aPreference(), s.currentTech()), "Part Number",
            new String[] { "Part Number=" + P + "-I", "Name=Mouse" }));

        ImportInventory screen = (ImportInventory) WOApplication.application().pageWithName("ImportInventory", ctx);
        AdminScreensTest.body(screen, ctx);
        assertTrue(screen.helpDeskImporter instanceof InventoryImporter);
        // The inventory rows put the part number in the first header column and the location name
        // in the second; counts go in "Count".
        String[] cols = screen.helpDeskImporter.importer().header('\t').replace("*", "").split("\t");
        // No sync column. Two rows name the same part and location, with counts 4 and 3.
        assertEquals("Import completed successfully.", run(ctx, form(ctx, screen.helpDeskImporter, null,
            new String[] { cols[0] + "=" + P + "-I", cols[1] + "=" + P + "Depot", "Count=4" },
            new String[] { cols[0] + "=" + P + "-I", cols[1] + "=" + P + "Depot", "Count=3" })));
        NSArray plp = (NSArray) one("Part", "number", P + "-I").valueForKey("partLocationParts");
        // 4 + 3 = 7. The part has a row for this location only, and the second import row adds to
        // the first instead of replacing it.
        assertEquals(7, ((Number) ((EOEnterpriseObject) plp.lastObject()).valueForKey("count")).intValue());
        assertNull(screen.saveAction());
        assertEquals("Changes have been saved.", screen.dialogMessageObject().message());
    }
}
