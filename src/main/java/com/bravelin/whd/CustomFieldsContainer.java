package com.bravelin.whd;

/**
 * A record that holds custom fields, reached through its custom field handler.
 */
public interface CustomFieldsContainer {

    /** The handler of this record's custom fields. */
    public CustomFieldHandler customFieldHandler();
}
