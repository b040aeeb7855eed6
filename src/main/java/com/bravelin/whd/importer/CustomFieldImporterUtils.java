/*
 * Turns the custom field definitions for one entity type into importer columns. Each definition
 * gives one ImporterAttribute with no key path. Its parser converts the cell by the definition's
 * data type, and its post-processor writes the parsed value into the object's custom field
 * handler. An accessor reads the current value either from a live object or from raw rows produced
 * by SQL that joins the base table to its custom field table. The parser, post-processor and
 * accessor all locate the field by the definition's display order. The definition label is both
 * the column name and the record cache key.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.importer.BigDecimalParser;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.CustomFieldsContainer;
import com.bravelin.whd.Preference;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestampFormatter;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CustomFieldImporterUtils
{
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldImporterUtils.class);

	/**
	 * Captures the definition id, field number, both entities and the base primary-key column when
	 * it is built, so later reads no longer touch the definition.
	 */
	private static class _CustomFieldAttributeAccessor implements ImporterAttribute.AttributeAccessor
	{
		private Number _defId;
		private int _fieldNumber;
		private String _basePkName;
		private EOEntity _baseEntity, _cfEntity;
		private EOEditingContext _ec;
		
		public _CustomFieldAttributeAccessor(CustomFieldDefinition definition)
		{
			_ec = definition.editingContext();
			_defId = definition.id();
			_fieldNumber = definition.displayOrder().intValue();
			_baseEntity = MDSDatabaseUtils.entityForEntityNamed(CustomField.baseEntityNameForType(definition.type()));
			_cfEntity = MDSDatabaseUtils.entityForEntityNamed(CustomField.entityNameForType(definition.type()));
			// Only the first primary-key attribute is used, so the join matches on a single key
			// column.
			_basePkName = ((EOAttribute)_baseEntity.primaryKeyAttributes().objectAtIndex(0)).columnName();
		}
		
		public Object attributeFromBaseObject(NSKeyValueCodingAdditions rootObject)
		{
			return _customFieldValueForBaseObject((EOEnterpriseObject)rootObject, _fieldNumber);
		}
		
		public Object attributeFromRawRow(NSDictionary rawRow)
		{
			// In normalized raw rows the CACHE_PK entry holds the custom field's string_value, so
			// that is the attribute value.
			return rawRow.objectForKey(_CACHE_PK_KEY);
		}
		
		public NSArray keyPathsToFetch() { return null; }
		
		public String sqlQueryForRawRows()
		{
			MDSDatabaseUtils.newEmptySqlExpression(
				(EOObjectStoreCoordinator)_ec.rootObjectStore(), "dbwhd");
			// Joins base table t0 to custom field table t1 on entity_id. It skips rows marked
			// deleted in either table, with null counted as not deleted, and keeps only this
			// definition. For example, definition id 7 ends the query with "t1.definition_id = 7".
			// The value always comes from string_value, whatever the field's data type.
			return "select t0." + _basePkName + " as " + _BASE_ENTITY_PK_KEY + ", t1.string_value as " + _CACHE_PK_KEY +
				" from " + _baseEntity.externalName() + " t0, " + _cfEntity.externalName() + " t1" +
				" where (t0.deleted = 0 or t0.deleted is null) and (t1.deleted = 0 or t1.deleted is null)" +
				" and t0." + _basePkName + " = t1.entity_id and t1.definition_id = " + _defId;
		}
		
		/**
		 * Builds a two-entry row: the base key under the entity's primary-key attribute name and
		 * the value under CACHE_PK. Each alias is tried as written and then lower-cased, so either
		 * spelling in the result is accepted.
		 */
		public NSDictionary rawRowFromQueryResult(NSDictionary result)
		{
			NSMutableDictionary dict = new NSMutableDictionary(2);
			Object baseEntityPk = result.objectForKey(_BASE_ENTITY_PK_KEY);
			if(baseEntityPk == null)
				baseEntityPk = result.objectForKey(_BASE_ENTITY_PK_KEY.toLowerCase());
			Object cachePk = result.objectForKey(_CACHE_PK_KEY);
			if(cachePk == null)
				cachePk = result.objectForKey(_CACHE_PK_KEY.toLowerCase());
			String baseEntityPkAttributeName = (String)_baseEntity.primaryKeyAttributeNames().objectAtIndex(0);
			dict.setObjectForKey(baseEntityPk, baseEntityPkAttributeName);
			dict.setObjectForKey(cachePk, _CACHE_PK_KEY);
			return dict;
		}
	}
	
	public static NSArray customFieldImporterColumnsForPreferenceAndType(BusinessZone zone, Preference aPreference, Number entityType)
	{
		NSMutableArray cols = new NSMutableArray();
		NSArray defs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(aPreference, entityType);
		Enumeration objEnum = defs.objectEnumerator();
		while(objEnum.hasMoreElements())
		{
			CustomFieldDefinition aDef = (CustomFieldDefinition)objEnum.nextElement();
			// Fires the definition's fault so its label, display order and type are loaded before
			// the parser, post-processor and accessor read them.
			aDef.willRead();
			
			ImporterColumnPostProcessor postProcessor = new CustomFieldPostProcessor(aDef);
			ObjectParser parser = new CustomFieldParser(zone, aDef);
			
			// The key path is null because values are written by the post-processor and read
			// through the accessor set on the next line, not through key-value coding.
			ImporterAttribute col = new ImporterAttribute(aDef.label(), false, true, false, parser, null, postProcessor);
			col.setAttributeAccessor(new _CustomFieldAttributeAccessor(aDef));
			cols.addObject(col);
		}
		return cols;
	}
	
	private static Object _customFieldValueForBaseObject(EOEnterpriseObject baseObject, int fieldNumber)
	{
		CustomFieldHandler handler = ((CustomFieldsContainer)baseObject).customFieldHandler();
		return handler.valueForCustomField(fieldNumber);
	}
	
	/**
	 * Chooses the conversion from the definition's data type: 0 is text, 1 is a number, 2 is a
	 * date parsed with the business zone's formatter captured at construction. Any other type
	 * throws an ImporterException.
	 */
	public static class CustomFieldParser implements ObjectParser
	{
		private int _fieldNumber, _fieldType;
		private NSTimestampFormatter _dateFormatter;
		
		public CustomFieldParser(BusinessZone zone, CustomFieldDefinition definition)
		{
			_fieldNumber = definition.displayOrder().intValue();
			_fieldType = definition.dataType().intValue();
			_dateFormatter = zone.dateFormatter();
		}
		
		public Object parse(String data) throws ImporterException
		{
			Object result = null;
			result = data;
			switch(_fieldType)
			{
				case 0: // text
					result = StringParser.instance.parse(data);
					break;
				case 1: // number
					result = BigDecimalParser.instance.parse(data);
					break;
				case 2: // date
					result = new DateParser(_dateFormatter).parse(data);
					break;
				default:
					throw new ImporterException("INTERNAL ERROR: Unrecognized custom field data type: " + _fieldType);
			}
			return result;
		}
		
		/**
		 * Ignores the passed value and reads the field from the root object's handler. A null
		 * value exports as an empty string.
		 */
		public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException
		{
			Object value = _customFieldValueForBaseObject(rootObject, _fieldNumber);
			return value == null ? "" : value.toString();
		}
	}
	
	public static class CustomFieldPostProcessor implements ImporterColumnPostProcessor
	{
		private String _fieldLabel;
		private int _fieldNumber;
		
		public CustomFieldPostProcessor(CustomFieldDefinition definition)
		{
			_fieldLabel = definition.label();
			_fieldNumber = definition.displayOrder().intValue();
		}
		
		/**
		 * Does nothing for ignored columns. Otherwise it writes the cached parsed value into the
		 * handler slot for this field number, with no null check.
		 */
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col)
			throws ImporterException
		{
			if(context.colWasIgnored())
				return;
			CustomFieldHandler handler = ((CustomFieldsContainer)baseObject).customFieldHandler();
			// The label used as key matches the column name given at creation, which is where the
			// parsed value was cached.
			Object newValue = context.recordCacheObjectForKey(_fieldLabel);
			handler.setValueForCustomField(newValue, _fieldNumber);
		}
	}
	
	/**
	 * Used both as SQL column aliases and as keys in the normalized raw rows.
	 */
	private static final String _BASE_ENTITY_PK_KEY = "BASE_ENTITY_PK";
	private static final String _CACHE_PK_KEY = "CACHE_PK";
}
