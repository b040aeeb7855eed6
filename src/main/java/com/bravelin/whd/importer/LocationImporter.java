/*
 * Describes the columns for importing and exporting Location records and creates the Importer and
 * TsvExporter lazily. Each one gets its own freshly built column array. Columns map to Location
 * attributes and to relationships with location group, business zone, default priority and billing
 * rate. The admin contacts column comes from an inherited helper. Custom fields for the location
 * type are appended, and a delete column labeled by locationName always comes last.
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
import com.bravelin.util.importer.ImporterUtils;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class LocationImporter extends ClientSyncingHelpDeskImporter implements HelpDeskExporter
{
	private static Logger _logger = LoggerUtils.getLogger(LocationImporter.class);
	
	private Importer _importer;
	private Tech _currentTech;
	private TsvExporter _tsvExporter;
	
	/**
	 * The preference goes to the superclass and is read back through preference() when the columns
	 * are built.
	 */
	public LocationImporter(Preference aPreference, Tech currentTech)
	{
		super(aPreference);
		_currentTech = currentTech;
	}
	
	/**
	 * Builds a new column array on every call, so the importer and the exporter never share column
	 * instances.
	 */
	private ImporterColumn[] _cols()
	{
		DateParser dateParser = new DateParser(_currentTech.resolvedBusinessZone().dateFormatter());
		NSMutableArray cols = new NSMutableArray(new ImporterColumn[] {
			new ImporterAttribute("Location Name", true, true, false, StringParser.instance, "locationName"),
			new ImporterRelationship("Location Group", false, StringParser.instance, "locationgroup", "LocationGroup", "name", new EOLocator.OptionalExistenceLocator(), null),
			new ImporterAttribute("Address", false, false, false, StringParser.instance, "address"),
			new ImporterAttribute("City", false, false, false, StringParser.instance, "city"),
			new ImporterAttribute("State", false, false, false, StringParser.instance, "state"),
			new ImporterAttribute("Zip", false, false, false, StringParser.instance, "postalCode"),
			new ImporterAttribute("Country", false, false, false, StringParser.instance, "country"),
			new ImporterAttribute("Phone", false, false, false, StringParser.instance, "phone"),
			new ImporterAttribute("Phone 2", false, false, false, StringParser.instance, "phone2"),
			new ImporterAttribute("Fax", false, false, false, StringParser.instance, "fax"),
			new ImporterAttribute("E-Mail Domains", false, false, false, StringParser.instance, "domainName"),
			new ImporterRelationship("Business Zone", false, StringParser.instance, "businessZone", "BusinessZone", "name", new EOLocator.MandatoryExistenceLocator(), null),
			new ImporterAttribute("Client Login Enabled", false, false, false, BooleanIntegerParser.instance, "clientLoginEnabled"),
			importerAttributeForClientColumn("Administrative Contacts", "adminContacts", false, true),
			new ImporterAttribute("Admins Can Edit Tickets? (Y/N)", false, false, false, BooleanIntegerParser.instance, "adminTicketEdit"),
			new ImporterAttribute("Admins Can Report for Others? (Y/N)", false, false, false, BooleanIntegerParser.instance, "adminReportForOthers"),
			new ImporterAttribute("Copy Admins on Ticket Updates? (Y/N)", false, false, false, BooleanIntegerParser.instance, "sendSupervisorTktUpdates"),
			new ImporterAttribute("Cost Visible to Admins? (Y/N)", false, false, false, BooleanIntegerParser.instance, "costVisible"),
			new ImporterRelationship("Default Priority", false, StringParser.instance, "priorityType", "PriorityType", "priorityTypeName",
				new EOLocator.MandatoryExistenceLocator(), null),
			new ImporterRelationship("Billing Rate", false, StringParser.instance, "billingRate", "BillingRate", "rateName",
				new EOLocator.MandatoryExistenceLocator(), null),
			new ImporterAttribute("Store Parts? (Y/N)", false, false, false, BooleanIntegerParser.instance, "hasParts"),
			new ImporterAttribute("Work Time Visible to Clients? (Y/N)", false, false, false, BooleanIntegerParser.instance, "noteTimeVisible"),
			new ImporterAttribute("Clients Can Create Tickets From Web? (Y/N)", false, false, false, BooleanIntegerParser.instance, "createWebTickets"),
			new ImporterAttribute("Clients Can Create Tickets From E-Mail? (Y/N)", false, false, false, BooleanIntegerParser.instance, "createEmailTickets"),
			new ImporterAttribute("Notes", false, false, false, StringParser.instance, "note")
		});
		
		// ADD CUSTOM FIELDS
		cols.addObjectsFromArray(CustomFieldImporterUtils.customFieldImporterColumnsForPreferenceAndType(_currentTech.resolvedBusinessZone(), preference(), CustomField.LOCATION_TYPE));

		// CHECK BOX FOR DELETION!
		cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("locationName", _currentTech.isAdmin()));
		
		ImporterColumn[] colArray = ImporterUtils.importerColumnArrayFromNSArray(cols);
		return colArray;
	}
		
	/**
	 * Built on the first call and reused afterwards. Later changes to the preference or custom
	 * field definitions are not picked up by an existing instance.
	 */
	@Override
	public Importer importer()
	{
		if(_importer == null)
		{
			_importer = new Importer("Location", _cols());
			_logger.debug("Creating new Location importer...");
		}
		return _importer;
	}
	
	/**
	 * Uses the same lazy pattern as the importer, with "location_export" as the export name.
	 */
	public TsvExporter exporter()
	{
		if(_tsvExporter == null)
			_tsvExporter = new TsvExporter("Location", _cols(), "location_export");
		return _tsvExporter;
	}
	
	@Override
	public String templateFilename()
	{
		return "location_import_template";
	}
}
