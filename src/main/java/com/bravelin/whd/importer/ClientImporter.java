/*
 * Describes the columns for importing and exporting Client records as tab-separated rows, and
 * builds one Importer and one TsvExporter that share that column list. The fixed columns map to
 * Client attributes or to relationships with Location, Room and Department. Custom-field columns
 * for the client type come next, and a delete column is always last. The admin-locations column
 * keeps the raw cell text when parsing. Its post-processor then resolves each name with the same
 * locator and relationship as the Location column and replaces the client's admin-contact
 * locations with the result.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ImporterUtils;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.PasswordParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ClientImporter implements HelpDeskImporter, HelpDeskExporter
{
	private static Logger _logger = LoggerUtils.getLogger(ClientImporter.class);
	
	private Importer _importer;
	private TsvExporter _tsvExporter;
	
	/**
	 * Shared by the Location column and the admin-locations post-processor, so both resolve
	 * location names the same way.
	 */
	private EOLocator _locationLocator = new EOLocator.OptionalExistenceLocator();
	private ImporterRelationship _locationRelationship = new ImporterRelationship("Location", false, StringParser.instance,
		"location", "Location", "locationName", _locationLocator, HelpDeskImportUtils.locationInitializer);
	
	public ClientImporter(Preference aPreference, Tech currentTech)
	{
		// A username is required only when the preference does not use the email attribute. The
		// same flag picks which attribute labels rows in the delete column.
		boolean requireUsername = !aPreference.usingEmailAttribute();
		
		// The two admin-locations fields are declared further down, but Java runs all field
		// initializers before the constructor body, so they are already set here.
		NSMutableArray cols = new NSMutableArray(new ImporterColumn[] {
			new ImporterAttribute("First Name",false, false, false, StringParser.instance, "firstName"),
			new ImporterAttribute("Last Name",true, false, false, StringParser.instance, "lastName"),
			new ImporterAttribute("User Name", requireUsername, true, false, StringParser.instance, "userName"),
			new ImporterAttribute("E-Mail", true, true, false, StringParser.instance, "email"),
			new ImporterAttribute("Secondary E-Mail", false, false, false, StringParser.instance, "secondaryEmail"),
			new ImporterAttribute("Password", false, false, false, PasswordParser.instance, "password"),
			new ImporterAttribute("Phone",false, false, false, StringParser.instance, "phone"),
			new ImporterAttribute("Phone 2", false, false, false, StringParser.instance, "phone2"),
			new ImporterAttribute("Notes",false, false, false, StringParser.instance, "notes"),
			_locationRelationship,
			new ImporterRelationship("Room", false, StringParser.instance, "room", "Room",
				"roomName", new HelpDeskImportUtils.RoomInLocationLocator(), null),
			new ImporterRelationship("Department", false, StringParser.instance, "department", "Department", "name", null, null),
			new ImporterAttribute("Address",false, false, false, StringParser.instance, "address"),
			new ImporterAttribute("City",false, false, false, StringParser.instance, "city"),
			new ImporterAttribute("State",false, false, false, StringParser.instance, "state"),
			new ImporterAttribute("Zip", false, false, false, StringParser.instance, "zip"),
			new ImporterAttribute("Admin Locations (semicolon delimited)", false, false, false, _adminLocationsParser, null, _adminLocationsPostProcessor)
		});
		
		// ADD CUSTOM FIELDS
		cols.addObjectsFromArray(CustomFieldImporterUtils.customFieldImporterColumnsForPreferenceAndType(
			currentTech.resolvedBusinessZone(), aPreference, CustomField.CLIENT_TYPE));
		
		// CHECK BOX FOR DELETION!
		cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute(requireUsername ? "userName" : "email", currentTech.isAdmin()));
		
		// The same array goes to both importer and exporter, so import columns and export columns
		// stay in the same order.
		ImporterColumn[] colArray = ImporterUtils.importerColumnArrayFromNSArray(cols);
		_importer = new Importer("Client", colArray);
		_tsvExporter = new TsvExporter("Client", colArray, "client_export");
	}
	
	public TsvExporter exporter()
	{
		return _tsvExporter;
	}
	
	/**
	 * Returns the Importer built in the constructor, the same instance on every call.
	 */
	public Importer importer()
	{
		_clearCaches();
		return _importer;
	}
	
	public String templateFilename()
	{
		return "client_import_template";
	}
	
	
	///////////////////////////////
	// IMPORTER DATA PROCESSING ///
	///////////////////////////////
	
	private void _clearCaches() {}
	
	/**
	 * Parsing passes the cell through unchanged. The post-processor later reads this raw string
	 * back from the record cache under the column name. Exporting ignores the passed value and
	 * joins the client's admin-contact location names with semicolons, so locations North and
	 * South give "North;South".
	 */
	private ObjectParser _adminLocationsParser = new ObjectParser()
	{
		public Object parse(String data) throws ImporterException
		{
			return data; // return semicolon-delimited list of names, we'll process it in post-processing
		}
		
		public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException
		{
			Client aClient = (Client)rootObject;
			return ((NSArray)aClient.adminContactLocations().valueForKey("locationName")).componentsJoinedByString(";");
		}
	};
	
	/**
	 * Replaces the client's admin-contact locations with the locations named in the cell. The
	 * client is unlinked from every current admin location, and then each resolved location is
	 * linked.
	 */
	private ImporterColumnPostProcessor _adminLocationsPostProcessor = new ImporterColumnPostProcessor()
	{
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col)
			throws ImporterException
		{
			if(context.colWasIgnored())
				return;
			Object currentSyncValue = context.currentSyncValue();
			String currentSyncValueStr = currentSyncValue == null ? "[None]" : currentSyncValue.toString();
			Client aClient = (Client)baseObject;
			if(aClient == null)
				return;
			// The cache is keyed by the column name and holds the unparsed semicolon list stored
			// by the parser above.
			String adminLocationsStr = (String)context.recordCacheObjectForKey(col.name);
			NSArray adminLocationNames = MDSUtils.parseValuesFromSemicolonDelimitedString(adminLocationsStr, false);
			// An empty cell, or one that yields no names, leaves the existing admin locations
			// untouched.
			if(adminLocationNames.count() > 0)
			{
				NSMutableArray adminLocations = new NSMutableArray();
				Enumeration objEnum = adminLocationNames.objectEnumerator();
				while(objEnum.hasMoreElements())
				{
					String locationName = (String)objEnum.nextElement();
					_logger.debug("Looking up admin location '" + locationName + "'...");
					Location location = (Location)_locationLocator.locateRelatedObject(context, aClient,
						_locationRelationship, locationName);
					// Names the locator cannot resolve are dropped. If the cell had names but none
					// resolved, the client ends with no admin locations.
					if(location != null)
						adminLocations.addObject(location);
				}

				// Old links are removed before new ones are added. For example, with current
				// {East} and cell "North;South", East is unlinked, then North and South are
				// linked.
				NSArray curAdminLocations = aClient.adminContactLocations();
				Enumeration objEnum1 = curAdminLocations.objectEnumerator();
				while(objEnum1.hasMoreElements())
				{
					Location aLocation = (Location)objEnum1.nextElement();
					if(aLocation != null)
						aLocation.removeObjectFromBothSidesOfRelationshipWithKey(aClient, "adminContacts"); 
				}
				if(adminLocations.count() > 0)
				{
					Enumeration locEnum = adminLocations.objectEnumerator();
					while(locEnum.hasMoreElements())
					{
						Location aLocation = (Location)locEnum.nextElement();
						aLocation.addObjectToBothSidesOfRelationshipWithKey(aClient, "adminContacts");
					}
				}
			}
		}
	};
}
