package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.Subscriber;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Finds a subscriber's department by name (case ignored), creating it when there is none.
 */
public class DepartmentLocator
{
	private static Logger _logger = LoggerUtils.getLogger(DepartmentLocator.class);

	/** The undeleted department of the subscriber with the name; a new one inserted into ec if none. */
	public static Department locateOrCreateDepartmentWithName(EOEditingContext ec, String name, Subscriber aSubscriber)
	{
		String trimmedName = name.trim();
		EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(
			"subscriberId = %@ and (deleted = 0 or deleted = nil)", new NSArray(aSubscriber.id()));
		NSMutableArray departments = new NSMutableArray(ec.objectsWithFetchSpecification(new EOFetchSpecification("Department", qualifier, null)));
		// A fetch misses the unsaved ones, such as those ClientLocator has just made in ec.
		for (Object eo : ec.insertedObjects()) {
			if (eo instanceof Department && qualifier.evaluateWithObject(eo)) departments.addObject(eo);
		}
		for (int i = 0; i < departments.count(); i++) {
			Department department = (Department) departments.objectAtIndex(i);
			if (department.name() != null && department.name().trim().equalsIgnoreCase(trimmedName)) return department;
		}
		_logger.info("Creating department '" + trimmedName + "' for subscriber " + aSubscriber.id());
		Department department = new Department();
		ec.insertObject(department);
		department.setName(trimmedName);
		department.setSubscriber(aSubscriber);
		department.setSubscriberId(aSubscriber.id());
		department.setDeleted(Integer.valueOf(0));
		return department;
	}
}
