/*
 * Imports Location rows through Importer.performImport from tab- and comma-separated text, then
 * reads the results back from fresh editing contexts. Rows are matched by location name, so
 * importing a name a second time updates that record. Each test builds its header row from the
 * importer itself. One editing context and one subscriber are set up once for both tests, and
 * location names carry a per-run prefix.
 */
package com.bravelin.util.importer;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.Location;
import com.bravelin.whd.Subscriber;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableDictionary;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Importer.performImport over TSV and CSV data, syncing Location records by name. */
public class ImporterTest {
	private static EOEditingContext ec;
	private static Subscriber subscriber;
	/**
	 * This short per-run prefix for location names adds at most five digits after imp.
	 */
	private static final String P = "imp" + System.nanoTime() % 100000;

	@BeforeAll
	static void setUp() {
		HelpDeskDBLoader.createOrUpdateDatabase(null);
		ec = MDSEditingContext.newEditingContext("importerTest");
		subscriber = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
	}

	/**
	 * There are three columns: Location Name, by which rows are matched; City as plain text; and a
	 * Y/N column parsed into the integer hasParts.
	 */
	private static Importer importer(char sep) {
		return new Importer("Location", new ImporterColumn[] {
			new ImporterAttribute("Location Name", true, true, false, StringParser.instance, "locationName"),
			new ImporterAttribute("City", false, false, false, StringParser.instance, "city"),
			new ImporterAttribute("Store Parts? (Y/N)", false, false, false, BooleanIntegerParser.instance, "hasParts") }, sep);
	}

	/**
	 * These values go onto imported records; the test checks that subscriberId arrives on a new
	 * location.
	 */
	private static NSMutableDictionary filter() {
		NSMutableDictionary f = new NSMutableDictionary();
		f.setObjectForKey(subscriber.id(), "subscriberId");
		f.setObjectForKey(subscriber, "subscriber");
		f.setObjectForKey(Integer.valueOf(0), "deleted");
		return f;
	}

	private static void run(Importer imp, String text, char sep, ImporterFeedback fb, NSMutableDictionary flags)
		throws ImporterException {
		// The separator is given to both the Importer and performImport; fb collects errors, and
		// flags can stop the run.
		imp.performImport(ec, new NSData(text.getBytes(StandardCharsets.UTF_8)), 0, true, false, filter(),
			new MDSProgressStatus(), false, true, fb, sep, flags);
	}

	private static Location location(String name) {
		// A new editing context is used so only saved records count, and a duplicate name fails
		// the assertion.
		NSArray found = EOUtilities.objectsMatchingKeyAndValue(MDSEditingContext.newEditingContext("check"), "Location", "locationName", name);
		assertTrue(found.count() <= 1, "duplicate " + name);
		return found.count() == 0 ? null : (Location) found.objectAtIndex(0);
	}

	@Test
	void tsvRowsCreateAndUpdateAndBadRowGivesErrorText() throws Exception {
		Importer imp = importer('\t');
		// The header row comes from the importer itself, so its columns match.
		String head = imp.header('\t') + "\n";
		ImporterFeedback fb = new ImporterFeedback();
		run(imp, head + P + "A\tParis\tY\n" + P + "B\tRome\tN\n", '\t', fb, new NSMutableDictionary());
		assertFalse(fb.foundErrors, fb.errorMessages);
		assertEquals("Paris", location(P + "A").valueForKey("city"));
		// Y is stored as 1.
		assertEquals(1, ((Number) location(P + "A").valueForKey("hasParts")).intValue());
		assertEquals(subscriber.id(), location(P + "B").valueForKey("subscriberId"));

		// second import: the row of A updates it, a new row with an unparsable flag fails and is not
		// created, the import goes on with C
		fb = new ImporterFeedback();
		ImporterException e = assertThrows(ImporterException.class, () -> run(imp,
			head + P + "A\tLyon\t\n" + P + "D\tOslo\tmaybe\n" + P + "C\tBern\t\n", '\t', new ImporterFeedback() , new NSMutableDictionary()));
		assertTrue(e.getMessage().contains("Line 3"), e.getMessage());
		// A was updated by name to Lyon with an empty flag, and C, which comes after the failed
		// row, was still imported.
		assertEquals("Lyon", location(P + "A").valueForKey("city"));
		assertNull(location(P + "D"));
		assertEquals("Bern", location(P + "C").valueForKey("city"));

		// a wrong header is refused before any row
		e = assertThrows(ImporterException.class, () -> run(imp, "Name\tTown\n" + P + "G\tX\n", '\t', new ImporterFeedback(), new NSMutableDictionary()));
		// A header that does not match the columns fails before any row is imported, so G is
		// absent.
		assertNull(location(P + "G"));
	}

	@Test
	void csvImportAndStopFlag() throws Exception {
		Importer imp = importer(',');
		String head = imp.header(',') + "\n";
		// The quoted field keeps its comma.
		run(imp, head + P + "E,\"Salt Lake City, UT\",N\n", ',', new ImporterFeedback(), new NSMutableDictionary());
		assertEquals("Salt Lake City, UT", location(P + "E").valueForKey("city"));

		NSMutableDictionary flags = new NSMutableDictionary();
		flags.setObjectForKey(Boolean.TRUE, Importer.STOP_FLAG_KEY);
		ImporterException e = assertThrows(ImporterException.class,
			() -> run(imp, head + P + "F,Nice,N\n", ',', new ImporterFeedback(), flags));
		assertTrue(e.getMessage().contains("stopped at line 1"), e.getMessage());
		assertNull(location(P + "F"));
	}
}
