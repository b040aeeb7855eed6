package com.bravelin.util.importer;

import com.webobjects.foundation.NSKeyValueCodingAdditions;

/**
 * A column holding an attribute of the imported object, stored under attributeName (no key path:
 * the column's post-processor stores the value). A sync candidate can identify existing records
 * ("update the record whose E-Mail is ..."); a primary key column carries the record's key.
 */
public class ImporterAttribute extends ImporterColumn {
	/** Reads a column's current value from an object, for sync lookups and exports. */
	public interface AttributeAccessor {
		public Object attributeFromBaseObject(NSKeyValueCodingAdditions rootObject);
	}

	public boolean isSyncCandidate;
	public boolean isPrimaryKey;
	public String attributeName;

	private AttributeAccessor _attributeAccessor;

	public ImporterAttribute(String name, boolean requiredForNewRecords, boolean isSyncCandidate, boolean isPrimaryKey,
			ObjectParser parser, String attributeName) {
		this(name, requiredForNewRecords, isSyncCandidate, isPrimaryKey, parser, attributeName, null);
	}

	public ImporterAttribute(String name, boolean requiredForNewRecords, boolean isSyncCandidate, boolean isPrimaryKey,
			ObjectParser parser, String attributeName, ImporterColumnPostProcessor postProcessor) {
		super(name, requiredForNewRecords, parser, postProcessor);
		this.isSyncCandidate = isSyncCandidate;
		this.isPrimaryKey = isPrimaryKey;
		this.attributeName = attributeName;
	}

	/**
	 * @return the accessor set with setAttributeAccessor, else one reading attributeName through
	 *         key-value coding (giving null when there is no attributeName)
	 */
	public AttributeAccessor attributeAccessor() {
		if (_attributeAccessor == null) {
			_attributeAccessor = new AttributeAccessor() {
				public Object attributeFromBaseObject(NSKeyValueCodingAdditions rootObject) {
					return (attributeName == null || rootObject == null) ? null : rootObject.valueForKeyPath(attributeName);
				}
			};
		}
		return _attributeAccessor;
	}

	public void setAttributeAccessor(AttributeAccessor accessor) {
		_attributeAccessor = accessor;
	}
}
