package com.bravelin.whd;


/**
 * Custom field value of a purchase order.
 */
public class POCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomField.PO_TYPE;
    }

}
