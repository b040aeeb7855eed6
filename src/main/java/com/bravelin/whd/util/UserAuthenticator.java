package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Log-in of clients and technicians: checks the form fields, finds the account by the login
 * attribute the preference names (e-mail or user name), checks the password (stored plain or as
 * MD5, or through the account's LDAP directory), that the account is active, and that the
 * licence is valid for the number of active technicians.
 */
public class UserAuthenticator
{
	private static Logger _logger = LoggerUtils.getLogger(UserAuthenticator.class);

	/** A log-in refused; the message is ready to show. */
	public static class AuthenticationException extends Exception
	{
		public AuthenticationException(String msg)
		{
			super(msg);
		}
	}

	/** The licence does not allow the log-in; dbConfigCurrentStep is the DB-config step to show. */
	public static class LicenseValidationException extends Exception
	{
		public String dbConfigCurrentStep;

		public LicenseValidationException(String msg, String dbConfigCurrentStep)
		{
			super(msg);
			this.dbConfigCurrentStep = dbConfigCurrentStep;
		}
	}

	/** DB-config step where a licence is entered. */
	private static final String _LICENSE_STEP = "2";

	private static String _message(NSDictionary translationDict, String key, String defaultMessage)
	{
		String msg = (translationDict == null) ? null : (String) translationDict.objectForKey(key);
		return MDSUtils.isEmptyOrNullString(msg) ? defaultMessage : msg;
	}

	private static String _loginAttribute(Preference aPreference)
	{
		return (aPreference == null) ? Preference.attributeNameForLoginAttributeId(null) : aPreference.loginAttributeString();
	}

	/** Both the login id and the password must be given. */
	public static void validateLoginAndPasswordFields(String loginId, String password, Preference aPreference, NSDictionary translationDict)
		throws AuthenticationException
	{
		if (MDSUtils.isEmptyOrNullString(loginId)) {
			String label = (aPreference == null) ? "login ID" : aPreference.friendlyLoginAttributeString();
			throw new AuthenticationException(_message(translationDict, "login.msg.missingLoginId", "Please enter your " + label + "."));
		}
		if (MDSUtils.isEmptyOrNullString(password)) {
			throw new AuthenticationException(_message(translationDict, "login.msg.missingPassword", "Please enter your password."));
		}
	}

	/**
	 * The technician or, failing that, the client whose login attribute equals loginId (case
	 * ignored), within the preference's subscriber.
	 */
	public static HelpdeskUser helpdeskUserForLoginId(EOEditingContext ec, String loginId, Preference aPreference, NSDictionary translationDict)
		throws AuthenticationException
	{
		int attribute = (aPreference == null) ? Preference.LOGIN_ATTRIBUTE_EMAIL : aPreference.loginAttribute().intValue();
		HelpdeskUser aUser = helpdeskUserExactlyMatchingLoginId(ec, "Tech", attribute, loginId, aPreference, translationDict, false);
		if (aUser == null) {
			aUser = helpdeskUserExactlyMatchingLoginId(ec, "Client", attribute, loginId, aPreference, translationDict, false);
		}
		if (aUser == null) {
			throw new AuthenticationException(_message(translationDict, "login.msg.invalidLogin", "Invalid login ID or password."));
		}
		return aUser;
	}

	/**
	 * The undeleted user of the entity ("Tech" or "Client") whose attribute, named by the
	 * preference login attribute code loginAttribute, equals loginId (case ignored).
	 *
	 * @param throwIfNotFound true to throw instead of returning null when no user matches
	 * @throws AuthenticationException when more than one user matches, or none and throwIfNotFound
	 */
	public static HelpdeskUser helpdeskUserExactlyMatchingLoginId(EOEditingContext ec, String entityName, int loginAttribute, String loginId,
	                                                            Preference aPreference, NSDictionary translationDict, boolean throwIfNotFound)
		throws AuthenticationException
	{
		String key = Preference.attributeNameForLoginAttributeId(Integer.valueOf(loginAttribute));
		NSMutableArray args = new NSMutableArray();
		String format = "(deleted = 0 or deleted = nil)";
		if (aPreference != null) {
			format += " and subscriberId = %@";
			args.addObject(aPreference.subscriberId());
		}
		EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(format, args);
		NSArray candidates = ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, qualifier, null));

		NSMutableArray matches = new NSMutableArray();
		String trimmedId = (loginId == null) ? null : loginId.trim();
		Enumeration userEnum = candidates.objectEnumerator();
		while (userEnum.hasMoreElements()) {
			NSKeyValueCoding candidate = (NSKeyValueCoding) userEnum.nextElement();
			Object value = candidate.valueForKey(key);
			if (value != null && trimmedId != null && value.toString().trim().equalsIgnoreCase(trimmedId)) {
				matches.addObject(candidate);
			}
		}
		_logger.debug("helpdeskUserExactlyMatchingLoginId(): " + matches.count() + " " + entityName + " with " + key + " '" + loginId + "'");

		if (matches.count() > 1) {
			throw new AuthenticationException(_message(translationDict, "login.msg.moreThanOneAcctFound",
				"More than one account uses this login ID. Please contact the help desk."));
		}
		if (matches.count() == 0) {
			if (throwIfNotFound) {
				throw new AuthenticationException(_message(translationDict, "login.msg.invalidLogin", "Invalid login ID or password."));
			}
			return null;
		}
		return (HelpdeskUser) matches.objectAtIndex(0);
	}

	/**
	 * Checks the password: through the LDAP directory for accounts that authenticate there (the
	 * cached digest it leaves on the account is saved), else against the stored password, which
	 * is either plain or an MD5 digest.
	 */
	public static void validatePassword(EOEditingContext ec, HelpdeskUser aUser, String password, NSDictionary translationDict)
		throws AuthenticationException
	{
		boolean isValid;
		if (Boolean.TRUE.equals(((NSKeyValueCoding) aUser).valueForKey("isLdapClient"))) {
			isValid = HelpDeskLdapSynchronizer.isPasswordValidForLdapUser(password, aUser);
			if (ec.hasChanges()) ec.saveChanges();
		} else {
			String stored = aUser.password();
			if (stored == null || password == null) {
				isValid = false;
			} else if (stored.startsWith(MD5.PREFIX)) {
				isValid = stored.equals(MD5.encrypt(password));
			} else {
				isValid = stored.equals(password);
			}
		}
		if (!isValid) {
			throw new AuthenticationException(_message(translationDict, "login.msg.invalidLogin", "Invalid login ID or password."));
		}
	}

	/** Refuses accounts that are deleted or inactive. */
	public static void verifyIsActiveAccount(HelpdeskUser aUser, NSDictionary translationDict) throws AuthenticationException
	{
		NSKeyValueCoding user = (NSKeyValueCoding) aUser;
		Integer one = Integer.valueOf(1);
		if (one.equals(_intValue(user.valueForKey("deleted"))) || one.equals(_intValue(user.valueForKey("inactive")))) {
			throw new AuthenticationException(_message(translationDict, "login.msg.accountDisabled", "Your account is disabled."));
		}
	}

	private static Integer _intValue(Object value)
	{
		return (value instanceof Number) ? Integer.valueOf(((Number) value).intValue()) : null;
	}

	/**
	 * The licence must decode, must not have expired, must not be the demo licence of a trial that
	 * is over (unless hosted) and, when limited, must cover the active technicians of the subscriber.
	 *
	 * @param limited whether the licence limits the number of technicians
	 * @param numTechs the number of technicians the licence allows
	 */
	public static void validateLicense(EOEditingContext ec, String licenseName, String licenseKey, boolean limited, int numTechs,
	                                   Number subscriberId, NSDictionary translationDict)
		throws LicenseValidationException
	{
		HelpDeskLicense license;
		try {
			license = HelpDeskLicense.licenseForNameAndKey(licenseName, licenseKey);
		} catch (Exception e) {
			throw new LicenseValidationException(_message(translationDict, "login.msg.invalidLicense",
				"The license of this help desk is invalid: " + e.getMessage()), _LICENSE_STEP);
		}
		boolean expired;
		try {
			expired = license.isExpired();
		} catch (Exception e) {
			expired = true;
		}
		if (expired) {
			throw new LicenseValidationException(_message(translationDict, "login.msg.licenseExpired",
				"The license of this help desk has expired. Please enter a new license."), _LICENSE_STEP);
		}
		if (license.isDemo() && !AppProperties.isHosted()) {
			NSArray prefs = ec.objectsWithFetchSpecification(new EOFetchSpecification("Preference",
				EOQualifier.qualifierWithQualifierFormat("subscriberId = %@", new NSArray(subscriberId)), null));
			if (prefs.count() > 0 && ((Preference) prefs.objectAtIndex(0)).demoDaysRemaining() <= 0) {
				throw new LicenseValidationException(_message(translationDict, "login.msg.trialExpired",
					"Your trial period has expired. Please contact sales@vendor.example for purchasing information."), _LICENSE_STEP);
			}
		}
		if (limited) {
			EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(
				"subscriberId = %@ and (deleted = 0 or deleted = nil) and (inactive = 0 or inactive = nil)", new NSArray(subscriberId));
			int activeTechs = ec.objectsWithFetchSpecification(new EOFetchSpecification("Tech", qualifier, null)).count();
			if (activeTechs > numTechs) {
				throw new LicenseValidationException(_message(translationDict, "login.msg.tooManyTechs",
					"There are " + activeTechs + " active technicians, but the license allows only " + numTechs + "."), _LICENSE_STEP);
			}
		}
	}
}
