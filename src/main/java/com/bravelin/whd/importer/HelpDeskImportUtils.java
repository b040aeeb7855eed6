/*
 * Columns, parsers and locators shared by the help desk importers: the delete column, whole-number
 * cells, rooms looked up within the row's location, and the set-up of locations created by an
 * import.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.importer.BooleanIntegerParser;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ObjectParser;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class HelpDeskImportUtils
{
	private static Logger _logger = LoggerUtils.getLogger(HelpDeskImportUtils.class);

	/**
	 * A location created because a row named an unknown one is reported in the log with the
	 * row's cells, so that an administrator can complete it.
	 */
	public static final ImporterRelationship.Initializer locationInitializer = new ImporterRelationship.Initializer()
	{
		public void initializeNewObject(ImporterContext context, EOEnterpriseObject newObject) throws ImporterException
		{
			_logger.info("Import of " + context.baseObjectEntityName() + " created location '"
				+ newObject.valueForKey("locationName") + "' for the row " + context.rawColumnData());
		}
	};

	/**
	 * Whole-number cells stored as Integer (record ids, counts). A blank cell gives null.
	 */
	public static final ObjectParser integerParser = new ObjectParser()
	{
		public Object parse(String data) throws ImporterException
		{
			if(data == null || data.trim().length() == 0)
				return null;
			try
			{
				return Integer.valueOf(new BigDecimal(data.trim().replace(",", "")).intValueExact());
			}
			catch(ArithmeticException e)
			{
				throw new ImporterException("'" + data + "' is not a whole number.");
			}
			catch(NumberFormatException e)
			{
				throw new ImporterException("'" + data + "' is not a whole number.");
			}
		}

		public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException
		{
			return object == null ? "" : String.valueOf(((Number)object).longValue());
		}
	};

	/**
	 * The "Delete? (Y/N)" column: Y marks the row's existing record as deleted. Only
	 * administrators may delete, and a row that creates a record cannot delete it; both are errors
	 * naming the record by its labelAttribute. Exports leave the column empty.
	 */
	public static ImporterAttribute deleteColumnForObjectLabeledByAttribute(final String labelAttribute, final boolean isAdmin)
	{
		ImporterColumnPostProcessor deleter = new ImporterColumnPostProcessor()
		{
			public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col)
				throws ImporterException
			{
				if(context.colWasIgnored() || !Integer.valueOf(1).equals(context.recordCacheObjectForKey(col.name)))
					return;
				Object label = baseObject.valueForKey(labelAttribute);
				if(!isAdmin)
					throw new ImporterException("Only administrators may delete records ('" + label + "').");
				if(context.isNewObject())
					throw new ImporterException("'" + label + "' does not exist, so it cannot be deleted.");
				baseObject.takeValueForKey(Integer.valueOf(1), "deleted");
				_logger.info("Import marked " + context.baseObjectEntityName() + " '" + label + "' as deleted.");
			}
		};
		return new ImporterAttribute("Delete? (Y/N)", false, false, false, BooleanIntegerParser.instance, null, deleter);
	}

	/**
	 * Finds a room by name among the rooms of the location already set on the row's object (so
	 * the Location column must come first). An unknown room is created in that location when the
	 * import does not require related objects to exist.
	 */
	public static class RoomInLocationLocator extends EOLocator
	{
		public EOEnterpriseObject locateRelatedObject(ImporterContext context, EOEnterpriseObject baseObject,
			ImporterRelationship rel, Object value) throws ImporterException
		{
			EOEnterpriseObject location = (EOEnterpriseObject)baseObject.valueForKey("location");
			if(location == null || value == null)
				return null;
			NSArray rooms = objectsForValue(context, rel, value);
			for(int i = 0; i < rooms.count(); i++)
			{
				EOEnterpriseObject room = (EOEnterpriseObject)rooms.objectAtIndex(i);
				if(_isSameRecord((EOEnterpriseObject)room.valueForKey("location"), location))
					return room;
			}
			if(context.errIfRelationshipNotFound())
				return null;
			EOEnterpriseObject room = createObject(context, rel, value);
			room.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(room.editingContext(), location), "location");
			return room;
		}

		private static boolean _isSameRecord(EOEnterpriseObject a, EOEnterpriseObject b)
		{
			if(a == b)
				return true;
			if(a == null || b == null)
				return false;
			EOEditingContext ecA = a.editingContext();
			EOEditingContext ecB = b.editingContext();
			return ecA != null && ecB != null && ecA.globalIDForObject(a) != null
				&& ecA.globalIDForObject(a).equals(ecB.globalIDForObject(b));
		}
	}
}
