package com.bravelin.whd;


/**
 * Custom field value of a client.
 */
public class ClientCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomField.CLIENT_TYPE;
    }

}
