/*
 * Adds the incoming mail account settings to the e-mail preference page. saveChanges replaces the
 * parent's version. It refuses demo edits and mail boxes already used by another account, and
 * checks that the subject and body filters compile as regular expressions. It then tries the mail
 * server and saves. The account's daemon timeout counter ends at 0 when the connection works and
 * at 1 when a check fails.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailDomainFilter;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class EmailReceivePref extends EmailPref {

	protected static Logger _logger = LoggerUtils.getLogger(EmailPref.class);

	public boolean disabled;
	// Filters
	public String emailSubjectFilter;
	public String emailBodyFilter;

	public EmailReceivePref(WOContext context) {
		super(context);
	}

	public String acceptedLocationDomains() {
		return EmailDomainFilter.acceptedLocationDomainsString(aPreference());
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Receiving counts as disabled unless emailEnabled is exactly 1, so null also disables it.
		disabled = !(new Integer(1)).equals(aPreference().emailAccount().emailEnabled());
		super.appendToResponse(aResponse, aContext);
	}

	//////////////////////////////////
	// Actions
	/////////////////////////////////

	public WOComponent saveChanges() {
		if (( (Session)session() ).demoMode() == true) {
			dialogMessageObject().displayErrorMessage("Preferences cannot be changed in the online demo.");
			ec().revert();
			return null;
		}

		// duplicateMailBox has already shown the error; the counter is set to 1, but nothing is
		// saved here.
		if (duplicateMailBox()) {
			aPreference().emailAccount().setEmailDaemonTimeoutCounter(new Integer(1));
			return null;
		}

		if (!MDSUtils.isEmptyOrNullString(aPreference().emailSubjectFilter())) {
			try {
				// Compiled only to validate; empty or null filters skip the check.
				Pattern.compile(aPreference().emailSubjectFilter());
			} catch (PatternSyntaxException e) {
				String msg = "E-mail subject filter is an invalid regular expression.<br>"
							 + MDSUtils.beautifiedMessageForPatternSyntaxException(e);
				dialogMessageObject().displayErrorMessage(msg);
				return null;
			}
		}

		if (!MDSUtils.isEmptyOrNullString(aPreference().emailBodyFilter())) {
			try {
				Pattern.compile(aPreference().emailBodyFilter());
			} catch (PatternSyntaxException e) {
				String msg = "E-mail body filter is an invalid regular expression.<br>"
							 + MDSUtils.beautifiedMessageForPatternSyntaxException(e);
				dialogMessageObject().displayErrorMessage(msg);
				return null;
			}
		}


		// Reset the daemon timeout counter for the account
		aPreference().emailAccount().setEmailDaemonTimeoutCounter(new Integer(0));

		// Try to connect to the mail server.
		String acctSettingErrorMsg = EmailUtils.messageForAccountValidationFailure(aPreference().emailAccount());
		// The counter was reset to 0 above and goes back to 1 if the connection fails. Either way
		// the settings are saved and edit mode ends.
		if (acctSettingErrorMsg == null) {
			dialogMessageObject().displayInfoMessage("Preferences were updated successfully.");
		} else {
			dialogMessageObject()
				.displayWarningMessage("Preferences were updated successfully. However, the following error " +
					"occurred while attempting a connection with the mail server:" +
					"<br><br><font color=\"red\">" + acctSettingErrorMsg + "</font>");
			aPreference().emailAccount().setEmailDaemonTimeoutCounter(new Integer(1));
		}
	
		ec().saveChanges();
		setEditMode(false);
		
		( (Session)session() ).setAPreference(aPreference());

		return null;	
	}
	//////////////////////////////////
	// Validation
	//////////////////////////////////

	// You cannot have two Tech Groups watching the same mail box.
	public boolean duplicateMailBox() {
		// An account with no address never clashes. Every account of the subscriber is compared by
		// address, skipping the current one through equals. A match shows an error naming the
		// address and returns true.
		if (aPreference().emailAccount().mailTicketsEmail() == null)
			return false;
		Enumeration enumerator = aPreference().subscriber().emailAccounts().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			EmailAccount emailAccount = (EmailAccount)enumerator.nextElement();
			if (emailAccount.mailTicketsEmail() == null)
				continue;
			if (emailAccount.mailTicketsEmail().equals(aPreference().emailAccount().mailTicketsEmail())) {
				if (!emailAccount.equals(aPreference().emailAccount())) {
					dialogMessageObject()
						.displayErrorMessage(aPreference().emailAccount().mailTicketsEmail() +
							" is already in use by a Tech Group. Please choose a unique e-mail address.");
					return true;
				}
			}
		}
		return false;
	}
}
