package com.bravelin.whd;


/**
 * Custom field value of a department.
 */
public class DepartmentCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomField.DEPARTMENT_TYPE;
    }

}
