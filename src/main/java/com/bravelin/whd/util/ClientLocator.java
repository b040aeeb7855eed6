package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Finds the client a ticket submitted from outside (a web form) is for, by e-mail address (or
 * user name when no address is given), creating the client account when there is none.
 */
public class ClientLocator
{
	private static Logger _logger = LoggerUtils.getLogger(ClientLocator.class);

	/** The client could not be found or created from the values given. */
	public static class ClientLocatorException extends Exception
	{
		public ClientLocatorException(String msg)
		{
			super(msg);
		}
	}

	/** What the submitter said about himself; empty strings count as not given. */
	public static class InitValues
	{
		public String firstName;
		public String lastName;
		public String email;
		public String userName;
		public String password;
		public String location;
		public String department;

		public InitValues(String firstName, String lastName, String email, String userName, String password, String location, String department)
		{
			this.firstName = _trimmed(firstName);
			this.lastName = _trimmed(lastName);
			this.email = _trimmed(email);
			this.userName = _trimmed(userName);
			this.password = password;
			this.location = _trimmed(location);
			this.department = _trimmed(department);
		}

		/** True when the submitter gave neither an e-mail address nor a user name. */
		public boolean isAnonymous()
		{
			return email == null && userName == null;
		}

		private static String _trimmed(String value)
		{
			return MDSUtils.isEmptyOrNullString(value) ? null : value.trim();
		}
	}

	/**
	 * The undeleted client of the preference's subscriber with the e-mail address (else the user
	 * name) of the values; when there is none, a new client inserted into ec with those values,
	 * the given or a generated password, and the named location and department (found or
	 * created).
	 *
	 * @param updateExistingClient true to also store the given names, location and department
	 *        on a client that already exists
	 */
	public static Client locateOrCreateClientWithEmail(EOEditingContext ec, Preference aPreference, InitValues initValues, boolean updateExistingClient)
		throws ClientLocatorException
	{
		if (initValues.isAnonymous()) throw new ClientLocatorException("An e-mail address or user name is required.");
		if (initValues.email != null) {
			try {
				new InternetAddress(initValues.email, true);
			} catch (AddressException e) {
				throw new ClientLocatorException("Invalid e-mail address '" + initValues.email + "': " + e.getMessage());
			}
		}

		String key = (initValues.email != null) ? "email" : "userName";
		String value = (initValues.email != null) ? initValues.email : initValues.userName;
		EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(
			"subscriberId = %@ and (deleted = 0 or deleted = nil)", new NSArray(aPreference.subscriberId()));
		NSArray clients = ec.objectsWithFetchSpecification(new EOFetchSpecification("Client", qualifier, null));
		NSMutableArray matches = new NSMutableArray();
		for (int i = 0; i < clients.count(); i++) {
			Client client = (Client) clients.objectAtIndex(i);
			Object clientValue = client.valueForKey(key);
			if (clientValue != null && clientValue.toString().trim().equalsIgnoreCase(value)) matches.addObject(client);
		}
		if (matches.count() > 1) throw new ClientLocatorException("More than one client uses " + key + " '" + value + "'.");

		Client client;
		boolean isNew = (matches.count() == 0);
		if (isNew) {
			_logger.info("Creating client with " + key + " '" + value + "'");
			client = new Client();
			ec.insertObject(client);
			client.setSubscriber(aPreference.subscriber());
			client.setSubscriberId(aPreference.subscriberId());
			client.setEmail(initValues.email);
			client.setUserName(initValues.userName != null ? initValues.userName : initValues.email);
			client.setPassword(initValues.password != null ? initValues.password : HelpdeskPasswordGenerator.passwordForUserAndPreference(client, aPreference));
		} else {
			client = (Client) matches.objectAtIndex(0);
		}

		if (isNew || updateExistingClient) {
			if (initValues.firstName != null) client.setFirstName(initValues.firstName);
			if (initValues.lastName != null) client.setLastName(initValues.lastName);
			if (initValues.location != null) {
				client.setLocation(LocationLocator.locateOrCreateLocationWithName(ec, initValues.location, aPreference.subscriber()));
			}
			if (initValues.department != null) {
				client.setDepartment(DepartmentLocator.locateOrCreateDepartmentWithName(ec, initValues.department, aPreference.subscriber()));
			}
		}
		return client;
	}
}
