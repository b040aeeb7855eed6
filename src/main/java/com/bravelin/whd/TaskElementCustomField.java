package com.bravelin.whd;


/**
 * Custom field value of a task element.
 */
public class TaskElementCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomField.TASK_ELEMENT_TYPE;
    }

}
