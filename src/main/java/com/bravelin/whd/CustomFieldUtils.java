package com.bravelin.whd;

import com.bravelin.util.DisplayOrderHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.lang.reflect.Constructor;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CustomFieldUtils {

// ===========================================================================
//	Class constants
// ===========================================================================

    /** Logging support */
    protected static Logger _logger = LoggerUtils.getLogger(CustomFieldUtils.class);

	public	static	final int LIGHT = 1;
	public	static	final	int	HEAVY = 2;


// ===========================================================================
//	Class variables
// ===========================================================================
	
	private	static	NSMutableDictionary _defsCache = new NSMutableDictionary();

	// refresh flag listener for caching custom field defs
	private	static	RefreshFlagListener			_customFieldDefsCacheListener = new RefreshFlagListener () {
		public void performRefresh () {
			clearCustomFieldDefsCache ();
		}
	};

// ===========================================================================
//	Class initialization
// ===========================================================================

	static	{
		RefreshFlagHandler.addToRefreshFlagListeners ("CustomFieldUtils._customFieldDefsCacheListener", _customFieldDefsCacheListener, null);
	}

// ===========================================================================
//	Class methods
// ===========================================================================
	
	/**
	 * Returns a dictionary of <customFieldDefinition, customFieldValue (as a String)> pairs,
	 * keyed by def id, given a  object. The custom fields belonging to the  object are padded
	 * heavyweight for the sake of easy display.
	 *  @param		handler					- the  holding the custom fields
	 *  @return		NSMutableDictionary		- the definition => value dictionary
	 */
	public	static	NSMutableDictionary	customFieldValueStringDictKeyedByDefId (CustomFieldHandler handler) {
		NSMutableDictionary dict = new NSMutableDictionary ();
		NSArray<CustomField> customFields = handler.customFieldsPaddedHeavy ();
		Iterator<CustomField> iter = customFields.iterator ();
		while (iter.hasNext ()) {
			CustomField aCustomField = iter.next ();
			dict.setObjectForKey (aCustomField.toString (), aCustomField.definition ().id ());
		}
		return dict;
	}

	/**
	 * Returns the array of custom fields belonging to a given  that the given user is
	 * allowed to see on a screen showing the object. This method also checks which fields
	 * the given user has selected to see if the user has a column set. The array returned
	 * is ordered by custom field definition display order.
	 *	@param	user				  - the user viewing the fields.
	 *	@param	customFieldHandler	- the  handler for which user's column set is checked
	 *	@param	skipBlankFields			  - if YES, omit fields with blank or nil values
	 *	@return	NSArray					  - the ordered array
	 */
	public	static	NSArray customFieldsForUserAndHandler (HelpdeskUser user, CustomFieldHandler customFieldHandler, boolean hideUnselectedColumns, boolean skipBlankFields) {
		NSMutableArray selectedCustomFields = new NSMutableArray ();
		NSArray customFields;
		NSArray	selectedCustomFieldDefs;
		
		if (hideUnselectedColumns && user instanceof Tech) {
			selectedCustomFieldDefs = getSelectedCustomFieldDefsForTechAndType((Tech) user, customFieldHandler.entityType());
		} else {
			selectedCustomFieldDefs = customFieldHandler.customFieldDefinitions();			
		}
		
		// Filter out any fields with argument visibility levels and the user's hierarchical level
		selectedCustomFieldDefs = customFieldDefsFilteredForUser(selectedCustomFieldDefs, user);
		
		customFields = customFieldHandler.customFieldsPaddedHeavy();
		Iterator iter = customFields.iterator();
		while (iter.hasNext()) {
			CustomField aCustomField = (CustomField) iter.next();
			if ((skipBlankFields && aCustomField.isEmptyOrNull()) ||
			    !MDSUtils.eoArrayContainsEo(selectedCustomFieldDefs, aCustomField.definition())) {
				continue;
			}

			selectedCustomFields.addObject(aCustomField);
		}

		return selectedCustomFields;
	}	//	customFieldsForUserAndHandler

	/**
	 * Returns the column set for the argument tech and entity type.
	 *	@param	tech		- the tech whose column set should be returned
	 *  @param	type		- the type of entity used in resolving which column set to fetch
	 *	@return	ColumnSet	- the column set
	 */
	public	static	ColumnSet	columnSetForTechAndType (Tech tech, Number type) {
		ColumnSet columnSet = (ColumnSet) tech.valueForKey (CustomField.columnSetRelationshipNameForType (type));
		if (columnSet == null) {
			_logger.debug ("No column set found for tech." + CustomField.columnSetRelationshipNameForType (type) + " (tech = " + tech.fullName () + ")");
		}
		return columnSet;
	}	//	columnSetForTechAndType
	
	/**
	 * Returns the array of selected custom field defs for the argument tech and entity type.
	 *	@param	tech		- the tech whose column set should be used
	 *  @param	type		- the type of entity used in resolving which column set to fetch
	 *	@return	NSArray		- the selected custom field definitions, sorted by display order
	 */
	public	static	NSArray	getSelectedCustomFieldDefsForTechAndType (Tech tech, Number type) {
		NSArray selectedFieldDefs = NSArray.EmptyArray;
		ColumnSet columnSet = columnSetForTechAndType (tech, type);

		if (columnSet != null) {
			selectedFieldDefs = sortedCustomFieldDefsForType(columnSet.selectedCustomFieldDefs(), type);
		}

		return selectedFieldDefs;
	}	//	getSelectedCustomFieldDefsForTechAndType

	/**
	 * Returns the array of custom field defs for the argument preference and entity type.
	 *	@param	preference		- the preference containing the array
	 *  @param	type			- the type of entity used in resolving which attribute to use
	 *	@return	NSArray			- the array of custom field definitions
	 */
	public	static	NSArray	getCustomFieldDefsForPreferenceAndType (Preference preference, Number type) {
		return (NSArray) preference.valueForKey (Preference.customFieldDefsAttributeForType (type));
	}	//	getCustomFieldDefsForPreferenceAndType

	/**
	 * Returns a dictionary of custom field definitions, keyed by id, for the argument preference and entity type.
	 *	@param	preference		- the preference containing the array
	 *  @param	type			- the type of entity used in resolving which attribute to use
	 *	@return	NSDictionary	- the dictionary of custom field definitions, keyed by id
	 */
	public	static	NSDictionary	createCustomFieldDefsDictForPreferenceAndType (Preference preference, Number type) {
		NSMutableDictionary defsDict = new NSMutableDictionary ();
		NSArray defs = getCustomFieldDefsForPreferenceAndType (preference, type);
		if (!MDSUtils.isEmptyOrNullArray (defs)) {
			Iterator<CustomFieldDefinition> defsIter = defs.iterator ();
			while (defsIter.hasNext ()) {
				CustomFieldDefinition aDef = defsIter.next ();
				defsDict.setObjectForKey (aDef, aDef.id ());
			}
			return defsDict;
		}
		return defsDict;
	}

	/**
	 * Iterates over the array and returns a new array containing only
	 * 	those custom field definitions the user is allowed to see.
	 *
	 *	@param	customFieldDefs	- the array to filter
	 * 	@param	aUser			- the user that is viewing the fields
	 *	@return	NSArray			- the new filtered array
	 */
	public static NSArray customFieldDefsFilteredForUser(NSArray customFieldDefs, HelpdeskUser aUser) {
		NSMutableArray visibleDefs = new NSMutableArray();
		Iterator<CustomFieldDefinition>	iter = customFieldDefs.iterator ();
		
		while (iter.hasNext()) {
			CustomFieldDefinition aDef = iter.next();
			if (aDef.isVisibleForUser(aUser))
				visibleDefs.addObject(aDef);
		}
			
		return visibleDefs;
		
	}

	/**
	 * Returns an array of custom fields where each custom field has a definition in the
	 * handler's custom field definitions array, and any custom fields missing from
	 * the handler's custom fields array are created.
	 *	@param	handler			- the handler for which fields are returned
	 *	@param	weight			- LIGHT or HEAVY, the weight of the created custom fields
	 *	@return	NSArray			- the new padded array
	 */
	public	static	NSArray	paddedCustomFields (CustomFieldHandler handler, int weight) {
		NSMutableArray fields = new NSMutableArray ();
		int maxTries = 2;
		int tryCount;
		boolean success = false;

		// Next looks a bit contorted, but the idea is to repair the display orders if the code
		// that follows throws an exception (the repair should fix the exception if the reason
		// is a gap in the display orders of the custom fields).
		for (tryCount = 0; !success && tryCount < maxTries; tryCount++) {
			fields.removeAllObjects ();
			Integer maxDisplayOrder = (Integer) handler.customFieldDefinitions ().valueForKey ("@max.displayOrder");
			int count = (maxDisplayOrder == null ? 0 : maxDisplayOrder.intValue ());
			if (count == 0)
				success = true;
			for (int i = 0; i < count; i++) {
				CustomField aCustomField = null;
				try {
					aCustomField = _customFieldNumbered (handler, (i + 1), weight);
				}
				catch (IllegalArgumentException e) {
					_logger.debug ("Exception while attempting to retrieve custom field numbered " + (i + 1) + ": " + e +
					 	" (Making another attempt in case refreshing of display " +
					 	"orders fixed the problem.");
					if ((tryCount + 1) >= maxTries)
						throw e;
					break;
				} 
				fields.addObject (aCustomField);
				if (i == (count - 1))
					success = true;
			}
		}

		return fields;
	}	//	paddedCustomFields

	/**
	 * Clears the custom field defs cache.
	 */
	public	static	void	clearCustomFieldDefsCache () {
		_logger.debug ("Clearing custom field defs cache...");
		_defsCache = new NSMutableDictionary ();
	}	//	clearCustomFieldDefsCache
	
	/**
	 * Sorted custom field definitions for a given preference and  type.
	 * 	@param	customFieldDefs			- un-sorted custom fields
	 *	@param	type					- the type of  whose custom field definitions are used
	 *  @param	preference				- the preference associated with the sorted fields
	 *	@return	NSArray					- the sorted custom field definitions
	 */
	public static NSArray cachedSortedCustomFieldDefsForType(NSArray customFieldDefs, Number type, Preference preference) {
		String cacheKey = type + "_" + preference.subscriber().id();
		NSArray defs = (NSArray) _defsCache.objectForKey (cacheKey);
		
		if (defs != null) {
			Iterator<CustomFieldDefinition>	defsIter = defs.iterator ();
			while (defsIter.hasNext ()) {
				CustomFieldDefinition aDef = defsIter.next ();
				if (aDef.editingContext () == null) {
					_defsCache.removeObjectForKey (cacheKey);
					defs = null;
					break;
				}
			}
		}

		if (defs == null) {
			defs = sortedCustomFieldDefsForType (customFieldDefs, type);
			_defsCache.setObjectForKey (defs, cacheKey);
		}

		return defs;
	}

	/**
	 * Sorted custom field definitions for a given preference and  type.
	 * 	@param	preference				- the preference whose custom field definitions are fetched
	 *	@param	type					- the type of  whose custom field definitions are used
	 *	@return	NSArray					- the sorted custom field definitions
	 */
	public static NSArray sortedCustomFieldDefsForPreferenceAndType(Preference preference, Number type) {
		return cachedSortedCustomFieldDefsForType (preference.customFieldDefs(), type, preference);
	}

	/**
	 * Sorted custom fields for a given custom field defs array.
	 * 	@param	customFields			- un-sorted custom fields
	 *	@return	NSArray					- the sorted custom fields
	 */
	public static NSArray sortedCustomFields(NSArray customFields) {
		return EOSortOrdering.sortedArrayUsingKeyOrderArray( customFields, new NSArray( new EOSortOrdering( "definition.displayOrder", EOSortOrdering.CompareAscending ) ) );
	}

	/**
	 * Sorted custom field definitions for a given .
	 * 	@param	customFieldDefs			- un-sorted custom fields
	 *	@param	type					- the type of  whose custom field definitions are used
	 *	@return	NSArray					- the sorted custom field definitions
	 */
	public static NSArray sortedCustomFieldDefsForType(NSArray customFieldDefs, Number type) {
		NSArray	defsForType = EOQualifier.filteredArrayWithQualifier(customFieldDefs, EOQualifier.qualifierWithQualifierFormat( "((type = " + type + ") and (deleted=0 or deleted=nil))", null ));
		return EOSortOrdering.sortedArrayUsingKeyOrderArray( defsForType, new NSArray( new EOSortOrdering( "displayOrder", EOSortOrdering.CompareAscending ) ) );
	}

	/**
	 * Returns the value of a custom field numbered (i.e., with Definition.displayOrder) << nth >> of a specific
	 * type of entity.
	 *  @param		handler			- the  to which the custom field belongs
	 *	@param		fieldNumber		- the number of the custom field for the argument  (i.e., the nth field)
	 *  @param		weight			- the weight used if the custom field has to be created
	 *	@return		Object			- the value of the custom field (either a String or NSTimestamp)
	 */
	public	static	Object	valueForCustomField (CustomFieldHandler handler, int fieldNumber, int weight) {
		return _customFieldNumbered(handler, fieldNumber, weight).value ();
	} 	// ValueForCustomField

	/**
	 * Sets the value of a custom field numbered (i.e., with Definition.displayOrder) << nth >> of a specific
	 * type of entity.
	 *	@param		value			- the new value of the argument numbered custom field (either a String or NSTimestamp)
	 *  @param		handler			- the  to which the custom field belongs
	 *	@param		fieldNumber		- the number of the custom field for the argument  (i.e., the nth field)
	 */
	public	static void	setValueForCustomField (Object value, CustomFieldHandler handler, int fieldNumber) {
		_customFieldNumbered(handler, fieldNumber, HEAVY).setValue(value);
	} 	// setValueForCustomField

	/**
	 * Returns the custom field numbered << nth >> for the argument type of entity and .
	 * If the field does not exist, it is created.
	 *	@param		handler			- the  to which the custom field belongs
	 *	@param		fieldNumber		- the number of the custom field for the argument  (i.e., the nth field)
	 *	@param		weight			- if heavyweight, creates an instance of the custom field in the handler
	 *									entity's editing context; else, the custom field is instantiated
	 *									without inserting it into an editing context
	 *	@return		CustomField		- the custom field
	 */
	private	static	CustomField	_customFieldNumbered (CustomFieldHandler handler, int fieldNumber, int weight) {
		CustomField customField;
		NSArray		filteredCustomFields;

		filteredCustomFields = EOQualifier.filteredArrayWithQualifier( handler.customFields(), EOQualifier.qualifierWithQualifierFormat( "definition.displayOrder = " + fieldNumber, null ) );
		if (	filteredCustomFields.count () == 0)
			customField = _createCustomField(handler, fieldNumber, weight);
		else {
			customField = (CustomField) filteredCustomFields.objectAtIndex (0);
		}

		return customField;
	}	//	_customFieldNumbered

	public	static	void	refreshDisplayOrders (final CustomFieldHandler handler) {
		try {
			TemporaryEditingContext.execute ((EOObjectStoreCoordinator) handler.entity ().editingContext ().rootObjectStore (), new TemporaryEditingContext.Client () {
				public void executeWithEditingContext (EOEditingContext ec) throws Throwable {
					_logger.debug ("CustomFieldUtils.refreshDisplayOrders(): ec = " + ec);
					Preference	localPreference = MDSUtils.localInstanceOfObject (ec, handler.preference ());
					NSArray		newCustomFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType (localPreference, handler.entityType ());
					newCustomFieldDefs = MDSUtils.localInstancesOfObjects (ec, newCustomFieldDefs);
					_logger.debug ("CustomFieldUtils.refreshDisplayOrders(): newCustomFieldDefs = " + newCustomFieldDefs);
					if (newCustomFieldDefs.count () > 0) {
						_logger.debug ("  ec of fetched custom field defs: " + ((EOEnterpriseObject) newCustomFieldDefs.objectAtIndex (0)).editingContext ());
						DisplayOrderHandler	displayOrderHandler = new DisplayOrderHandler (newCustomFieldDefs, "displayOrder", null);
						displayOrderHandler.refreshOrdering ();
					}

					// Save the new display orders to database.
					try {
						_logger.debug ("Attempting to update display orders for " + CustomField.entityRelationshipNameForType (handler.entityType ()) +
							" custom field definitions. Ec = " + ec);
						ec.saveChanges ();
					}
					catch (Exception e) {
						_logger.error ("Error while attempting to update display orders for " + CustomField.entityRelationshipNameForType (handler.entityType ()) + " custom field definitions (ignored): " +
							e, e);	// just log error, ignore for now.
					}
				}
			});
		}
		catch (Throwable t) {
			_logger.error ("Error while attempting to update display orders for " + CustomField.entityRelationshipNameForType (handler.entityType ()) + " custom field definitions (ignored): " + t, t);
		}
	}	//	refreshDisplayOrders
	
	private	static	CustomFieldDefinition	_customFieldDefinition (CustomFieldHandler handler, int fieldNumber) {
		CustomFieldDefinition	customFieldDef;
		NSArray					customFieldDefs = handler.customFieldDefinitions ();
		NSArray					filteredCustomFieldDefs = EOQualifier.filteredArrayWithQualifier (customFieldDefs, EOQualifier.qualifierWithQualifierFormat ("displayOrder = " + fieldNumber, null));

		if (filteredCustomFieldDefs.count () == 0) {
			// Try repairing custom field display orders and getting the custom field def once more.
			_logger.warn ("No custom field definition for " + CustomField.entityRelationshipNameForType (handler.entityType ()) + " custom field " + fieldNumber + ". Attempting repair by refreshing display orders...");
			refreshDisplayOrders (handler);
			customFieldDefs = handler.customFieldDefinitions ();
			filteredCustomFieldDefs = EOQualifier.filteredArrayWithQualifier (customFieldDefs, EOQualifier.qualifierWithQualifierFormat ("displayOrder = " + fieldNumber, null));
			if (filteredCustomFieldDefs.count () == 0)
				throw new IllegalArgumentException ("INTERNAL ERROR: No definition for " + CustomField.entityRelationshipNameForType (handler.entityType ()) + " custom field " + fieldNumber + ".");
			_logger.warn ("Repaired display orders to obtain custom field definition: " + filteredCustomFieldDefs.objectAtIndex (0));
		}
		customFieldDef = (CustomFieldDefinition) filteredCustomFieldDefs.objectAtIndex (0);
		customFieldDef = MDSUtils.localInstanceOfObject (handler.entity ().editingContext (), customFieldDef);

		return customFieldDef;
	}	//	_customFieldDefinition
	
	
	private static CustomField _createAndInsertCustomField(CustomFieldHandler handler, CustomFieldDefinition fieldDef, boolean saveToDB) {
		CustomField newField;
		String entityName = CustomField.entityNameForType(handler.entityType());
		EOEditingContext ec = handler.entity().editingContext();
		EOEditingContext stagingEc = !saveToDB ? ec : MDSEditingContext.newEditingContext ("stagingEc");

		newField = (CustomField) EOUtilities.createAndInsertInstance(stagingEc, entityName);
		newField.setDefinition(MDSUtils.localInstanceOfObject(stagingEc, fieldDef));
		newField.setHandlerEntity(MDSUtils.localInstanceOfObject(stagingEc, handler.entity()));

		if (saveToDB) {
			stagingEc.saveChanges();
		}
		
		newField = MDSUtils.localInstanceOfObject (ec, newField);

		return newField;
	}

	/**
	 * Creates a new custom field instance for the parameter handler and displayOrder
	 * and adds it to the handler's custom fields. The new custom field is lightweight
	 * or heavyweight depending on the argument weight.
	 * <p>
	 *	@param	handler			- the custom field handler to which the custom field instance belongs
	 *	@param	fieldNumber		- the display order for use in synthesizing a new custom field instance
	 *	@param	weight			- LIGHT or HEAVY, the weight of the custom field instance to be created
	 *
	 *	@return CustomField	- a non-nil custom field instance
	 */
	private	static	CustomField	_createCustomField (CustomFieldHandler handler, int fieldNumber, int weight) {
		CustomFieldDefinition fieldDef = _customFieldDefinition (handler, fieldNumber);
		String entityName = CustomField.entityNameForType (handler.entityType ());
		CustomField newField;
		
		switch (weight) {
		case LIGHT:
			try {
				Class  customFieldClass = Class.forName (entityName);
				Constructor constructor = customFieldClass.getConstructor (null);
				newField = (CustomField) constructor.newInstance (null);
				newField.setDefinition (MDSUtils.localInstanceOfObject (handler.entity ().editingContext (), fieldDef));
				newField.setHandlerEntity (MDSUtils.localInstanceOfObject (handler.entity ().editingContext (), handler.entity ()));
			}
			catch (Exception e) {
				throw new IllegalStateException ("Could not create instance of entity '" + entityName + "': " + e);
			}
			break;
			
		default:
		case HEAVY:
			newField = _createAndInsertCustomField (handler, fieldDef, false);
			break;
		}

		if (handler.entity ().editingContext () != newField.editingContext ())
			_logger.error ("INTERNAL ERROR: Editing context inconsistency: new custom field ec = " + newField.editingContext () + " handler.entity ec = " + handler.entity ().editingContext ());
		handler.addToCustomFields (newField);

		if (fieldDef.editingContext () != newField.editingContext ())
			_logger.error ("INTERNAL ERROR: Editing context inconsistency: new custom field ec = " + newField.editingContext () + " fieldDef ec = " + fieldDef.editingContext ());

		return newField;
	}

	/**
	 * Returns a filtered array of custom field definitions. The array of definitions argument
	 * is filtered based on the method for the argument problem type, so that only custom
	 * field definitions that apply to the problem type are returned.
	 *	@param	customFieldDefs	- the un-filtered custom field definitions.
	 *	@param	problemType		- the problem type with which the custom fields must be compatible.
	 *	@return	NSArray			- the filtered array
	 */
	public	static	NSArray	filteredCustomFieldDefsForProblemType (NSArray customFieldDefs, ProblemType problemType) {
		return _filteredCustomFieldsForProblemType (customFieldDefs, problemType, true);
	}
	
	/**
	 * Returns a filtered array of custom fields. The array of custom fields argument
	 * is filtered based on the method for the argument problem type, so that only custom
	 * fields that apply to the problem type are returned.
	 *	@param	customFields	- the un-filtered custom fields.
	 *	@param	problemType		- the problem type with which the custom fields must be compatible.
	 *	@return	NSArray			- the filtered array
	 */
	public	static	NSArray	filteredCustomFieldsForProblemType (NSArray customFields, ProblemType problemType) {
		return _filteredCustomFieldsForProblemType (customFields, problemType, false);
	}

	/**
	 * Returns a filtered array of custom fields or custom field definitions.
	 * The array of custom fields argument
	 * is filtered based on the method for the argument problem type, so that only custom
	 * fields (or definitions) that apply to the problem type are returned.
	 *	@param	customFields	- the un-filtered custom fields.
	 *	@param	problemType		- the problem type with which the custom fields must be compatible.
	 *	@param	arrayContainsDefinitions	- if YES, the array contains Definitions; else it contains fields
	 *	@return	NSArray			- the filtered array
	 */
	public	static	NSArray	_filteredCustomFieldsForProblemType (NSArray customFields, ProblemType problemType, boolean arrayContainsDefinitions) {
		NSArray filteredCustomFields;
		
		try {
			if (problemType == null)
				filteredCustomFields = NSArray.EmptyArray;

			// 1: only the problem type's specific fields are shown
			else if (new Integer (1).equals (problemType.specificCustomFields ())) {
				NSArray customFieldDefsForProblemType = problemType.customFieldDefinitions ();
				if (MDSUtils.isEmptyOrNullArray (customFieldDefsForProblemType))
					filteredCustomFields = NSArray.EmptyArray;
				else {
					NSMutableArray visibleCustomFields = new NSMutableArray ();
					Iterator cfIter = customFields.iterator ();
					while (cfIter.hasNext ()) {
						if (arrayContainsDefinitions) {
							CustomFieldDefinition customFieldDef = (CustomFieldDefinition) cfIter.next ();
							if (MDSUtils.eoArrayContainsEo (customFieldDefsForProblemType, customFieldDef))
								visibleCustomFields.addObject (customFieldDef);
						} else {
							CustomField customField = (CustomField) cfIter.next ();
							if (MDSUtils.eoArrayContainsEo (customFieldDefsForProblemType, customField.definition ()))
								visibleCustomFields.addObject (customField);
						}
					}
					filteredCustomFields = visibleCustomFields;
				}
			// 2: no custom fields are shown
			} else if (new Integer (2).equals (problemType.specificCustomFields ())) {
				filteredCustomFields = NSArray.EmptyArray;
			} else {
				filteredCustomFields = customFields;			
			}
		}
		catch (Exception e) {
			_logger.error ("Error while attempting to filter custom fields:", e);
			filteredCustomFields = customFields;
		}
		
		return filteredCustomFields;
	}	//	_filteredCustomFieldsForProblemType
	
	
	/**
	 * Returns a filtered array of custom field definitions for a given asset type,
	 * so that only definitions that apply to the asset type are returned.
	 *	@param	customFieldDefs	- the un-filtered custom field definitions.
	 *	@param	assetType		- the asset type specifying custom fields.
	 *	@return	NSArray			- the filtered array
	 */
	public	static	NSArray	filteredCustomFieldDefsForAssetType (NSArray customFieldDefs, AssetType assetType) {
		return _filteredCustomFieldsForAssetType (customFieldDefs, assetType, true);
	}
	
	/**
	 * Returns a filtered array of custom fields for a given asset type,
	 * so that only custom fields that apply to the asset type are returned.
	 *	@param	customFields	- the un-filtered custom fields.
	 *	@param	assetType		- the asset type specifying custom fields.
	 *	@return	NSArray			- the filtered array
	 */
	public	static	NSArray	filteredCustomFieldsForAssetType (NSArray customFields, AssetType assetType) {
		return _filteredCustomFieldsForAssetType (customFields, assetType, false);
	}

	/**
	 * Returns a filtered array of custom fields or custom field definitions.
	 * The array of custom fields argument
	 * is filtered based on the method for the argument asset type, so that only custom
	 * fields (or definitions) that apply to the asset type are returned.
	 *	@param	customFields	- the un-filtered custom fields.
	 *	@param	assetType		- the asset type
	 *	@param	arrayContainsDefinitions	- if YES, the array contains Definitions; else it contains fields
	 *	@return	NSArray			- the filtered array
	 */
	public	static	NSArray	_filteredCustomFieldsForAssetType (NSArray customFields, AssetType assetType, boolean arrayContainsDefinitions) {
		NSArray filteredCustomFields;
		
		try {
			if (assetType == null)
				filteredCustomFields = NSArray.EmptyArray;

			// 1: only the asset type's specific fields are shown
			else if (new Integer (1).equals (assetType.specificCustomFields ())) {
				NSArray customFieldDefsForAssetType = assetType.customFieldDefinitions ();
				if (MDSUtils.isEmptyOrNullArray (customFieldDefsForAssetType))
					filteredCustomFields = NSArray.EmptyArray;
				else {
					NSMutableArray visibleCustomFields = new NSMutableArray ();
					Iterator cfIter = customFields.iterator ();
					while (cfIter.hasNext ()) {
						if (arrayContainsDefinitions) {
							CustomFieldDefinition customFieldDef = (CustomFieldDefinition) cfIter.next ();
							if (MDSUtils.eoArrayContainsEo (customFieldDefsForAssetType, customFieldDef))
								visibleCustomFields.addObject (customFieldDef);
						} else {
							CustomField customField = (CustomField) cfIter.next ();
							if (MDSUtils.eoArrayContainsEo (customFieldDefsForAssetType, customField.definition ()))
								visibleCustomFields.addObject (customField);
						}
					}
					filteredCustomFields = visibleCustomFields;
				}
			} else {
				filteredCustomFields = customFields;			
			}
		}
		catch (Exception e) {
			_logger.error ("Error while attempting to filter custom fields:", e);
			filteredCustomFields = customFields;
		}
		
		return filteredCustomFields;
	}	//	_filteredCustomFieldsForAssetType
	
}	//	CustomFieldUtils
