package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

import java.security.SecureRandom;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * New passwords for help-desk accounts: random ones, or the account attribute that the
 * preference names for password resets (user name, e-mail or a custom field).
 */
public class HelpdeskPasswordGenerator
{
	private static Logger _logger = LoggerUtils.getLogger(HelpdeskPasswordGenerator.class);

	/** Letters and digits that cannot be mistaken for one another. */
	private static final String _CHARACTERS = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int _LENGTH = 8;
	private static final SecureRandom _random = new SecureRandom();

	public static String randomPassword()
	{
		StringBuilder password = new StringBuilder(_LENGTH);
		for (int i = 0; i < _LENGTH; i++) {
			password.append(_CHARACTERS.charAt(_random.nextInt(_CHARACTERS.length())));
		}
		return password.toString();
	}

	/**
	 * The password the preference's reset attribute gives the user; a random one when the
	 * attribute is random or the user has no value for it.
	 */
	public static String passwordForUserAndPreference(EOEnterpriseObject aUser, Preference aPreference)
	{
		Number attribute = aPreference.passwordResetAttribute();
		String password = null;
		if (Preference.PASSWORD_RESET_USERNAME.equals(attribute)) {
			password = (String) aUser.valueForKey("userName");
		} else if (Preference.PASSWORD_RESET_EMAIL.equals(attribute)) {
			password = (String) aUser.valueForKey("email");
		} else if (Preference.PASSWORD_RESET_CUSTOM_FIELD.equals(attribute)) {
			password = _customFieldValue(aUser, aPreference.passwordResetCustomFieldDef());
		}
		if (MDSUtils.isEmptyOrNullString(password)) {
			_logger.debug("passwordForUserAndPreference(): using a random password (attribute " + attribute + ")");
			password = randomPassword();
		}
		return password;
	}

	private static String _customFieldValue(EOEnterpriseObject aUser, CustomFieldDefinition definition)
	{
		if (definition == null) return null;
		NSArray fields = (NSArray) aUser.valueForKeyPath("customFieldHandler.customFields");
		if (fields == null) return null;
		Enumeration fieldEnum = fields.objectEnumerator();
		while (fieldEnum.hasMoreElements()) {
			CustomField field = (CustomField) fieldEnum.nextElement();
			if (definition.equals(field.definition())) return field.stringValue();
		}
		return null;
	}
}
