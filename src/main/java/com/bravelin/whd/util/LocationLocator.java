package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.Subscriber;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Finds a subscriber's location by name (case ignored), creating it when there is none.
 */
public class LocationLocator
{
	private static Logger _logger = LoggerUtils.getLogger(LocationLocator.class);

	/** The undeleted location of the subscriber with the name; a new one inserted into ec if none. */
	public static Location locateOrCreateLocationWithName(EOEditingContext ec, String name, Subscriber aSubscriber)
	{
		String trimmedName = name.trim();
		EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(
			"subscriberId = %@ and (deleted = 0 or deleted = nil)", new NSArray(aSubscriber.id()));
		NSMutableArray locations = new NSMutableArray(ec.objectsWithFetchSpecification(new EOFetchSpecification("Location", qualifier, null)));
		// A fetch misses the unsaved ones, such as those ClientLocator has just made in ec.
		for (Object eo : ec.insertedObjects()) {
			if (eo instanceof Location && qualifier.evaluateWithObject(eo)) locations.addObject(eo);
		}
		for (int i = 0; i < locations.count(); i++) {
			Location location = (Location) locations.objectAtIndex(i);
			if (location.locationName() != null && location.locationName().trim().equalsIgnoreCase(trimmedName)) return location;
		}
		_logger.info("Creating location '" + trimmedName + "' for subscriber " + aSubscriber.id());
		Location location = new Location();
		ec.insertObject(location);
		location.setLocationName(trimmedName);
		location.setSubscriber(aSubscriber);
		location.setSubscriberId(aSubscriber.id());
		location.setDeleted(Integer.valueOf(0));
		return location;
	}
}
