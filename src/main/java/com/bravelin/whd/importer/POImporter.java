/*
 * Describes the columns for importing and exporting purchase orders: PO number (the sync key), PO
 * date in the tech's date format, vendor (by name; created when unknown and the import allows
 * it), and the delete column labeled by PO number.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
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

public class POImporter implements HelpDeskImporter, HelpDeskExporter
{
	private static Logger _logger = LoggerUtils.getLogger(POImporter.class);

	private Importer _importer;
	private TsvExporter _tsvExporter;

	public POImporter(Preference aPreference, Tech currentTech)
	{
		DateParser dateParser = new DateParser(currentTech.resolvedBusinessZone().dateFormatter());
		ImporterColumn[] cols = new ImporterColumn[] {
			new ImporterAttribute("PO Number", true, true, false, StringParser.instance, "purchaseOrderNumber"),
			new ImporterAttribute("PO Date", false, false, false, dateParser, "orderDate"),
			new ImporterRelationship("Vendor", false, StringParser.instance, "vendor", "Vendor", "name",
				new EOLocator.OptionalExistenceLocator(), null),
			HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("purchaseOrderNumber", currentTech.isAdmin())
		};
		_importer = new Importer("PurchaseOrder", cols);
		_tsvExporter = new TsvExporter("PurchaseOrder", cols, "po_export");
		_logger.debug("Created purchase order importer for " + aPreference);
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
		return "po_import_template";
	}
}
