/*
 * Links three records: a department, an approver role and the client who fills that role there,
 * each through a to-one relationship.
 */
package com.bravelin.whd;


/**
 * The client who fills a department approver role in one department.
 */
public class DepartmentApproverTypeDepartment extends MDSGenericRecord {

    /**
     * Only plain get and set are provided here, so the department's list of these records is
     * updated through the department's add and remove methods.
     */
    public Department department() {
        return (Department)storedValueForKey("department");
    }

    public void setDepartment(Department value) {
        takeStoredValueForKey(value, "department");
    }

    public DepartmentApproverType departmentApproverType() {
        return (DepartmentApproverType)storedValueForKey("departmentApproverType");
    }

    public void setDepartmentApproverType(DepartmentApproverType value) {
        takeStoredValueForKey(value, "departmentApproverType");
    }

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }
}
