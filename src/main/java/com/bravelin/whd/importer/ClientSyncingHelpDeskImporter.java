/*
 * Base of the importers whose records list clients in a cell. Clients are named by e-mail address
 * when the preference uses the e-mail attribute for logins, and by user name otherwise.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.whd.Preference;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public abstract class ClientSyncingHelpDeskImporter implements HelpDeskImporter
{
	private static Logger _logger = LoggerUtils.getLogger(ClientSyncingHelpDeskImporter.class);

	private Preference _preference;

	public ClientSyncingHelpDeskImporter(Preference aPreference)
	{
		_preference = aPreference;
	}

	public Preference preference()
	{
		return _preference;
	}

	/** The Client attribute that names clients in cells. */
	protected String clientLabelAttribute()
	{
		return _preference.usingEmailAttribute() ? "email" : "userName";
	}

	/**
	 * A column naming the clients related under relationshipKey. With isToMany the cell lists
	 * clients separated by semicolons and replaces the whole relationship (an empty cell, when
	 * blanks are not ignored, removes them all); otherwise it names one client. Every client named
	 * must exist (within the import's subscriber); exports write the clients the same way.
	 */
	public ImporterAttribute importerAttributeForClientColumn(String name, final String relationshipKey,
		boolean requiredForNewRecords, final boolean isToMany)
	{
		final String labelAttribute = clientLabelAttribute();
		final EOLocator clientLocator = new EOLocator.MandatoryExistenceLocator();
		final ImporterRelationship clientRelationship = new ImporterRelationship(name, false, StringParser.instance,
			relationshipKey, "Client", labelAttribute, clientLocator, null);

		ObjectParser parser = new ObjectParser()
		{
			public Object parse(String data) throws ImporterException
			{
				return StringParser.instance.parse(data); // names are resolved in post-processing
			}

			public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException
			{
				Object related = rootObject.valueForKey(relationshipKey);
				if(related == null)
					return "";
				if(!(related instanceof NSArray))
					related = new NSArray(related);
				NSArray labels = (NSArray)((NSArray)related).valueForKey(labelAttribute);
				return labels.componentsJoinedByString(";");
			}
		};

		ImporterColumnPostProcessor postProcessor = new ImporterColumnPostProcessor()
		{
			public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col)
				throws ImporterException
			{
				if(context.colWasIgnored())
					return;
				String cell = (String)context.recordCacheObjectForKey(col.name);
				NSMutableArray clients = new NSMutableArray();
				String[] names = cell == null ? new String[0] : cell.split(";");
				for(int i = 0; i < names.length; i++)
				{
					String clientName = names[i].trim();
					if(clientName.length() == 0)
						continue;
					EOEnterpriseObject client = clientLocator.locateRelatedObject(context, baseObject, clientRelationship, clientName);
					if(client == null)
						throw new ImporterException("No client with " + labelAttribute + " '" + clientName + "' (column " + col.name + ").");
					client = EOUtilities.localInstanceOfObject(baseObject.editingContext(), client);
					if(!clients.containsObject(client))
						clients.addObject(client);
				}
				if(!isToMany && clients.count() > 1)
					throw new ImporterException("Column " + col.name + " takes one client only.");

				Object current = baseObject.valueForKey(relationshipKey);
				NSArray currentClients = current == null ? NSArray.EmptyArray
					: (current instanceof NSArray ? ((NSArray)current).immutableClone() : new NSArray(current));
				for(int i = 0; i < currentClients.count(); i++)
				{
					Object client = currentClients.objectAtIndex(i);
					if(!clients.containsObject(client))
						baseObject.removeObjectFromBothSidesOfRelationshipWithKey((EOEnterpriseObject)client, relationshipKey);
				}
				for(int i = 0; i < clients.count(); i++)
				{
					Object client = clients.objectAtIndex(i);
					if(!currentClients.containsObject(client))
						baseObject.addObjectToBothSidesOfRelationshipWithKey((EOEnterpriseObject)client, relationshipKey);
				}
				_logger.debug(col.name + " of " + baseObject + " set to " + clients.valueForKey(labelAttribute));
			}
		};

		return new ImporterAttribute(name, requiredForNewRecords, false, false, parser, null, postProcessor);
	}
}
