/*
 * Describes the columns for importing and exporting inventory parts: part number (the sync key),
 * name, and the delete column labeled by part number.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;

import org.apache.log4j.Logger;

/**
 * Same shape as the other importers: one column list, shared by the Importer and the TsvExporter
 * for the Part entity.
 */
public class PartImporter implements HelpDeskImporter, HelpDeskExporter
{
	private static Logger _logger = LoggerUtils.getLogger(PartImporter.class);

	private Importer _importer;
	private TsvExporter _tsvExporter;

	public PartImporter(Preference aPreference, Tech currentTech)
	{
		// The part number identifies the record in both directions and names it in delete errors.
		// Only the tech's admin flag is read, because no date column needs the tech's format.
		ImporterColumn[] cols = new ImporterColumn[] {
			new ImporterAttribute("Part Number", true, true, false, StringParser.instance, "number"),
			new ImporterAttribute("Name", true, false, false, StringParser.instance, "name"),
			HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("number", currentTech.isAdmin())
		};
		_importer = new Importer("Part", cols);
		_tsvExporter = new TsvExporter("Part", cols, "part_export");
		// aPreference is used only in this log line.
		_logger.debug("Created part importer for " + aPreference);
	}

	public Importer importer()
	{
		return _importer;
	}

	public TsvExporter exporter()
	{
		return _tsvExporter;
	}

	/**
	 * Returned without extension, as HelpDeskImporter requires.
	 */
	public String templateFilename()
	{
		return "part_import_template";
	}
}
