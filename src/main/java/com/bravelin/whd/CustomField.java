package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 *
 * This abstract class is the superclass for the concrete entities
 * used for containing the custom field values for the various entities.
 * <p>
 *
 * The <code>CustomField</code> superclass overrides the <code>validateForSave</code>
 * in order to mark the container entity's custom fields as initialized.
 * Please see <code>{@link #validateForSave()}</code> for more details.
 * <p>
 *
 * The value of a custom field is stored as a string, number or timestamp,
 * depending on the data type of its <code>CustomFieldDefinition</code>;
 * <code>value()</code> and <code>setValue(Object)</code> pick the matching one.
 *
 */
public abstract class CustomField extends MDSGenericRecord {
	
	/** logging support */
	private static Logger _logger = LoggerUtils.getLogger(CustomField.class);
	
	/** custom field entity type definitions */
	public static final Integer ASSET_TYPE = new Integer(1);
	/**
	 * Type codes index the parallel name arrays below, and index 0 is a null placeholder. A new
	 * type must be added at the same position in every array.
	 */
	public static final Integer CLIENT_TYPE = new Integer(2);
	public static final Integer LOCATION_TYPE = new Integer(3);
	public static final Integer TICKET_TYPE = new Integer(4);
	public static final Integer DEPARTMENT_TYPE = new Integer(5);
	public static final Integer PO_TYPE = new Integer(6);
	public static final Integer TASK_ELEMENT_TYPE = new Integer(7);

    /** entity names corresponding to the custom field types defined above */	
	private static final String[] _entityNames = {
			null, 
			"AssetCustomField",
			"ClientCustomField",
			"LocationCustomField",
			"TicketCustomField",
			"DepartmentCustomField",
            "POCustomField",
            "TaskElementCustomField",
	};

	/**
	 * Array specifying the <i>base</i> <code>EOEntity</code> names for
	 * which custom fields are handled, indexed by custom field type
	 * like <code>_entityNames</code>.
	 *
	 * @see #baseEntityNameForType(Number)
	 *
	 */
	private static final String[] _baseEntityNames = {
			null,
			"Asset",
			"Client",
			"Location",
			"JobTicket",
			"Department",
            "PurchaseOrder",
            "TaskElement",
	};
	
    /**
     * The friendly names used to display custom field types in the interface.
     */
    private static final String[] _friendlyEntityNames = {
        null, 
        "Asset Custom Fields",
        "Client Custom Fields",
        "Location Custom Fields",
        "Ticket Custom Fields",
        "Department Custom Fields",
        "Purchase Order Custom Fields",
        "Task Element Custom Fields"
    };
    
	/**
	 * These are display words, not key paths: "purchase order" and "task element" contain spaces.
	 */
	private static final String[] _entityRelationshipNames = {
			null,
			"asset",
			"client",
			"location",
			"ticket",
			"department",
            "purchase order",
            "task element"
	};
	
	private static final String[] _columnSetRelationshipNames = {
			null,
			"assetColumnSet",
			"clientColumnSet",
			"locationColumnSet",
			"ticketColumnSet",
			"departmentColumnSet",
	        "poColumnSet",
	        "taskElementColumnSet",
	};
	
    /**
     * Returns the base entity name corresponding to an entity type.
     *
     * @param type  the custom field type (e.g. <code>ASSET_TYPE</code>)
     * @return the base entity's name corresponding to the given type
     * @see #_baseEntityNames
     */
	public static String baseEntityNameForType(Number type) {
		// A null type throws NullPointerException. A type outside 0 to 7 throws
		// ArrayIndexOutOfBoundsException, and type 0 returns null. The same holds for the lookups
		// below.
		return _baseEntityNames[type.intValue()];
	}
	
    /**
     * Returns the entity name corresponding to an entity type.
     *
     * @param type  the custom field type (e.g. <code>ASSET_TYPE</code>)
     * @return the entity's name corresponding to the given type
     * @see #_entityNames
     */
	public static String entityNameForType(Number type) {
		return _entityNames[type.intValue()];
	}
    /**
     * Returns the friendly name corresponding to an entity type.
     *
     * @param type  the custom field type (e.g. <code>ASSET_TYPE</code>)
     * @return the friendly name corresponding to the given type
     * @see #_friendlyEntityNames
     */
    public static String friendlyEntityNameForType(Number type) {
        return _friendlyEntityNames[type.intValue()];
    }
	
	public static String entityRelationshipNameForType(Number type) {
		return _entityRelationshipNames[type.intValue()];
	}
	
	public static String columnSetRelationshipNameForType(Number type) {
		return _columnSetRelationshipNames[type.intValue()];
	}
	
	/**
	 * 
	 * This <code>validateForSave</code> implementation first calls the
	 * <code>super</code> implementation and then, if the definition has an
	 * old custom field number, sets the handler entity's
	 * "initializedCustomFields" flag to the value <code>1</code>.
	 * 
	 */
	@Override
	public void validateForSave() {
		super.validateForSave();

		// take care of marking initalized custom fields 
		Number oldNumber = definition().oldCustomFieldNumber();
		
		// Only fields whose definition carries an old custom field number mark their container.
		// Other fields leave it alone.
		if (oldNumber != null) {
			_logger.debug("Marking container of custom field '" 
					+ definition().label() + "' as initialized...");
			
			try {
				// Checks before setting so that a container already at 1 is not marked as changed
				// again on every save.
				if (!new Integer(1).equals(handlerEntity()
					.valueForKey("initializedCustomFields")))
					handlerEntity().takeValueForKey(new Integer(1), "initializedCustomFields");
			}
			catch (NSKeyValueCoding.UnknownKeyException e) {
				// Containers without an "initializedCustomFields" property are logged and skipped,
				// and the save goes on.
				_logger.debug("Custom field container " + handlerEntity().getClass().getName()
					+ " has no 'initializedCustomFields' property: " + e, e);
			}
		}
	}
	
	/**
	 * @return the entity type assigned to this custom field
	 */
	protected abstract Integer _entityType();

	/**
	 * Returns the value of the handler entity.
	 * @return the entity handling the custom field container value.
	 */
	public EOEnterpriseObject handlerEntity() {
        return (EOEnterpriseObject)storedValueForKey("handlerEntity");
    }
    /**
     * Sets the handler entity.
     * @param value the entity handling the custom field container value.
     */
    public void setHandlerEntity(EOEnterpriseObject value) {
        takeStoredValueForKey(value, "handlerEntity");
    }
	
    /**
	 * Returns the custom field def.
	 * @return the definition corresponding to this custom field.
	 */
	public CustomFieldDefinition definition() {
        return (CustomFieldDefinition)storedValueForKey("definition");
    }
    /**
     * Sets the custom field definition.
     * @param value  the definition corresponding to this custom field.
     */
    public void setDefinition(CustomFieldDefinition value) {
        takeStoredValueForKey(value, "definition");
    }
    /**
     * Returns the entity type to which this custom field belongs.
     * @return an integer representing the type of entity instance
     *         to which this custom field belongs (e.g. <code>Asset</code>
     *         or <code>Client</code>).
     */
    public Number type() {
        // The type comes from the concrete subclass and is never read from storage.
        return _entityType();
    }
    /**
     * Returns a flag indicating whether or not this custom field has been initialized.
     * @return <code>1</code> if initialized, <code>null</code> otherwise.
     */
    public Number initialized() {
        return (Number)storedValueForKey("initialized");
    }

    /**
     * Sets a custom field's initilization flag.
     * @param value  the flag indicating whether the custom field
     *   has been initialized or not.
     */
    public void setInitialized(Number value) {
        takeStoredValueForKey(value, "initialized");
    }
	
	/**
	 * Returns the string value of the custom field. If no value is stored and
	 * the field has not been initialized yet, the value is taken from the
	 * handler entity's old "custom" property numbered by the definition.
	 * 
	 * @return the value of the custom field in string form
	 * 
	 */
	public String stringValue() {
		String value = (String) storedValueForKey("stringValue");
		
        // On first read, a field with no stored value copies the container's old property. For
        // example, old number 3 reads "custom3".
        if ((value == null)
                && (initialized() == null)) {
            Number oldNumber = definition().oldCustomFieldNumber();

            if (oldNumber != null) {
                _logger.debug("Initializing custom field '" 
                        + definition().label() + "'...");

                value = (String) handlerEntity().valueForKey("custom" + oldNumber);
                setStringValue(value);
                // The flag is set even when the copied value is null, so the copy happens at most
                // once. This read also changes the object, which then needs saving.
                setInitialized(new Integer(1));
            }
        }
		
		return value;
	}
	/**
	 * Sets the string value of the custom field.
	 * 
     * @param value  the value of the custom field in string form.
	 */
	public void setStringValue(String value) {
		takeStoredValueForKey(value, "stringValue");
	}
	/**
	 * Returns the time value of the custom field.
	 * 
	 * @return the value of the custom field in time form
	 * 
	 */
	public NSTimestamp timeValue() {
		return (NSTimestamp)storedValueForKey("timeValue");
	}
	/**
	 * Sets the time value of the custom field.
	 * 
     * @param value  the value of the custom field in time form.
	 */
	public void setTimeValue(NSTimestamp value) {
		takeStoredValueForKey(value, "timeValue");
	}
	/**
	 * Returns the numeric value of the custom field.
	 * 
	 * @return the value of the custom field in numeric form
	 * 
	 */
	public BigDecimal numberValue() {
		return (BigDecimal)storedValueForKey("numberValue");
	}
	/**
	 * Sets the numeric value of the custom field.
	 * 
     * @param value  the value of the custom field in numeric form.
	 */
	public void setNumberValue(BigDecimal value) {
		takeStoredValueForKey(value, "numberValue");
	}
	
    /**
     * Determines if the value of the custom field is <code>null</code> or is 
     * a <code>String</code> containing no characters (i.e. is "null" or "empty").
     * 
     * @return a flag indicating whether the value for the field is either 
     * <code>null</code> or is an empty string representation
     * 
     * @see com.bravelin.util.MDSUtils#isEmptyOrNullString(String)
     */
    public boolean isEmptyOrNull() {
        boolean isEmptyOrNull = false;

        // May trigger the one-time copy in stringValue().
        Object value = value();

        // Only strings are tested for emptiness. Numbers and timestamps count as empty only when
        // null.
        if ((value == null)
                || ((value instanceof String) 
                        && MDSUtils.isEmptyOrNullString((String) value)))
            isEmptyOrNull = true;

        return isEmptyOrNull;
    }
    
    /**
     * 
     * Type-free method for returning the value of the custom field, taking
     * into account the custom field definition's data type: <code>1</code>
     * is a number, <code>2</code> a timestamp and any other type a
     * <code>String</code>.
     * 
     * @return the value of the custom field expressed either as a string,
     * number, or timestamp object
     * 
     */
	public Object value() {
		// A null definition or data type throws NullPointerException.
		Object value;

		// determine the return type based on the definition's data type
        switch (definition().dataType().intValue()) {
		    case 1:
		    	value = numberValue();
		    	break;
		    	
		    case 2:
		    	value = timeValue();
		    	break;
		    	
		    default:
		    	value = stringValue();
		    	break;
        }

		return value;
	}
	
    /**
     * 
     * Type-free method that sets the value of the custom field. The 
     * <code>value</code> object should have a value corresponding to the
     * datatype of the <code>CustomFieldDefinition</code> that corresponds
     * to this field: a <code>BigDecimal</code> for a numeric value,
     * an <code>NSTimestamp</code> for a date value; for all other data
     * types the value is stored as its string form.
     * 
     * @param value the value whose type must correspond to the definition's 
     * data type for the corresponding custom field
     * 
     */
	public void setValue(Object value) {
		
        // For types 1 and 2, a value of the wrong class throws ClassCastException.
        switch (definition().dataType().intValue()) {
		    case 1:
		    	setNumberValue((BigDecimal) value);
		    	break;
		    	
		    case 2:
		    	setTimeValue((NSTimestamp) value);
		    	break;
		    	
		    default:
		    	// Other types store the value's toString(). For example, BigDecimal 12.50 is
		    	// stored as "12.50".
		    	if (value != null)
		    		value = value.toString();
		    	
		        setStringValue((String) value);
		    	break;
        }
	}
	
    /**
     * 
     * Returns the custom field's <code>value</code> as a string for
     * displaying values in the interface.
     * 
     * @return the value of the field in string format (an empty string
     * if the value is <code>null</code>)
     * 
     */
	@Override
	public String toString() {
		Object value = value();
		
		if (value == null)
			value = "";
		
		return value.toString();
	}
	
    /**
     * Returns the value of deleted, the flag indicating whether the custom
     * field has been deleted.
     * @return the value of the deleted flag.
     */
    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }
    /**
     * Sets the value of deleted.
     * @param value  new value indicating if the custom field has been deleted.
     */
    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }
}
