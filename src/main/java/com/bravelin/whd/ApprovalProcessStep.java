/*
 * Persists one step of an approval process whose numeric approverType picks which of four approver
 * kinds it refers to: a client, a CAB, a location approver type or a department approver type.
 * Insertion defaults the type to client and flags the record as new. validateForSave then fills a
 * blank name with "Undefined", nulls every relationship that does not match the type, and clears
 * the flag. The display helpers switch on the same type, so the type and its relationship must be
 * set together before save.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class ApprovalProcessStep extends MDSGenericRecord {

	protected static Logger _logger = LoggerUtils.getLogger(ApprovalProcessStep.class);
	
	/**
	 * Values stored in approverType; each one selects which relationship clearUnusedRelationships
	 * keeps and how the display strings are built.
	 */
	public static final int CLIENT_APPROVER = 1;
	public static final int CAB_APPROVER = 2;
	public static final int LOCATION_APPROVER = 3;
	public static final int DEPARTMENT_APPROVER = 4;
	
	/**
	 * True from insertion until the first validateForSave, and settable through setIsNew.
	 */
	private boolean _isNew = false;
	
	public void awakeFromInsertion(EOEditingContext ed) {
		super.awakeFromInsertion(ed);
		// 1 is CLIENT_APPROVER, so a fresh step starts as a client step.
		setApproverType(1);
		_isNew = true;
	}

	public void validateForSave() {
		super.validateForSave();
		if (name() == null || name().length() == 0) {
			setName("Undefined");
		}
		// Runs after the name default so the saved row keeps only the relationship that matches
		// its approver type; for example, a step switched from client to CAB loses its client
		// here.
		clearUnusedRelationships();
		_isNew = false;
	}
	
	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}
	
	//
	// Attributes
	//
	
	public Number stepNumber() {
		return (Number) storedValueForKey("stepNumber");
	}
	public void setStepNumber(Number value) {
		takeStoredValueForKey(value, "stepNumber");
	}
	
	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}
	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}
	
	public String name() {
		return (String) storedValueForKey("name");
	}
	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}
	
	//
	// Relationships
	//
	
	public ApprovalProcess approvalProcess() {
		return (ApprovalProcess) storedValueForKey("approvalProcess");
	}
	public void setApprovalProcess(ApprovalProcess value) {
		takeStoredValueForKey(value, "approvalProcess");
	}
	
	public Client client() {
		return (Client) storedValueForKey("client");
	}
	public void setClient(Client value) {
		takeStoredValueForKey(value, "client");
	}
	
	public CAB cab() {
		return (CAB) storedValueForKey("cab");
	}
	public void setCAB(CAB value) {
		takeStoredValueForKey(value, "cab");
	}
	
	public Number approverType() {
		return (Number) storedValueForKey("approverType");
	}
	public void setApproverType(Number value) {
		takeStoredValueForKey(value, "approverType");
	}
	
	public LocationApproverType locationApproverType() {
		return (LocationApproverType) storedValueForKey("locationApproverType");
	}
	public void setLocationApproverType(LocationApproverType value) {
		takeStoredValueForKey(value, "locationApproverType");
	}
	
	public DepartmentApproverType departmentApproverType() {
		return (DepartmentApproverType) storedValueForKey("departmentApproverType");
	}
	public void setDepartmentApproverType(DepartmentApproverType value) {
		takeStoredValueForKey(value, "departmentApproverType");
	}
	
	//
	// Convenience methods
	//
	
	public String approverDisplayString() {
		// Returns null rather than a label when the relationship for the type is unset, and for
		// any type outside 1 to 4.
		switch (approverType().intValue()) {
		case CLIENT_APPROVER:
			return client() == null ? null :  client().lastFirst();
		case CAB_APPROVER:
			return cab() == null ? null : "CAB: " + cab().name();
		case LOCATION_APPROVER:
			return locationApproverType() == null ? null : "Location " + locationApproverType().name();
		case DEPARTMENT_APPROVER:
			return departmentApproverType() == null ? null : "Department " + departmentApproverType().name();
		default:
			return null;
		}
	}
	
	/**
	 * Unlike approverDisplayString, client and CAB steps give only the kind name, while location
	 * and department steps append the related type's name.
	 */
	public String approverTypeString() {
		switch (approverType().intValue()) {
		case CLIENT_APPROVER:
			return "Client";
		case CAB_APPROVER:
			return "CAB";
		case LOCATION_APPROVER:
			return "Location " + locationApproverType().name();
		case DEPARTMENT_APPROVER:
			return "Department " + departmentApproverType().name();
		default:
			return null;
		}
	}
	
	/**
	 * A type outside 1 to 4 matches no case, so every relationship is left as it was.
	 */
	private void clearUnusedRelationships() {
		switch (approverType().intValue()) {
		case CLIENT_APPROVER:
			setCAB(null);
			setLocationApproverType(null);
			setDepartmentApproverType(null);
			break;
		case CAB_APPROVER:
			setLocationApproverType(null);
			setDepartmentApproverType(null);
			setClient(null);
			break;
		case LOCATION_APPROVER:
			setDepartmentApproverType(null);
			setClient(null);
			setCAB(null);
			break;
		case DEPARTMENT_APPROVER:
			setLocationApproverType(null);
			setClient(null);
			setCAB(null);
			break;
		}
	}
	
}
