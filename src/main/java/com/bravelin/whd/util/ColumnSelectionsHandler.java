package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * The list columns a tech has chosen, read from the tech's column preferences (a property list
 * of column key -> true/false, as the column set editor stores it). Keys starting with "basic"
 * are search options, not columns.
 */
public class ColumnSelectionsHandler
{
	private static Logger _logger = LoggerUtils.getLogger(ColumnSelectionsHandler.class);

	private Integer _customFieldType;
	private NSKeyValueCoding _user;
	private String _prefsKey;
	private int _fixedColumnCount;
	private Integer _columnCount = null;

	/**
	 * @param customFieldType the custom field type (CustomField.TICKET_TYPE...) of the listed rows
	 * @param user the tech whose preferences hold the selections
	 * @param prefsKey key of the property-list string of selections on the user
	 * @param fixedColumnCount columns the list always shows besides the selected ones
	 */
	public ColumnSelectionsHandler(Integer customFieldType, NSKeyValueCoding user, String prefsKey, int fixedColumnCount)
	{
		_customFieldType = customFieldType;
		_user = user;
		_prefsKey = prefsKey;
		_fixedColumnCount = fixedColumnCount;
	}

	/** Number of columns the list shows: the fixed ones plus every selected column. */
	public Integer columnCount()
	{
		if (_columnCount == null) {
			int count = _fixedColumnCount;
			String prefs = (_user == null) ? null : (String) _user.valueForKey(_prefsKey);
			if (prefs != null) {
				NSDictionary selections = (NSDictionary) NSPropertyListSerialization.propertyListFromString(prefs);
				Enumeration keyEnum = selections.keyEnumerator();
				while (keyEnum.hasMoreElements()) {
					String key = keyEnum.nextElement().toString();
					if (!key.startsWith("basic") && _isSelected(selections.objectForKey(key))) count++;
				}
			}
			_logger.debug("ColumnSelectionsHandler.columnCount(): " + count + " columns for type " + _customFieldType);
			_columnCount = Integer.valueOf(count);
		}
		return _columnCount;
	}

	private static boolean _isSelected(Object value)
	{
		if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "YES".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}
}
