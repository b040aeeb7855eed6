package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * A column naming a related object by one of its attributes: the cell value is looked up as
 * targetAttributeName of a targetEntityName object (by the column's locator, or the importer's
 * default one), and the object found is set under relationshipName of the imported object.
 */
public class ImporterRelationship extends ImporterColumn {
	/** Sets up a related object that a locator has just created for a cell. */
	public interface Initializer {
		public void initializeNewObject(ImporterContext context, EOEnterpriseObject newObject) throws ImporterException;
	}

	public String relationshipName;
	public String targetEntityName;
	public String targetAttributeName;
	public EOLocator eoLocator;
	public Initializer initializer;

	public ImporterRelationship(String name, boolean requiredForNewRecords, ObjectParser parser, String relationshipName,
			String targetEntityName, String targetAttributeName, EOLocator eoLocator, Initializer initializer) {
		super(name, requiredForNewRecords, parser, null);
		this.relationshipName = relationshipName;
		this.targetEntityName = targetEntityName;
		this.targetAttributeName = targetAttributeName;
		this.eoLocator = eoLocator;
		this.initializer = initializer;
	}
}
