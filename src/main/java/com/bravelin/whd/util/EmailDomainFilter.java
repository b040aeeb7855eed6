package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Matches e-mail addresses to the mail domains of the subscriber's locations (each location's
 * domainName may list several domains, separated by commas, semicolons or spaces) and of the
 * preference's domain filter.
 */
public class EmailDomainFilter
{
	private static Logger _logger = LoggerUtils.getLogger(EmailDomainFilter.class);

	private static NSArray _locations(EOEditingContext ec, Preference aPreference)
	{
		EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat("subscriberId = %@ and (deleted = 0 or deleted = nil)",
			new NSArray(aPreference.subscriberId()));
		return ec.objectsWithFetchSpecification(new EOFetchSpecification("Location", qualifier, null));
	}

	private static NSArray _domains(String domainList)
	{
		NSMutableArray domains = new NSMutableArray();
		if (domainList == null) return domains;
		String[] parts = domainList.split("[,;\\s]+");
		for (int i = 0; i < parts.length; i++) {
			String domain = parts[i].trim().toLowerCase();
			if (domain.startsWith("@")) domain = domain.substring(1);
			if (domain.length() > 0) domains.addObject(domain);
		}
		return domains;
	}

	/** Whether the address is in the domain or one of its subdomains. */
	private static boolean _addressMatchesDomain(String email, String domain)
	{
		int at = email.lastIndexOf('@');
		if (at < 0) return false;
		String addressDomain = email.substring(at + 1).trim().toLowerCase();
		return addressDomain.equals(domain) || addressDomain.endsWith("." + domain);
	}

	private static boolean _matchesAny(String email, NSArray domains)
	{
		Enumeration domainEnum = domains.objectEnumerator();
		while (domainEnum.hasMoreElements()) {
			if (_addressMatchesDomain(email, (String) domainEnum.nextElement())) return true;
		}
		return false;
	}

	/**
	 * Whether the address belongs to a location's domain, or, when includePreferenceDomains, to
	 * one of the domains of the preference's e-mail domain filter.
	 */
	public static boolean isRecognizedDomain(String email, Preference aPreference, boolean includePreferenceDomains)
	{
		if (MDSUtils.isEmptyOrNullString(email)) return false;
		if (includePreferenceDomains && _matchesAny(email, _domains(aPreference.emailDomainFilter()))) return true;
		return locationForEmailAddress(aPreference.editingContext(), email, aPreference) != null;
	}

	/** The first location (by name) whose domains include the address's domain, or null. */
	public static Location locationForEmailAddress(EOEditingContext ec, String email, Preference aPreference)
	{
		if (MDSUtils.isEmptyOrNullString(email)) return null;
		NSArray locations = _sortedByName(_locations(ec, aPreference));
		Enumeration locationEnum = locations.objectEnumerator();
		while (locationEnum.hasMoreElements()) {
			Location location = (Location) locationEnum.nextElement();
			if (_matchesAny(email, _domains(location.domainName()))) {
				_logger.debug("locationForEmailAddress(): " + email + " -> " + location.locationName());
				return location;
			}
		}
		return null;
	}

	/** The domains of all locations, sorted and separated by commas. */
	public static String acceptedLocationDomainsString(Preference aPreference)
	{
		NSMutableArray domains = new NSMutableArray();
		Enumeration locationEnum = _locations(aPreference.editingContext(), aPreference).objectEnumerator();
		while (locationEnum.hasMoreElements()) {
			Enumeration domainEnum = _domains(((Location) locationEnum.nextElement()).domainName()).objectEnumerator();
			while (domainEnum.hasMoreElements()) {
				Object domain = domainEnum.nextElement();
				if (!domains.containsObject(domain)) domains.addObject(domain);
			}
		}
		java.util.Collections.sort(domains);
		return domains.componentsJoinedByString(", ");
	}

	private static NSArray _sortedByName(NSArray locations)
	{
		NSMutableArray sorted = new NSMutableArray(locations);
		java.util.Collections.sort(sorted, (a, b) -> {
			String na = ((Location) a).locationName(), nb = ((Location) b).locationName();
			return (na == null ? "" : na).compareToIgnoreCase(nb == null ? "" : nb);
		});
		return sorted;
	}
}
