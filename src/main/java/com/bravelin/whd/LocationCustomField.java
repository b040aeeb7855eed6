package com.bravelin.whd;


/**
 * Custom field value of a location.
 */
public class LocationCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomField.LOCATION_TYPE;
    }

}
