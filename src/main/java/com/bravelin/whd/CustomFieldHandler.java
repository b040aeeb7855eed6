package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Gives access to the custom fields of one record (asset, client, location, ticket, department,
 * purchase order, task element): the definitions of its type from the subscriber's preference,
 * the field records it holds under its "customFields" relationship, and the values by field
 * number (the definition's display order).
 */
public class CustomFieldHandler {

    private static Logger _logger = LoggerUtils.getLogger(CustomFieldHandler.class);

    private EOEnterpriseObject _entity;
    private Integer _entityType;
    private Preference _preference;
    private String _customFieldDefsAttribute;

    /**
     * @param entity                    the record holding the custom fields
     * @param entityType                its custom field type (CustomField.ASSET_TYPE...)
     * @param preference                the preference holding the definitions
     * @param customFieldDefsAttribute  the preference's key of the definitions of this type
     */
    public CustomFieldHandler(EOEnterpriseObject entity, Integer entityType, Preference preference, String customFieldDefsAttribute) {
        _entity = entity;
        _entityType = entityType;
        _preference = preference;
        _customFieldDefsAttribute = customFieldDefsAttribute;
    }

    public EOEnterpriseObject entity() {
        return _entity;
    }

    public Integer entityType() {
        return _entityType;
    }

    public Preference preference() {
        return _preference;
    }

    /** The undeleted definitions of this type, sorted by display order. */
    public NSArray customFieldDefinitions() {
        NSArray defs = (NSArray) _preference.valueForKey(_customFieldDefsAttribute);
        if (defs == null) {
            defs = NSArray.EmptyArray;
        }
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(defs, _entityType, _preference);
    }

    /** The custom field records the entity holds. */
    public NSArray customFields() {
        NSArray fields = (NSArray) _entity.valueForKey("customFields");
        return fields == null ? NSArray.EmptyArray : fields;
    }

    /** Adds a field to the entity's custom fields (and sets the field's handler entity). */
    public void addToCustomFields(CustomField field) {
        _entity.addObjectToBothSidesOfRelationshipWithKey(field, "customFields");
        if (field.handlerEntity() != _entity) {
            field.setHandlerEntity(_entity);
        }
    }

    /** One field per definition, in display order; missing fields are created and inserted. */
    public NSArray<CustomField> customFieldsPaddedHeavy() {
        return CustomFieldUtils.paddedCustomFields(this, CustomFieldUtils.HEAVY);
    }

    /**
     * The padded fields that apply to the entity: for a ticket those of its request type, for
     * an asset those of its model's asset type, for other records all of them.
     */
    public NSArray visibleCustomFieldsPaddedHeavy() {
        NSArray fields = customFieldsPaddedHeavy();
        if (CustomField.TICKET_TYPE.equals(_entityType)) {
            fields = CustomFieldUtils.filteredCustomFieldsForProblemType(fields, (ProblemType) _entity.valueForKey("problemtype"));
        } else if (CustomField.ASSET_TYPE.equals(_entityType)) {
            fields = CustomFieldUtils.filteredCustomFieldsForAssetType(fields, (AssetType) _entity.valueForKeyPath("model.assettype"));
        }
        return fields;
    }

    /** Value of the field numbered fieldNumber (created if missing). */
    public Object valueForCustomField(int fieldNumber) {
        return CustomFieldUtils.valueForCustomField(this, fieldNumber, CustomFieldUtils.HEAVY);
    }

    /** Sets the value of the field numbered fieldNumber (created if missing). */
    public void setValueForCustomField(Object value, int fieldNumber) {
        _logger.debug("Setting custom field " + fieldNumber + " of " + _entity + " to " + value);
        CustomFieldUtils.setValueForCustomField(value, this, fieldNumber);
    }
}
