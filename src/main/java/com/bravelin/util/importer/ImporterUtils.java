package com.bravelin.util.importer;

import com.bravelin.util.CSVReader;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.TSVFormatter;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Helpers shared by the importer, the exporter and the locators.
 */
public class ImporterUtils {
	private static Logger _logger = LoggerUtils.getLogger(ImporterUtils.class);

	private static TSVFormatter _tsvFormatter = new TSVFormatter();

	/**
	 * @return the number of data rows of the file (blank lines and the header line not counted)
	 */
	public static int rowCount(NSData data, char separatorChar, String charset) throws IOException {
		if (data == null) {
			return 0;
		}
		CSVReader reader = new CSVReader(new InputStreamReader(data.stream(), charset), separatorChar, 0);
		try {
			int count = 0;
			while (reader.getLine() != null) {
				count++;
			}
			return Math.max(count - 1, 0);
		} finally {
			reader.close();
		}
	}

	/** @return the index of the primary key column, or -1 when there is none */
	public static int primaryKeyColumnIndex(ImporterColumn[] cols) {
		for (int i = 0; i < cols.length; i++) {
			if ((cols[i] instanceof ImporterAttribute) && ((ImporterAttribute) cols[i]).isPrimaryKey) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes the keys that the object store assigns to new objects of the entity greater than
	 * every key given in the primary key column of the file, so that a record created without a
	 * key never takes a key that a later row of the same file names. Keys are drawn (and thereby
	 * used up) in a scratch editing context that is reverted, so nothing is saved and the
	 * placeholder values for attributes that may not be null are not needed by this store.
	 *
	 * @throws ImporterException if a key in the file is not a whole number
	 */
	public static void updatePrimaryKeyToMaxOfSpecifiedKeys(EOEditingContext ec, NSData data, String entityName,
			ImporterColumn[] cols, char separatorChar, NSDictionary dummyValuesForNonNullAttributes, String charset)
			throws ImporterException, IOException {
		int pkIndex = primaryKeyColumnIndex(cols);
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		if (pkIndex == -1 || data == null || entity == null || !entity._hasIntegerPrimaryKey()) {
			return;
		}
		long maxKey = 0;
		CSVReader reader = new CSVReader(new InputStreamReader(data.stream(), charset), separatorChar, cols.length);
		try {
			reader.getLine(); // header
			String[] row;
			while ((row = reader.getLine()) != null) {
				Object key = cols[pkIndex].parser.parse(row[pkIndex]);
				if (key == null) {
					continue;
				}
				try {
					maxKey = Math.max(maxKey, Long.parseLong(key.toString().trim()));
				} catch (NumberFormatException e) {
					throw new ImporterException("Value '" + row[pkIndex] + "' of column " + cols[pkIndex].name + " is not a whole number.");
				}
			}
		} finally {
			reader.close();
		}
		if (maxKey == 0) {
			return;
		}
		String pkName = entity._primaryKeyName();
		EOEditingContext scratchEc = new EOEditingContext(ec.rootObjectStore());
		scratchEc.lock();
		try {
			long drawn = 0;
			int count = 0;
			while (drawn < maxKey) {
				EOEnterpriseObject eo = EOUtilities.createAndInsertInstance(scratchEc, entityName);
				drawn = ((Number) eo.storedValueForKey(pkName)).longValue();
				// insertions are dropped in groups to keep the scratch context small
				if (++count % 1000 == 0) {
					scratchEc.revert();
				}
			}
			_logger.info("Keys of new " + entityName + " objects now start above " + maxKey + ".");
			scratchEc.revert();
		} finally {
			scratchEc.unlock();
			scratchEc.dispose();
		}
	}

	/**
	 * @return the header line of a file with the columns: their names, required ones marked with
	 *         a leading "*", each written as a cell and separated by the separator; names are
	 *         limited to what the file's character set can hold
	 */
	public static String headerForCols(ImporterColumn[] cols, char separatorChar, String charset) {
		StringBuffer header = new StringBuffer();
		for (int i = 0; i < cols.length; i++) {
			if (i > 0) {
				header.append(separatorChar);
			}
			String name = (cols[i].requiredForNewRecords ? "*" : "") + cols[i].name;
			_tsvFormatter.format(_inCharset(name, charset), header, null);
		}
		return header.toString();
	}

	private static String _inCharset(String text, String charset) {
		if (charset == null) {
			return text;
		}
		try {
			return new String(text.getBytes(charset), charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unknown character set " + charset);
		}
	}

	/**
	 * Sets on a new object the values of the dictionary whose keys the object's entity has as
	 * attributes or to-one relationships (related objects are taken into the object's editing
	 * context).
	 */
	public static void initEntityWithValues(EOEnterpriseObject eo, NSDictionary values) {
		if (values == null) {
			return;
		}
		NSArray keys = _filterKeysForEntity(eo.entityName(), values);
		for (int i = 0; i < keys.count(); i++) {
			String key = (String) keys.objectAtIndex(i);
			Object value = values.objectForKey(key);
			if (value instanceof EOEnterpriseObject && eo.editingContext() != null) {
				value = EOUtilities.localInstanceOfObject(eo.editingContext(), (EOEnterpriseObject) value);
			}
			eo.takeValueForKey(value, key);
		}
	}

	/**
	 * @return the qualifier selecting the objects of the entity that have the values of the
	 *         filter, for the keys the entity has; a filter value of 0 also accepts no value (an
	 *         unset flag counts as 0); null when no key applies
	 */
	public static EOQualifier qualifierForEntityFilter(String entityName, NSDictionary filter) {
		if (filter == null) {
			return null;
		}
		NSArray keys = _filterKeysForEntity(entityName, filter);
		NSMutableArray qualifiers = new NSMutableArray();
		for (int i = 0; i < keys.count(); i++) {
			String key = (String) keys.objectAtIndex(i);
			Object value = filter.objectForKey(key);
			EOQualifier equal = new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value);
			if ((value instanceof Number) && ((Number) value).doubleValue() == 0) {
				equal = new EOOrQualifier(new NSArray(new EOQualifier[] { equal,
						new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, null) }));
			}
			qualifiers.addObject(equal);
		}
		return qualifiers.count() == 0 ? null : new EOAndQualifier(qualifiers);
	}

	/** The keys of the dictionary that the entity (when the model knows it) has as attributes or to-one relationships. */
	private static NSArray _filterKeysForEntity(String entityName, NSDictionary values) {
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		NSMutableArray keys = new NSMutableArray();
		for (Enumeration keyEnum = values.keyEnumerator(); keyEnum.hasMoreElements();) {
			String key = (String) keyEnum.nextElement();
			if (entity == null || entity._attributeKeys().containsObject(key)
					|| entity._toOneRelationshipKeys().containsObject(key)) {
				keys.addObject(key);
			} else {
				_logger.debug("Entity " + entityName + " has no key '" + key + "'; not filtered by it.");
			}
		}
		return keys;
	}

	public static ImporterColumn[] importerColumnArrayFromNSArray(NSArray cols) {
		ImporterColumn[] array = new ImporterColumn[cols.count()];
		for (int i = 0; i < array.length; i++) {
			array[i] = (ImporterColumn) cols.objectAtIndex(i);
		}
		return array;
	}
}
