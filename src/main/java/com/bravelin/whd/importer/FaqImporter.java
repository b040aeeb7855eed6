/*
 * Describes the columns for importing and exporting FAQs: the FAQ id (the sync key and primary
 * key), question, answer, problem type (which must exist), approval, privacy, expiration date in
 * the tech's date format, and the delete column labeled by FAQ id.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.importer.BooleanIntegerParser;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;

import org.apache.log4j.Logger;

/**
 * One column list serves both directions: callers take the Importer, the TsvExporter and the
 * template name through the three accessor methods.
 */
public class FaqImporter implements HelpDeskImporter, HelpDeskExporter
{
	private static Logger _logger = LoggerUtils.getLogger(FaqImporter.class);

	private Importer _importer;
	private TsvExporter _tsvExporter;

	public FaqImporter(Preference aPreference, Tech currentTech)
	{
		// Built per instance from the current tech's resolved business zone, so an uploaded
		// expiration date must use the format that tech sees.
		DateParser dateParser = new DateParser(currentTech.resolvedBusinessZone().dateFormatter());
		// The same array goes to both the Importer and the TsvExporter, so an export's headers and
		// column order match a re-import, and any change here affects both. The tech's admin flag,
		// passed to the delete column, makes a non-administrator's Y fail on that row.
		ImporterColumn[] cols = new ImporterColumn[] {
			new ImporterAttribute("FAQ ID", false, true, true, HelpDeskImportUtils.integerParser, "faqId"),
			new ImporterAttribute("Question", true, false, false, StringParser.instance, "question"),
			new ImporterAttribute("Answer", true, false, false, StringParser.instance, "answer"),
			new ImporterRelationship("Problem Type", true, StringParser.instance, "problemtype", "ProblemType",
				"problemTypeName", new EOLocator.MandatoryExistenceLocator(), null),
			new ImporterAttribute("Approved? (Y/N)", false, false, false, BooleanIntegerParser.instance, "approved"),
			new ImporterAttribute("Private? (Y/N)", false, false, false, BooleanIntegerParser.instance, "isPrivate"),
			new ImporterAttribute("Expiration Date", false, false, false, dateParser, "expirationDate"),
			HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("faqId", currentTech.isAdmin())
		};
		_importer = new Importer("FAQ", cols);
		_tsvExporter = new TsvExporter("FAQ", cols, "faq_export");
		// aPreference is used only in this log line; the columns depend on the tech alone.
		_logger.debug("Created FAQ importer for " + aPreference);
	}

	public Importer importer()
	{
		return _importer;
	}

	public TsvExporter exporter()
	{
		return _tsvExporter;
	}

	public String templateFilename()
	{
		return "faq_import_template";
	}
}
