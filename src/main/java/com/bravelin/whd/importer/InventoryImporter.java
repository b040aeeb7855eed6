/*
 * Describes the columns for adding part inventory: each row is a PartAdd record naming an existing
 * part (by part number) and a location that stores parts (by name), the number of parts added and
 * a note. After the count is read, the count of that part at that location (its
 * PartLocationPart, created when missing) grows by it, and the PartAdd records the date and the
 * importing tech. Exports write one row per listed part with the other cells empty, ready to be
 * filled in and imported.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class InventoryImporter implements HelpDeskImporter, HelpDeskExporter
{
	private static Logger _logger = LoggerUtils.getLogger(InventoryImporter.class);

	private static final String _PART_COLUMN = "Part Number";
	private static final String _LOCATION_COLUMN = "Location";

	private Importer _importer;
	private TsvExporter _tsvExporter;
	private Tech _currentTech;

	public InventoryImporter(Preference aPreference, Tech currentTech)
	{
		_currentTech = currentTech;
		ImporterColumn[] cols = new ImporterColumn[] {
			new ImporterRelationship(_PART_COLUMN, true, StringParser.instance, "part", "Part", "number",
				new EOLocator.MandatoryExistenceLocator(), null),
			new ImporterRelationship(_LOCATION_COLUMN, true, StringParser.instance, "location", "Location", "locationName",
				new EOLocator.MandatoryExistenceLocator(), null),
			new ImporterAttribute("Count", true, false, false, HelpDeskImportUtils.integerParser, "count", _countPostProcessor),
			new ImporterAttribute("Note", false, false, false, StringParser.instance, "note")
		};
		_importer = new Importer("PartAdd", cols);
		_tsvExporter = new TsvExporter("PartAdd", cols, "inventory_export");
		_logger.debug("Created inventory importer for " + aPreference);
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
		return "inventory_import_template";
	}

	/**
	 * Adds the row's count to the part's count at the location, and stamps the PartAdd.
	 */
	private ImporterColumnPostProcessor _countPostProcessor = new ImporterColumnPostProcessor()
	{
		public void postProcess(ImporterContext context, EOEnterpriseObject partAdd, ImporterColumn col)
			throws ImporterException
		{
			if(context.colWasIgnored())
				return;
			Number count = (Number)context.recordCacheObjectForKey(col.name);
			EOEnterpriseObject part = (EOEnterpriseObject)context.recordCacheObjectForKey(_PART_COLUMN);
			EOEnterpriseObject location = (EOEnterpriseObject)context.recordCacheObjectForKey(_LOCATION_COLUMN);
			if(count == null || part == null || location == null)
				return; // the row's required cells are reported missing by the importer
			EOEditingContext ec = partAdd.editingContext();
			part = EOUtilities.localInstanceOfObject(ec, part);
			location = EOUtilities.localInstanceOfObject(ec, location);
			if(!Integer.valueOf(1).equals(location.valueForKey("hasParts")))
				throw new ImporterException("Location '" + location.valueForKey("locationName") + "' does not store parts.");

			EOEnterpriseObject partLocationPart = null;
			NSArray partLocationParts = (NSArray)part.valueForKey("partLocationParts");
			for(int i = 0; partLocationParts != null && i < partLocationParts.count(); i++)
			{
				EOEnterpriseObject candidate = (EOEnterpriseObject)partLocationParts.objectAtIndex(i);
				if(candidate.valueForKey("partLocation") == location)
					partLocationPart = candidate;
			}
			if(partLocationPart == null)
			{
				partLocationPart = EOUtilities.createAndInsertInstance(ec, "PartLocationPart");
				partLocationPart.addObjectToBothSidesOfRelationshipWithKey(part, "part");
				partLocationPart.addObjectToBothSidesOfRelationshipWithKey(location, "partLocation");
			}
			Number current = (Number)partLocationPart.valueForKey("count");
			partLocationPart.takeValueForKey(Integer.valueOf((current == null ? 0 : current.intValue()) + count.intValue()), "count");

			partAdd.takeValueForKey(new NSTimestamp(), "addDate");
			partAdd.takeValueForKey(Integer.valueOf(0), "wasInventoryZeroed");
			partAdd.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(ec, _currentTech), "tech");
		}
	};
}
