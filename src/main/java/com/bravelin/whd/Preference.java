/*
 * Keeps the help desk's settings in one persistent record: getters read attributes through the
 * inherited storedValueForKey and substitute a fixed default for null, and setters write back
 * through takeStoredValueForKey. URLs combine useHttps() with deployment-dependent host and port
 * rules and a path parsed from savedLoginUrl(); mail texts go through tag replacement, page-title
 * substitution and the application's bbcode formatter. setUseHttps and setHostAddress rebuild the
 * saved login URL, two currency formatters are cached lazily, and urgency images are filled as a
 * side effect of mostUrgentTime(). Most flags count as on only when stored as an Integer equal to
 * 1.
 */
package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCalendarUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.util.WorkCalendar;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOMessage;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class Preference extends MDSGenericRecord
{
    /**
     * One log4j logger shared by every instance; useHttps() writes a debug line here on each call
     * in a standard deployment, and the address builders log construction failures here with the
     * exception attached.
     */
    protected static Logger _logger = LoggerUtils.getLogger(Preference.class);
    
    protected boolean useDepartmentsBoolean;
    protected boolean useDepartmentTechsBoolean;
    /**
     * Scratch results written by mostUrgentTime() and nextMostUrgentTime(); mostUrgentImage() and
     * nextMostUrgentImage() only return the image fields, so those stay null until the matching
     * calculation has run on this same instance, and each run overwrites them.
     */
    protected Number mostUrgentTime;
    protected Number nextMostUrgentTime;
    protected String mostUrgentImage;
    protected String nextMostUrgentImage;
    
    public static final int EMAIL_WIDTH = 255;
    
    public static final int SECONDARY_EMAIL_WIDTH = 255;
    
    /**
     * Fallback page size for pop-up lists, used by maxPopupItems() whenever no maxPopupItems value
     * is stored.
     */
    public static final int DEFAULT_MAX_POPUP_ITEMS = 35;
    
    /**
     * charset() returns this constant without consulting the stored charset attribute, so the
     * content type string and the friendly-name encoding of every InternetAddress built here
     * always use it.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";
    
    /**
     * Protocol codes for the inbound mail account; mailTicketsProtocol() falls back to 1, the IMAP
     * value, when nothing is stored.
     */
    public final int IMAP = 1;
    public final int POP3 = 2;
    
    /**
     * Codes for which user attribute serves as the login ID; loginAttribute() defaults to
     * LOGIN_ATTRIBUTE_EMAIL, and attributeNameForLoginAttributeId maps only
     * LOGIN_ATTRIBUTE_USER_NAME to something other than the email attribute.
     */
    public static final int LOGIN_ATTRIBUTE_EMAIL = 1;
    public static final int LOGIN_ATTRIBUTE_USER_NAME = 2;
    
    /**
     * Password reset attribute codes. passwordResetAttribute() lets only EMAIL, USERNAME and
     * CUSTOM_FIELD through; any other stored value, including the CUSTOM1 to CUSTOM4 codes and
     * null, reads back as PASSWORD_RESET_RANDOM.
     */
    public static final Integer PASSWORD_RESET_RANDOM = new Integer(0);
    public static final Integer PASSWORD_RESET_USERNAME = new Integer(1);
    public static final Integer PASSWORD_RESET_EMAIL = new Integer(2);
    public static final Integer PASSWORD_RESET_CUSTOM1 = new Integer(3);
    public static final Integer PASSWORD_RESET_CUSTOM2 = new Integer(4);
    public static final Integer PASSWORD_RESET_CUSTOM3 = new Integer(5);
    public static final Integer PASSWORD_RESET_CUSTOM4 = new Integer(6);
    public static final Integer PASSWORD_RESET_CUSTOM_FIELD = new Integer(8); // for matching the password reset with passwordResetCustomFieldDef()
    
    /**
     * Handling codes for mail from unrecognised senders; rejectUnknownMail() returns
     * REJECT_UNKNOWN_MAIL when nothing is stored, so the unset case rejects.
     */
    public static final Integer ACCEPT_UNKNOWN_MAIL = new Integer(0);
    public static final Integer REJECT_UNKNOWN_MAIL = new Integer(1);
    public static final Integer ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH = new Integer(2);
    
    /**
     * Self-enrollment codes; selfEnroll() returns the raw stored value with no default, so callers
     * see null when the setting was never saved.
     */
    public static final Integer SELF_ENROLL_DISABLED = new Integer(0);
    public static final Integer SELF_ENROLL_ENABLED = new Integer(1);
    public static final Integer SELF_ENROLL_ENABLED_IF_LOC_MATCH = new Integer(2);
    
    /**
     * SMTP authentication codes; smtpAuthTypeId() defaults to SMTP_ANONYMOUS, which makes
     * isSmtpAnonymous() true for a record that never saved this setting.
     */
    public static final Integer SMTP_ANONYMOUS = new Integer(0);
    public static final Integer SMTP_SIMPLE = new Integer(1);
    
    /**
     * Outcome codes stored through setSmtpStatus; smtpStatusIcon() maps FAILURE to the red icon,
     * SUCCESS to the green one, and null or any other code to the disabled icon.
     */
    public static final Integer SMTP_FAILURE = new Integer(0);
    public static final Integer SMTP_SUCCESS = new Integer(1);
    
    /**
     * Client receipt policy codes read through sendReceiptConfirmation(), which defaults to
     * EMAIL_ON_ALL_CLIENT_UPDATES. CREATION_ONLY makes only the creation check true,
     * ALL_CLIENT_UPDATES makes both checks true, and NO_EMAIL_ON_CLIENT_UPDATES or any unknown
     * code makes both false.
     */
    public static final Integer EMAIL_ON_TICKET_CREATION_ONLY = new Integer(0);
    public static final Integer EMAIL_ON_ALL_CLIENT_UPDATES = new Integer(1);
    public static final Integer NO_EMAIL_ON_CLIENT_UPDATES = new Integer(2);
    
    /**
     * Image modes for outgoing mail; emailImageDisplayMode() defaults to EMAIL_IMAGES_WEB, so with
     * nothing stored both useEmbeddedImages() and useNoImages() are false.
     */
    public static final Integer EMAIL_IMAGES_WEB = new Integer(0);
    public static final Integer EMAIL_IMAGES_EMBEDDED = new Integer(1);
    public static final Integer EMAIL_IMAGES_NONE = new Integer(2);
    
    public static final int CLIENT_HELP_REQUEST = 1;
    public static final int CLIENT_HELP_HISTORY = 2;
    public static final int CLIENT_FAQS = 3;
    public static final int CLIENT_PROFILE = 4;
    
    /**
     * Plain-text transfer encoding codes; emailEncodingPlainText() defaults to BASE64, and
     * contentTransferEncodingForPlainTextEmail() turns every code other than BASE64 into "7bit".
     */
    public static final Integer CONTENT_TRANSFER_ENCODING_7BIT = new Integer(1);
    public static final Integer CONTENT_TRANSFER_ENCODING_BASE64 = new Integer(2);
    
    /**
     * HTTPS policy codes returned by useHttps(). ALWAYS puts every page on https, FOR_LOGIN_ONLY
     * only the login page, NEVER none; the host and port helpers below follow the same split so
     * protocol and port always agree.
     */
    public static final Integer FORCE_HTTPS_NEVER = new Integer(0);
    public static final Integer FORCE_HTTPS_ALWAYS = new Integer(1);
    public static final Integer FORCE_HTTPS_FOR_LOGIN_ONLY = new Integer(2);
        
    /**
     * Custom field definition attribute names, indexed by custom field type (index 0 is unused).
     */
    private static final String[] _customFieldDefsAttributes;
    
    /**
     * Uses the type's int value directly as an array index, so a null type throws
     * NullPointerException, type 0 returns null, and any value outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException. The array is filled by the static initializer at the end of
     * the class, which runs before any caller can reach this method.
     */
    public static String customFieldDefsAttributeForType(Number type) {
        return _customFieldDefsAttributes[type.intValue()];
    }
        
    /* relationship methods */
    public BusinessZone defaultBusinessZone()
    {
        return (BusinessZone)storedValueForKey("defaultBusinessZone");
    }
    
    public void setDefaultBusinessZone(BusinessZone value)
    {
        takeStoredValueForKey(value,"defaultBusinessZone");
    }
    
    // Calculations
    
    public int demoDaysRemaining() {
        // Length of the demo period in days
        int demoPeriod = 30;
        // Whole days since the Unix epoch in UTC: the millisecond clock divided by 86,400,000 and
        // truncated, the same computation newInitCode() uses to record the start day.
        int today = ((int)(new NSTimestamp().getTime() / 86400000));
        // A record without initCode gives start day 0, so the elapsed span is tens of thousands of
        // days and the result below is clamped to 0.
        int demoStartDay = valueForInitCode();
        // Example: start day 19000 and today 19012 give 30 - 12 = 18 days left; from day 19030 on
        // the subtraction is zero or negative and Math.max pins it at 0. A start day later than
        // today would give more than 30.
        int daysRemaining = Math.max(0,demoPeriod - (today - demoStartDay));
        return daysRemaining;
    }
    
    /**
     * Encodes today's epoch day by XOR with a fixed mask before it is stored as initCode;
     * valueForInitCode() applies the same mask again, and because (d ^ m) ^ m equals d it recovers
     * the original day number.
     */
    public static Number newInitCode() {
        int today = ((int)(new NSTimestamp().getTime() / 86400000));
        return new Integer(today ^ 0xbabeface);
    }
    
    public int valueForInitCode() {
        // A null initCode decodes to day 0 rather than throwing, which demoDaysRemaining() then
        // treats as a long-expired start.
        return (initCode() == null) ? 0 : (initCode().intValue() ^ 0xbabeface);
    }
    
	public Number initCode() {
		return (Number)storedValueForKey("initCode");
	}
	
	public void setInitCode(Number value) {
		takeStoredValueForKey(value, "initCode");
	}
	
    public Number isSaveAndSendButtonDefault() {
        Number value = (Number)storedValueForKey("isSaveAndSendButtonDefault");
        // Unset means 0, so a record that never saved this makes the plain Save button the
        // default.
        if(value == null){
            value = new Integer(0);
        }
        return value;
    }
    
    public void setIsSaveAndSendButtonDefault(Number value) {
        takeStoredValueForKey(value, "isSaveAndSendButtonDefault");
    }    

    public boolean isSaveAndSendButtonDefaultBoolean() {
        // Only an Integer equal to 1 counts as true; isSaveButtonDefault() is always the exact
        // opposite of this result.
        return (new Integer(1)).equals(isSaveAndSendButtonDefault());
    }

    public boolean isSaveButtonDefault() {
        return !isSaveAndSendButtonDefaultBoolean();
    }

    public boolean applyDiscountsBeforeTaxBoolean() {
        // No default is applied to applyDiscountsBeforeTax, so a null stored value reads as false
        // here.
        return (new Integer(1)).equals(applyDiscountsBeforeTax());
    }
    
  	public Number applyDiscountsBeforeTax() {
  		return (Number)storedValueForKey("applyDiscountsBeforeTax");
  	}
  	
  	public void setApplyDiscountsBeforeTax(Number value) {
  		takeStoredValueForKey(value, "applyDiscountsBeforeTax");
  	}

    public boolean useEmbeddedImages()
    {
        // Returns false whenever the mode is unset, because emailImageDisplayMode() replaces null
        // with EMAIL_IMAGES_WEB.
        return EMAIL_IMAGES_EMBEDDED.equals(emailImageDisplayMode());
    }

    public boolean useNoImages()
    {
        return EMAIL_IMAGES_NONE.equals(emailImageDisplayMode());
    }

    public Number emailImageDisplayMode()
	{
		Number value = (Number)storedValueForKey("emailImageDisplayMode");
        if(value == null)
        {
            value = EMAIL_IMAGES_WEB;
        }
		return value;
	}
	
	public void setEmailImageDisplayMode(Number value)
	{
		takeStoredValueForKey(value,"emailImageDisplayMode");
	}

    public Number emailNoWebLinks() {
        return (Number)storedValueForKey("emailNoWebLinks");
    }
    
    public void setEmailNoWebLinks(Number value) {
        takeStoredValueForKey(value, "emailNoWebLinks");
    }
    
    public Number adminHasNeverLoggedIn() {
        return (Number)storedValueForKey("adminHasNeverLoggedIn");
    }
    
    public void setAdminHasNeverLoggedIn(Number value) {
        takeStoredValueForKey(value, "adminHasNeverLoggedIn");
    }
    
	public String emailDomainFilter() {
		return (String)storedValueForKey("emailDomainFilter");
	}
	
	public void setEmailDomainFilter(String value) {
		takeStoredValueForKey(value, "emailDomainFilter");
	}
	
	public Number maxPopupItems() {
		Number value = (Number)storedValueForKey("maxPopupItems");
        if(value == null)
        {
            // DEFAULT_MAX_POPUP_ITEMS is used only for null; a stored 0 or negative value is
            // returned unchanged.
            value = new Integer(DEFAULT_MAX_POPUP_ITEMS);
        }
		return value;
	}
	
	public void setMaxPopupItems(Number value) {
		takeStoredValueForKey(value, "maxPopupItems");
	}

	/**
	 * Relies on passwordResetAttribute() having already narrowed the stored code, so the final
	 * else branch covers PASSWORD_RESET_RANDOM and also every unrecognised or unset code.
	 */
	public String passwordResetAttributeLabel() {
		String label = "";
		Number attributeId = passwordResetAttribute();
		if(PASSWORD_RESET_EMAIL.equals(attributeId)) {
			label = "E-Mail";
		} else if(PASSWORD_RESET_USERNAME.equals(attributeId)) {
			label = "User Name";
		} else if (PASSWORD_RESET_CUSTOM_FIELD.equals(attributeId)) {
			// For the custom-field choice the label comes from the related CustomFieldDefinition,
			// so passwordResetCustomFieldDef must be set whenever the attribute is stored as
			// PASSWORD_RESET_CUSTOM_FIELD.
			label = passwordResetCustomFieldDef().label();
		} else {
			label = "Random";
		}
		return label;
	}
	
	public CustomFieldDefinition passwordResetCustomFieldDef() {
		return (CustomFieldDefinition)storedValueForKey("passwordResetCustomFieldDef");
	}
	
	public void setPasswordResetCustomFieldDef(CustomFieldDefinition value) {
		takeStoredValueForKey(value, "passwordResetCustomFieldDef");
	}
	
	public Number passwordResetAttribute() {
		Number value = (Number)storedValueForKey("passwordResetAttribute");
		// Whitelist check. Example: a stored 3 (PASSWORD_RESET_CUSTOM1) or a null fails every
		// equals test and comes back as PASSWORD_RESET_RANDOM, while a stored Integer 8 passes
		// through as PASSWORD_RESET_CUSTOM_FIELD.
		if(! (PASSWORD_RESET_EMAIL.equals(value)
				|| PASSWORD_RESET_USERNAME.equals(value)
				|| PASSWORD_RESET_CUSTOM_FIELD.equals(value))) {
			value = PASSWORD_RESET_RANDOM;
		}
		return value;
	}
	
	public void setPasswordResetAttribute(Number value) {
		takeStoredValueForKey(value, "passwordResetAttribute");
	}

	public Number rejectUnknownMail() {
		Number value = (Number)storedValueForKey("rejectUnknownMail");
		if(value == null) {
			value = REJECT_UNKNOWN_MAIL;
		}
		return value;
	}
	
	public void setRejectUnknownMail(Number value) {
		takeStoredValueForKey(value, "rejectUnknownMail");
	}

    public String httpProtocolStringForNonLoginPage()
    {
        // Only FORCE_HTTPS_ALWAYS switches ordinary pages to https; FOR_LOGIN_ONLY and NEVER both
        // give "http" here.
        return forceHttpsAlways() ? "https" : "http";
    }

    public String httpProtocolStringForLoginPage()
    {
        // The login page goes to https under either ALWAYS or FOR_LOGIN_ONLY, so with
        // FOR_LOGIN_ONLY the login link is https while links built with
        // httpProtocolStringForNonLoginPage() stay http.
        return (forceHttpsForLoginOnly() || forceHttpsAlways()) ? "https" : "http";
    }
    
    public Number emailOnAccountCreation() {
        Number value = (Number)storedValueForKey("emailOnAccountCreation");
        // Unset means 1, so account-creation mail is on for a record that never saved this
        // setting.
        if (value == null)
            value = new Integer(1);
        
        return value;
    }
    
    public void setEmailOnAccountCreation(Number value) {
        takeStoredValueForKey(value, "emailOnAccountCreation");
    }
    
    /**
     * Should always force https.  A combination of the http security setting in the 
     * preferences and if it is a standard deployment with no insecure port.
     *
     * @return <code>true</code> if always forcing https, <code>false</code> otherwise
     */
    public boolean forceHttpsAlways()
    {
    	// Reads the policy through useHttps(), so the deployment port overrides applied there also
    	// decide this result.
    	return FORCE_HTTPS_ALWAYS.equals(useHttps());
    }
    
    public boolean forceHttpsForLoginOnly()
    {
    	return FORCE_HTTPS_FOR_LOGIN_ONLY.equals(useHttps());
    }
    
    public boolean forceHttpsNever()
    {
    	return FORCE_HTTPS_NEVER.equals(useHttps());
    }

    public Number useHttps()
    {
        // Start from the stored policy; the deployment checks below may replace it.
        Number value = (Number)storedValueForKey("useHttps");
        
        // Only standard deployments consult the configured ports; hosted and other deployments use
        // the stored value, with the null fallback at the end.
        if (AppProperties.isStandardDeployment())
        {
            // A -1 port is treated as not configured, as in hostPort() and hostPortSsl(). With no
            // secure port the policy becomes NEVER, with no insecure port it becomes ALWAYS, and
            // either way the stored value is ignored; when both ports are -1 the first test wins
            // and the result is NEVER.
            if (AppProperties.securePort() == -1)
                value = FORCE_HTTPS_NEVER;

            else if (AppProperties.insecurePort() == -1)
                value = FORCE_HTTPS_ALWAYS;
            
            // if securePort() and insecurePort() are both not -1, use the value stored
            // in the database, defaulting to https for the login page only

            if(value == null){
                value = FORCE_HTTPS_FOR_LOGIN_ONLY;
            }
            
            // Logged at debug level on every call, and one URL build calls useHttps() several
            // times through the protocol and host helpers, so this line repeats.
            _logger.debug("Preference.useHttps(): AppProperties.isStandardDeployment = true; AppProperties.securePort = " 
                    + AppProperties.securePort() + " AppProperties.insecurePort = " + AppProperties.insecurePort() + " value = " + value);
        }

        // Outside a standard deployment an unset policy means NEVER, while inside one it has
        // already become FOR_LOGIN_ONLY above.
        if(value == null){
            value = FORCE_HTTPS_NEVER;
        }

        return value;
    }

    public void setUseHttps(Number value)
    {
    	takeStoredValueForKey(value,"useHttps");
        // Runs after the store because loginUrl() reads useHttps() for the login protocol and host
        // part. loginUrl() takes its application path from appUrl(), which parses the previously
        // saved URL, so the path carries over while protocol, host and port are refreshed.
        setSavedLoginUrl(loginUrl());
    }
    
    public String dbBackupCommand() {
    	return (String)storedValueForKey("dbBackupCommand");
    }
    
    public void setDbBackupCommand(String command) {
    	takeStoredValueForKey(command, "dbBackupCommand");
    }

	public NSTimestamp lastSupportExpNotificationDate() {
		return (NSTimestamp)storedValueForKey("lastSupportExpNotificationDate");
	}
	
	public void setLastSupportExpNotificationDate(NSTimestamp value) {
		takeStoredValueForKey(value, "lastSupportExpNotificationDate");
	}

	public NSTimestamp lastDbBackupDate() {
		return (NSTimestamp)storedValueForKey("lastDbBackupDate");
	}
	
	public void setLastDbBackupDate(NSTimestamp value) {
		takeStoredValueForKey(value, "lastDbBackupDate");
	}
	
	public Number dbBackupMinuteOfDay() {
		// Stored without a default; callers get null until a backup time has been saved.
		return (Number)storedValueForKey("dbBackupMinuteOfDay");
	}
	
	public void setDbBackupMinuteOfDay(Number value) {
		takeStoredValueForKey(value, "dbBackupMinuteOfDay");
	}

	public Number dbBackupDaysFlags() {
		return (Number)storedValueForKey("dbBackupDaysFlags");
	}
	
	public void setDbBackupDaysFlags(Number value) {
		takeStoredValueForKey(value, "dbBackupDaysFlags");
	}

	/**
	 * Returns the stored backup folder path, or null if the default backup folder is used.
	 * @return the stored backup folder path, or null if the default backup folder is used
	 */
	public String dbBackupFolder() {
		// dbBackupFolderIsDefault() turns null into 1, so a stored folder path is only returned
		// once the default flag has been explicitly saved as something other than 1.
		if(new Integer(1).equals(dbBackupFolderIsDefault())) {
			return null;
		} else {
			return (String)storedValueForKey("dbBackupFolder");
		}
	}
	
	/**
	 * Sets the backup folder property of this instance.
	 * @param value the value of the dbBackupFolder property to set
	 */
	public void setDbBackupFolder(String value) {
		takeStoredValueForKey(value, "dbBackupFolder");
	}
	
	/**
	 * @return 1 if the default backup folder is used (also when not set), 0 otherwise
	 */
	public Number dbBackupFolderIsDefault() {
		Number value = (Number)storedValueForKey("dbBackupFolderIsDefault");
		if(value == null) {
			value = new Integer(1);
		}
		return value;
	}
	
	public void setDbBackupFolderIsDefault(Number value) {
		takeStoredValueForKey(value, "dbBackupFolderIsDefault");
	}
    
	public String emailIconUrl() {
		// The query carries the subscriber id under "id". Unlike directActionUrlForAction, the
		// result is not passed through the wosid and instance-id strippers. The host part comes
		// from hostAddressAndPortForLinks(), so it follows the same https rule as the protocol
		// chosen on this line.
		NSDictionary queryDict = new NSDictionary(subscriberId(), "id");
		return MDSUtils.directActionURLForActionNamed(httpProtocolStringForNonLoginPage(), hostAddressAndPortForLinks(), appUrl(), "CommonActions/emailIcon", queryDict);
	}

    /**
     * Returns a string representing the protocol and host address of the helpdesk for use in generating direct action URLs.
     * 
     * Format: protocol "://" host [":" port]
     *
     * @return the http protocol and host address of the helpdesk
     */
    public String httpProtocolAndHostAddress()
    {
        // Concatenates the non-login protocol, "://" and the non-login host part with no trailing
        // slash; both halves follow the same FORCE_HTTPS_ALWAYS test, so an https result always
        // carries the SSL host and port.
        return httpProtocolStringForNonLoginPage() + "://" + hostAddressAndPortForLinks();
    }

    /**
     * Return the saved login URL.
     * 
     * @return the saved log in URL
     */
    public String savedLoginUrl() {
        // Written by setUseHttps and setHostAddress through loginUrl(); appUrl() parses its path,
        // so its format affects every URL built from appUrl().
        return (String)storedValueForKey("savedLoginUrl");
    }
    
    public void setSavedLoginUrl(String value) {
        takeStoredValueForKey(value, "savedLoginUrl");
    }

    public String loginUrlForTicket(JobTicket aTicket)
    {
        String loginUrl = loginUrl();
        // Isolate the helpdesk url from the direct action components for building the final URL
        int stripIdx = loginUrl.indexOf(".woa");
        // Keeps everything before ".woa" so the ticket path can be appended in one known form;
        // when loginUrl() has no ".woa" the whole string is kept and ".woa" is added after it.
        if (stripIdx != -1)
        {
            loginUrl = loginUrl.substring(0,stripIdx);
        }
        
        // Example: a login URL ending in "/Helpdesk.woa?id=7" is cut to ".../Helpdesk" and becomes
        // ".../Helpdesk.woa/wa/ticket?ticketId=42" for ticket 42, dropping the old query string.
        loginUrl += ".woa/wa/ticket?ticketId=" + aTicket.jobTicketId();

        // If this is a hosted instance, embed the subscriber id in the url.
        if (AppProperties.isHosted())
        {
            // Only hosted deployments add the subscriber id; it is joined with "&" because the
            // ticketId query has already started.
            loginUrl += "&id=" + subscriberId();
        }

        return loginUrl;
    }

    public String directActionUrlForAction(String action, NSDictionary queryDict)
    {
        // Works on a mutable copy so the caller's dictionary is never changed; a null dictionary
        // starts from an empty one.
        NSMutableDictionary mutableQueryDict = (queryDict == null) ? new NSMutableDictionary() : queryDict.mutableClone(); 
        // Always sets "id" to subscriberId(), replacing any "id" entry the caller passed.
        mutableQueryDict.setObjectForKey(subscriberId(), "id");

        // Uses the non-login protocol together with the non-login host part, so both follow
        // FORCE_HTTPS_ALWAYS only.
        String url = MDSUtils.directActionURLForActionNamed(httpProtocolStringForNonLoginPage(), hostAddressAndPortForNonLoginPage(), appUrl(), action, mutableQueryDict);
        // The inner call handles the session id and the outer one the instance id; the stripped
        // string is the final URL for the action.
        url = MDSUtils.stripInstanceIdFromUrl(MDSUtils.stripWosidFromDirectActionUrl(url));
        return url;
    }

    public String loginUrl() {
        // Takes the id from the related Subscriber rather than the subscriberId attribute, so the
        // subscriber relationship must be set before this runs. The action name passed below is
        // empty.
        NSDictionary queryDict = new NSDictionary(subscriber().id(), "id");
        String url = MDSUtils.directActionURLForActionNamed(httpProtocolStringForLoginPage(), hostAddressAndPortForLoginPage(), appUrl(), "", queryDict);

        // Hosted deployments keep the query string with the id, after the same wosid and
        // instance-id stripping used by directActionUrlForAction.
        if (AppProperties.isHosted())
        {
            url = MDSUtils.stripInstanceIdFromUrl(MDSUtils.stripWosidFromDirectActionUrl(url));
        }
        else
        {
            // Strip off the DirectAction portion of the url
            url = url.substring(0,url.indexOf(".woa"));
        }

        return url;
    }

    /**
     * Return the application path portion of the saved login URL, i.e.
     * <code>http://host.com:1234/Helpdesk.woa</code> becomes <code>/Helpdesk.woa</code>.
     * 
     * If a WebObjects element is in the path, the path is kept through the segment that follows it,
     * i.e. <code>http://host.com:1234/cgi-bin/WebObjects.exe/Helpdesk.woa/extra</code> becomes
     * <code>/cgi-bin/WebObjects.exe/Helpdesk.woa</code>.
     * A ".woa" suffix is appended if missing.
     * 
     * @return the application path, or null if no login URL has been saved
     */
	public String appUrl() {
        // The saved URL is normally a value produced by loginUrl(), which for non-hosted
        // deployments already ends just before ".woa".
        String loginUrl = savedLoginUrl();
		if(loginUrl == null) return null;
        
        // Strip off protocol and host:port
        int startIdx = loginUrl.indexOf("://");
        startIdx = loginUrl.indexOf("/", startIdx == -1 ? 0 : startIdx + "://".length());
        // If a WebObjects token is present, keep the path through the segment that follows it
        int endIdx = loginUrl.indexOf("WebObjects");
        if (endIdx != -1) {
            // Moves endIdx to the "/" that ends the segment containing "WebObjects", for example
            // the one after "WebObjects.exe".
            endIdx = loginUrl.indexOf("/", endIdx);
            if (endIdx != -1 && endIdx + 1 < loginUrl.length()) {
                // Then skips one more segment so the application name stays in the path; if that
                // segment has no trailing "/", indexOf returns -1 and the rest of the URL is kept.
                // The length check avoids searching past a "/" that ends the string.
                endIdx = loginUrl.indexOf("/", endIdx + 1);
            }
        }
        // Covers both a URL without a "WebObjects" token and a search that ran off the end, so the
        // path then runs to the end of the URL.
        if (endIdx == -1) endIdx = loginUrl.length();
        String appUrl = loginUrl.substring(startIdx,endIdx);
        // The test is for "woa" without the dot, so "/Helpdesk" becomes "/Helpdesk.woa" while a
        // path already ending in ".woa" is left alone.
        if (! appUrl.endsWith("woa")) {
            appUrl = appUrl + ".woa";
        }
        
        return appUrl;
	}
    
    public boolean showICalendarLinks() {
        // Unset means on, because showICalendarLinksInteger() defaults to 1.
        return (new Integer(1)).equals(showICalendarLinksInteger());
    }
    
    public void setShowICalendarLinks(boolean newFlag) {
        // Stores 1 or 0 so the value round-trips through showICalendarLinks().
        setShowICalendarLinksInteger(new Integer(newFlag ? 1 : 0));
    }
    
    public Number showICalendarLinksInteger() {
        Number value = (Number)storedValueForKey("showICalendarLinksInteger");
        if (value == null)
            value = new Integer(1); // default to true
        
        return value;
    }

    public void setShowICalendarLinksInteger(Number value) {
        takeStoredValueForKey(value, "showICalendarLinksInteger");
    }
    

    public Number emailDaemonTimeoutCounter() {
        Number value = (Number)storedValueForKey("emailDaemonTimeoutCounter");
        
        // Default to starting at zero
        if (value == null) value = new Integer(0);
        
        return value;
    }
    
    public void setEmailDaemonTimeoutCounter(Number value) {
        takeStoredValueForKey(value, "emailDaemonTimeoutCounter");
    }
    
    public Number clientAssetNumber() {
        Number value = (Number)storedValueForKey("clientAssetNumber");
        
        // default to zero if there wasn't one stored in the database
        if (value == null)
            value = new Integer(0);
        
        return value;
    }
    
    public void setClientAssetNumber(Number value) {
        takeStoredValueForKey(value, "clientAssetNumber");
    }
    
    public NSTimestamp calendarWindowStartDate() {
        Calendar cal = new GregorianCalendar();
        // Counts back calendarPreviousMonths() whole months from the current moment in the JVM's
        // default time zone, not __timeZoneObject(). GregorianCalendar clamps the day of month, so
        // 31 May minus 3 months lands on the last day of February at the same clock time.
        cal.add(GregorianCalendar.MONTH, -(calendarPreviousMonths().intValue()));
        return new NSTimestamp(cal.getTime());
    }

    public NSTimestamp calendarWindowEndDate() {
        Calendar cal = new GregorianCalendar();
        // Counts forward calendarFutureMonths() months the same way; with both defaults of 3 the
        // window spans six months centred on now.
        cal.add(GregorianCalendar.MONTH, calendarFutureMonths().intValue());
        return new NSTimestamp(cal.getTime());
    }

    public Number calendarFutureMonths() {
        Number value = (Number)storedValueForKey("calendarFutureMonths");
        
        if (value == null)
            value = new Integer(3);
        
        return value;
    }
        
    public void setCalendarFutureMonths(Number value) {
        takeStoredValueForKey(value, "calendarFutureMonths");
    }

    public Number calendarPreviousMonths() {
        Number value = (Number)storedValueForKey("calendarPreviousMonths");
        
        if (value == null)
            value = new Integer(3);
        
        return value;
    }
            
    public void setCalendarPreviousMonths(Number value) {
        takeStoredValueForKey(value, "calendarPreviousMonths");
    }
    
    public StatusType statusTypeClosed() {
        return (StatusType)storedValueForKey("statusTypeClosed");
    }
    
    public void setStatusTypeClosed(StatusType value) {
        takeStoredValueForKey(value,"statusTypeClosed");
    }
    
    public StatusType statusTypeCancelled() {
        return (StatusType)storedValueForKey("statusTypeCancelled");
    }
    
    public void setStatusTypeCancelled(StatusType value) {
        takeStoredValueForKey(value,"statusTypeCancelled");
    }
    
    public StatusType statusTypeOpen() {
        return (StatusType)storedValueForKey("statusTypeOpen");
    }
    
    public void setStatusTypeOpen(StatusType value) {
        takeStoredValueForKey(value,"statusTypeOpen");
    }

    public StatusType statusTypeResolved() {
        return (StatusType)storedValueForKey("statusTypeResolved");
    }
	
    public void setStatusTypeResolved(StatusType value) {
        takeStoredValueForKey(value,"statusTypeResolved");
	}

	public StatusType statusTypeNeedsApproval() {
		return (StatusType)storedValueForKey("statusTypeNeedsApproval");
	}
	
	public void setStatusTypeNeedsApproval(StatusType value) {
		takeStoredValueForKey(value,"statusTypeNeedsApproval");
	}

	public StatusType statusTypeApproved() {
		return (StatusType)storedValueForKey("statusTypeApproved");
	}
	
	public void setStatusTypeApproved(StatusType value) {
		takeStoredValueForKey(value,"statusTypeApproved");
	}
	
	public StatusType statusTypeApprovalDenied() {
		return (StatusType)storedValueForKey("statusTypeApprovalDenied");
	}
	
	public void setStatusTypeApprovalDenied(StatusType value) {
		takeStoredValueForKey(value,"statusTypeApprovalDenied");
	}
	
	public boolean missingApprovalStatusDefinition() {
		// True when any one of the three approval statuses is unset; all three must be related for
		// the approval statuses to count as defined.
		if(statusTypeNeedsApproval() == null ||
				statusTypeApproved() == null ||
				statusTypeApprovalDenied() == null) {
			return true;
		}
		return false;
	}

	public Number loginAttribute() {
		// Reads the stored value twice, once to test and once to return; unset means
		// LOGIN_ATTRIBUTE_EMAIL.
		return (Number)storedValueForKey("loginAttribute") != null ? (Number)storedValueForKey("loginAttribute") : new Integer(LOGIN_ATTRIBUTE_EMAIL);
	}
	
	public void setLoginAttribute(Number value) {
		takeStoredValueForKey(value, "loginAttribute");
	}
	
	/**
	 * Returns a friendly format of the login attribute.
	 * This string is defined according to the type of login property.
	 * Never returns null.
	 * @return the friendly format of the login attribute.
	 * This is defined according to the type of login property.
	 */
	public String friendlyLoginAttributeString() {
		// Any code other than the two known ones falls through to the e-mail label, matching the
		// email fallback in attributeNameForLoginAttributeId.
		switch(loginAttribute().intValue()) {
			case LOGIN_ATTRIBUTE_EMAIL:
				return new String("E-Mail");
			case LOGIN_ATTRIBUTE_USER_NAME:
				return new String("User Name");
			default:
				return new String("E-Mail");
		}		
	}
	
	public static String attributeNameForLoginAttributeId(Number loginAttribute) {
		String name = "email";
		// Null and every code except LOGIN_ATTRIBUTE_USER_NAME keep the initial "email", so the
		// result is always one of two names.
		if(loginAttribute != null) {
			switch(loginAttribute.intValue()) {
				case LOGIN_ATTRIBUTE_USER_NAME:
					name = "userName";
					break;
			}				
		}
		return name;
	}
	
	/**
	 * Returns an raw format of the login attribute.
	 * This string is hard-coded to either <code>email</code> 
	 * or <code>userName</code>.
	 * Never returns null.
	 * @return an raw format of the login attribute.
	 * This is always either <code>email</code> 
	 * or <code>userName</code>
	 */
	public String loginAttributeString() {
		return attributeNameForLoginAttributeId(loginAttribute());
	}
	
	public boolean usingEmailAttribute() {
		// Tests intValue() == 1 rather than Integer equality, so any Number holding 1 counts; an
		// unknown code such as 5 gives false here even though friendlyLoginAttributeString()
		// labels it E-Mail.
		if(loginAttribute().intValue() == LOGIN_ATTRIBUTE_EMAIL) {
			return true;
		}
		return false;
	}

    public boolean lockTicketLocationBoolean() {
        // lockTicketLocation() defaults to 0, so the lock is off until 1 is stored.
        return (new Integer(1)).equals(lockTicketLocation());
    }

    public void setLockTicketLocationBoolean(boolean newFlag) {
        setLockTicketLocation(new Integer(newFlag ? 1 : 0));
    }

	public Number lockTicketLocation() {
		return (Number)storedValueForKey("lockTicketLocation") != null ? (Number)storedValueForKey("lockTicketLocation") : new Integer(0);
	}
	
	public void setLockTicketLocation(Number value) {
		takeStoredValueForKey(value, "lockTicketLocation");
	}
	
    public Number useRooms()
    {
        return (Number)storedValueForKey("useRooms");
    }
    
    public void setUseRooms(Number value)
    {
        takeStoredValueForKey(value,"useRooms");
    }
    
    public Number oldDefaultMailOption() {
        // Legacy combined mail option, consulted only when one of the two newer flags is unset;
        // its own default is 3.
        return (Number)storedValueForKey("oldDefaultMailOption") == null ? new Integer(3) : (Number)storedValueForKey("oldDefaultMailOption");
    }
    
	public Number defaultMailOption()
    {
		Number defaultMailOption;       

        // Rebuilds a combined 0 to 3 code from the two separate flags: both on gives 3, client
        // only gives 2, tech only gives 1, neither gives 0.
        boolean sendToTech = (new Integer(1)).equals(defaultSendTechEmail());
        boolean sendToClient = (new Integer(1)).equals(defaultSendClientEmail());

        if(sendToTech && sendToClient){
            defaultMailOption = new Integer(3);
        }else if(sendToClient){
            defaultMailOption = new Integer(2);
        }else if(sendToTech){
            defaultMailOption = new Integer(1);
        }else{
            defaultMailOption = new Integer(0);
        }

		return defaultMailOption;
	}

    public Number defaultSendClientEmail(){
    	
    	Number defaultSendClientEmail = (Number) storedValueForKey("defaultSendClientEmail"); 
    	
    	if(defaultSendClientEmail == null){
	        Number oldDefaultMailOption = oldDefaultMailOption();
	        
	        // When the client flag was never stored it is derived from the legacy option, where
	        // codes 1 and 3 turn it on. Example: legacy 1 with neither new flag stored gives
	        // client 1 and tech 0, so defaultMailOption() returns 2.
	        if(oldDefaultMailOption.intValue() == 1 || oldDefaultMailOption.intValue() == 3){
	        	defaultSendClientEmail = new Integer(1);
	        }else{
	        	defaultSendClientEmail = new Integer(0);
	        }
    	}
        return defaultSendClientEmail;
    }
    
    public void setDefaultSendClientEmail(Number value) {
        takeStoredValueForKey(value, "defaultSendClientEmail");
    }    

    public Number defaultSendTechEmail(){
    	
    	Number defaultSendTechEmail = (Number) storedValueForKey("defaultSendTechEmail");
    	
    	if(defaultSendTechEmail == null){
	        Number oldDefaultMailOption = oldDefaultMailOption();
	
	        // The tech flag is derived the same way from legacy codes 2 and 3; with everything
	        // unset the legacy default 3 turns on both flags and defaultMailOption() returns 3.
	        if(oldDefaultMailOption.intValue() == 2 || oldDefaultMailOption.intValue() == 3){
	        	defaultSendTechEmail = new Integer(1);
	        }else{
	        	defaultSendTechEmail = new Integer(0);
	        }
    	}

        return defaultSendTechEmail;
    }
    
    public void setDefaultSendTechEmail(Number value) {
        takeStoredValueForKey(value, "defaultSendTechEmail");
    }    
    
    public Number roomType()
    {
        return (Number)storedValueForKey("roomType");
    }
    
    public void setRoomType(Number value)
    {
        takeStoredValueForKey(value,"roomType");
    }    
   
    // true if rooms are chosen from a popup (room type 1)
   public boolean roomPopup()
   {
    // A null roomType is checked first so it gives false instead of throwing.
    if(((roomType()) != null) && (roomType().intValue() == 1)){
      return true;
    }else{
      return false;
    }
   }
    
   public Number showRoomAssets() {
       // Reads the stored value twice; unset means 0.
       return (Number)storedValueForKey("showRoomAssets") == null ? new Integer(0) : (Number)storedValueForKey("showRoomAssets");
   }
   
   public void setShowRoomAssets(Number value) {
       takeStoredValueForKey(value, "showRoomAssets");
   }

   public Number requireRoom() {
       return (Number)storedValueForKey("requireRoom");
   }
   
   public void setRequireRoom(Number value) {
       takeStoredValueForKey(value, "requireRoom");
   }
   
   public Number preferenceId()
   {
      return (Number)storedValueForKey("preferenceId");
   }

   public void setPreferenceId(Number value)
   {
      takeStoredValueForKey(value,"preferenceId");
   }

   public String exporterCharset() {
       NSArray charsets = MDSUtils.availableCharsets();
       
       String bomCharset = "US-ASCII";
       if ("UTF-8".equals(charset()) && charsets.containsObject(AppProperties.UTF_16LE_BOM_CHARSET_NAME))
       {

           bomCharset = AppProperties.UTF_16LE_BOM_CHARSET_NAME;
       }
       
       return bomCharset;
   }
   
   
   /**
    * Identifies the character set used by the importer to parse input files.
    * In hosted environment, will always be US-ASCII.
    * In other deployments, will be the stored value or, if none is stored,
    * US-ASCII when it is available on the current JVM and the default
    * WOMessage encoding otherwise.
    * @return the character set used by the importer to parse input files
    */
   public String importerCharset() {
       String value = "US-ASCII";
       
       if (!AppProperties.isHosted()) {
	       // Non-hosted deployments return a stored name as is, even an empty string; only null
	       // leads to the fallback below.
	       value = (String)storedValueForKey("importerCharset");
	       if (value == null) {
               // The server's default message encoding is only the starting fallback, replaced by
               // US-ASCII whenever MDSUtils.availableCharsets() lists it.
               value = WOMessage.defaultEncoding();
	           NSArray availableCharsets = MDSUtils.availableCharsets();
		       if (availableCharsets.containsObject("US-ASCII")) {
		              value = "US-ASCII";
		       }
	       }
       }
       

       return value;
   }
   
   /**
    * Returns either base64 or 7bit, depending on what's been chosen in the helpdesk preferences.
    * @return either base64 or 7bit, depending on what's been chosen in the helpdesk preferences
    */
   public String contentTransferEncodingForPlainTextEmail() {
	   String encoding = "7bit";
	   
	   // emailEncodingPlainText() never returns null, so this equals call cannot throw; an unset
	   // value gives base64, and any stored code other than BASE64, including an unknown one,
	   // gives 7bit.
	   if(emailEncodingPlainText().equals(CONTENT_TRANSFER_ENCODING_BASE64)) {
           encoding = "base64";
	   }
	   
	   return encoding;
   }
   
   public String contentTransferEncodingForHtmlEmail() {
	   // HTML mail always uses base64; no stored setting is consulted.
	   String encoding = "base64";
	   
	   return encoding;
   }
   
   public Number emailEncodingPlainText() {
       Number value = (Number)storedValueForKey("emailEncodingPlainText");
       if(value == null) {
           value = CONTENT_TRANSFER_ENCODING_BASE64;
       }
       
       return value;
	}
	
	public void setEmailEncodingPlainText(Number value) {
		takeStoredValueForKey(value,"emailEncodingPlainText");
	}
   
   
   public void setImporterCharset(String value) {
	   takeStoredValueForKey(value,"importerCharset");
   }
   
   
   /**
    * Returns the content type string for text/html with the charset returned by <code>charset()</code>.
    * @return the content type string for text/html,
    * e.g. "text/html; charset=UTF-8"
    */
   public String htmlContentTypeString() {
       // charset() is fixed, so this always yields the text/html type with DEFAULT_CHARSET
       // appended.
       return "text/html; charset=" + charset();
   }
   
   
   /**
    * Returns the character set used for generated content.
    * @return always UTF-8
    */
   public String charset() {
       String charset = DEFAULT_CHARSET;
	   
	   return charset;
   }
   
   public void setCharset(String value) {
	   takeStoredValueForKey(value,"charset");
   }
    
    /**
     * @return the From address field that will be used as the source address on email generated 
     * from the helpdesk, or "helpdesk@yourdomain.com" if none has been specified.
     */
	public String email()
	{
        String myEmail = (String)storedValueForKey("email");
        // Only null is replaced by the built-in address; a stored empty string is returned
        // unchanged.
        if (myEmail == null)
        {
            myEmail = "helpdesk@yourdomain.com";
        }
		return (myEmail);
	}
	
	
    public void setEmail(String value)
    {
        takeStoredValueForKey(value,"email");
    }
    
	/**
	 * @return the filter to apply to From addresses in order to determine which
	 * messages will be ignored by the email daemon.  null if none has been specified.
	 */
	public String emailFilter()
	{
		return (String)storedValueForKey("emailFilter");
	}
	
	
	public void setEmailFilter(String aString)
	{
		takeStoredValueForKey(aString,"emailFilter");
	}
	
	/**
	 * @return the filter to apply to message subjects in order to determine which
	 * messages will be ignored by the email daemon.  null if none has been specified.
	 */
	public String emailSubjectFilter() {
		return (String)storedValueForKey("emailSubjectFilter");
	}
	
	/**
	 * Sets the filter to apply to message subjects in order to determine which
	 * messages will be ignored by the email daemon.
	 * @param value the filter to apply to message subjects in order to determine
	 * which messages will be ignored by the email daemon
	 */
	public void setEmailSubjectFilter(String value) {
		takeStoredValueForKey(value, "emailSubjectFilter");
	}
	
	/**
	 * @return the filter to apply to message bodies in order to determine which
	 * messages will be ignored by the email daemon.  null if none has been specified.
	 */
	public String emailBodyFilter() {
        return (String)storedValueForKey("emailBodyFilter");
	}
	
	/**
	 * Sets the filter to apply to message bodies in order to determine which
	 * messages will be ignored by the email daemon.
	 * @param value the filter to apply to message bodies in order to determine which
	 * messages will be ignored by the email daemon
	 */
	public void setEmailBodyFilter(String value) {
		takeStoredValueForKey(value, "emailBodyFilter");
	}
	
	/**
	 * @return the friendly name associated with the address in <code>email</code>.
	 * null if none has been specified
	 */
	public String emailAccountName()
	{
		return (String)storedValueForKey("emailAccountName");
	}
	
	
	public void setEmailAccountName(String aString)
	{
		takeStoredValueForKey(aString,"emailAccountName");
	}
	
	/**
	 * @return whether or not the mail service should use a signature-stripper to strip out
	 * the signature from the body of an e-mail message before creating a note with the
	 * body of the message
	 */
	public Number stripEmailSignatures() {
		Number value = (Number)storedValueForKey("stripEmailSignatures");
		if(value == null) {
			// Unset means 1, so signatures are stripped by default.
			value = new Integer(1);
		}
		return value;
	}
	
	/**
	 * Sets whether or not the mail service should use a signature-stripper to strip out
	 * the signature from the body of an e-mail message before creating a note with the
	 * body of the message
	 * @param value whether or not the mail service should use a signature-stripper to strip out
	 * the signature from the body of an e-mail message before creating a note with the
	 * body of the message
	 */
	public void setStripEmailSignatures(Number value) {
		takeStoredValueForKey(value, "stripEmailSignatures");
	}
	
	public InternetAddress internetAddress()
	{
		String friendlyName = emailAccountName();
		
		InternetAddress ia;
		
		try {
			// Without a friendly name the one-argument constructor parses the string and throws
			// AddressException when it cannot; with a name the three-argument form encodes the
			// personal name in charset() and can throw UnsupportedEncodingException.
			if(friendlyName == null) {
				ia = new InternetAddress(email());
			} else {
				ia = new InternetAddress(email(), friendlyName, charset());
			}
		} catch(Exception e) {
			// Any construction failure is logged and turned into an empty InternetAddress, so
			// callers always get a non-null object; replyToInternetAddress() returns null instead
			// in the same situation.
			_logger.error("Could not create Internet address object from the Helpdesk's email address: " + email(), e);

			// Construct an empty address as a last resort.
			ia = new InternetAddress();
		}
		
		return ia;
	}
    
	
	public String emailGreetingOpenTicket()
	{
        // The open-ticket greeting lives in the "signature" attribute; the closed, other and
        // resolved greetings use "signature2", "signature3" and "signature4" in that order.
        String openGreeting = (String)storedValueForKey("signature");
		return openGreeting;
	}
	
	
	public void setEmailGreetingOpenTicket(String greeting)
	{
    	takeStoredValueForKey(greeting,"signature");
	}
    

	public String emailGreetingClosedTicket()
	{
        String closedGreeting = (String)storedValueForKey("signature2");
		return closedGreeting;
	}
    
    
	public void setEmailGreetingClosedTicket(String greeting)
	{
    	takeStoredValueForKey(greeting,"signature2");
	}
	
	public String emailGreetingOtherTicket() {
        String otherGreeting = (String)storedValueForKey("signature3");
		return otherGreeting;
	}

	public void setEmailGreetingOtherTicket(String greeting) {
    	takeStoredValueForKey(greeting, "signature3");
	}

    public String emailGreetingResolvedTicket() {
		return (String)storedValueForKey("signature4");
	}

    public void setEmailGreetingResolvedTicket(String greeting) {
    	takeStoredValueForKey(greeting, "signature4");
	}


    public String defaultAccountCreationMessage() {
		// Built-in template whose angle-bracket tags are replaced later by
		// TagReplacementUtils.replaceTagsForUser in accountCreationMessageForClient.
		String msg = "Hello <first_name>,\n\n";
		msg += "A new help desk account has been created for you at\n\n";
		msg += "\t<login_url>\n\n";
		msg += "You may log in with the following:\n\n";
		msg += "\tLogin ID:  <login_id>\n";
		msg += "\tPassword:  <password>\n";
		return msg;		
	}
	
	
	public String accountCreationMessageForClient(Client aClient, boolean formatForHtml, NSDictionary translationDict) {
        // The translation dictionary is consulted first, so it must not be null; the entry is
        // looked up under its full dotted key.
        String preTagReplacementMsg = (String)translationDict.objectForKey("email.msg.newAccountMessage");
        // A missing or empty translation falls back to accountCreationMessage(), which itself
        // falls back to the built-in default.
        if(MDSUtils.isEmptyOrNullString(preTagReplacementMsg)) {
            preTagReplacementMsg = accountCreationMessage();
        }
        // Tags are replaced before the bbcode pass below, so values substituted for tags also go
        // through the formatter.
        String msg = TagReplacementUtils.replaceTagsForUser(preTagReplacementMsg, aClient, formatForHtml, this);
        
        // Replace the page title variable
        msg = LocalizationUtils.replaceVar(msg, 1, defaultPageTitle());
        
        // Format bbcode (bold, italic) for the message
        Format bbCodeFormatter = (Format)WOApplication.application().valueForKey("bbCodeTextFormatter");
        // The formatter is fetched from the running WOApplication under the key
        // "bbCodeTextFormatter" on every call; it must be present and be a java.text.Format, or
        // the cast or the call fails.
        msg = bbCodeFormatter.format(msg);
        
        return msg;
	}
	
    /**
     * Returns the custom message defined in the preferences for a client to be sent via email when adding a note to a ticket.
     * @return the custom message defined in the preferences for a client to be sent via email when adding a note to a ticket
     */
	public String clientEmailAddNoteMessage() {
	    return (String)storedValueForKey("clientEmailAddNoteMessage");
	}
    
    
	public  void setClientEmailAddNoteMessage(String value) {
	    takeStoredValueForKey(value, "clientEmailAddNoteMessage");
	}
	

    /**
     * Returns the custom message defined in the preferences for a client to be sent via email when cancelling a ticket.
     * @return the custom message defined in the preferences for a client to be sent via email when cancelling a ticket
     */
	public String clientEmailCancelTktMessage() {
	    return (String)storedValueForKey("clientEmailCancelTktMessage");
	}
    
    
	public  void setClientEmailCancelTktMessage(String value) {
	    takeStoredValueForKey(value, "clientEmailCancelTktMessage");
	}

    private String _textFormattedMessage(String msg){
        // Shared by the disabled-account and unrecognised-mail messages; only the bbcode pass is
        // applied, with no tag replacement or page-title substitution.
        Format bbCodeFormatter = (Format)WOApplication.application().valueForKey("bbCodeTextFormatter");
        return bbCodeFormatter.format(msg);        
    }
    
    public String formattedDisabledAccountMessage() {
        // The stored or default text is formatted as is, so its angle-bracket tags are still
        // present in the result returned here.
        return _textFormattedMessage(disabledAccountMessage());
    }
    
    public String disabledAccountMessage() {
        String value = (String)storedValueForKey("disabledAccountMessage");
        // An empty stored message is treated like null and replaced by the default.
        if(MDSUtils.isEmptyOrNullString(value)) {
            value = defaultDisabledAccountMessage();
        }
        return value;
    }
    
    public void setDisabledAccountMessage(String value) {
        takeStoredValueForKey(value,"disabledAccountMessage");
    }
    
    public String defaultDisabledAccountMessage() {
        return "E-mail tickets are currently disabled for your account.\n\n<helpdesk_contact_info>\n\n----------------\n\n<original_email_content>";
    }
    
    public String formattedUnrecognizedEmailMessage() {
        return _textFormattedMessage(unrecognizedEmailMessage());
    }

    /**
     * @return the custom message defined in the preferences for a user to be sent via email when their email address is not recognized by the helpdesk.
     */
    public String unrecognizedEmailMessage() {
        String value = (String)storedValueForKey("unrecognizedEmailMessage");
        // Empty and null both fall back to the default message.
        if(MDSUtils.isEmptyOrNullString(value)) {
            value = defaultUnrecognizedEmailMessage();
        }
        return value;
    }
    
    public void setUnrecognizedEmailMessage(String value) {
        takeStoredValueForKey(value,"unrecognizedEmailMessage");
    }
    
    public String defaultUnrecognizedEmailMessage() {
        return "We're sorry, your e-mail address was not recognized by the help desk, so your request for support could not be submitted.\n\n<helpdesk_contact_info>\n\n----------------\n\n<original_email_content>";
    }

    public void setHelpDeskContactInfo(String value) {
        takeStoredValueForKey(value,"helpDeskContactInfo");
    }
    
    public String helpDeskContactInfo() {
        String value = null;
		// In a demo deployment a fixed contact text is returned and the stored value is ignored.
		if(AppProperties.isDemo()) {
			value = "Web Help Desk\nsales@vendor.example\n1-800-555-0100";
		} else {
			value = (String)storedValueForKey("helpDeskContactInfo");
		}
        return value;
    }

    public String helpDeskContactInfoAppendage() {
        String appendage = "";
        // Returns "" when there is no contact info, otherwise two newlines followed by the info;
        // helpDeskContactInfo() is called twice, once to test and once to append.
        if(! MDSUtils.isEmptyOrNullString(helpDeskContactInfo())) {
            appendage = "\n\n" + helpDeskContactInfo();
        }
        return appendage;
    }
    
	
	public String accountCreationMessage() {
	    String msg = null; 
	    
	        msg = (String)storedValueForKey("accountCreationMessage");
	        
	        // Empty and null both fall back to defaultAccountCreationMessage().
	        if(MDSUtils.isEmptyOrNullString(msg)){
	            msg = defaultAccountCreationMessage();
	        }
		
		return msg;
	}

	
	public void setAccountCreationMessage(String value) {
		takeStoredValueForKey(value,"accountCreationMessage");
	}
	

	public String defaultPasswordResetMessage() {
		String msg = "Hello <first_name>,\n\n";
		msg += "Here is your help desk login information.  You may log in at\n\n";
		msg += "\t<login_url>\n\n";
		msg += "You may log in with the following:\n\n";
		msg += "\tLogin ID:  <login_id>\n";
		msg += "\tPassword:  <password>\n";
		return msg;		
	}	

	public String passwordResetByClientMessageForUser(HelpdeskUser aUser, boolean formatForHtml, NSDictionary translationDict) {
		// Unlike the other message builders this has no fallback: the translation entry goes
		// straight to tag replacement, so the dictionary needs the
		// "email.msg.passwordResetByClientMessage" key.
		String preTagReplacementMsg = (String)translationDict.objectForKey("email.msg.passwordResetByClientMessage");
	    String msg = TagReplacementUtils.replaceTagsForUser(preTagReplacementMsg, aUser, formatForHtml, this);
        
        // Replace the page title variable
        msg = LocalizationUtils.replaceVar(msg, 1, defaultPageTitle());

        // Format bbcode (bold, italic) for the message
        Format bbCodeFormatter = (Format)WOApplication.application().valueForKey("bbCodeTextFormatter");
        // Same application formatter lookup as accountCreationMessageForClient; it must exist for
        // this call to succeed.
        msg = bbCodeFormatter.format(msg);
        
		return msg;
	}
	
	public String passwordResetMessageForUser(HelpdeskUser aUser, NSDictionary translationDict) {
		String preTagReplacementMsg = (String)translationDict.objectForKey("email.msg.passwordResetMessage");
        // A missing or empty translation falls back to passwordResetMessage(), which itself falls
        // back to the built-in default.
        if(MDSUtils.isEmptyOrNullString(preTagReplacementMsg)) {
            preTagReplacementMsg = passwordResetMessage();
        }
        // Always plain text: formatForHtml is false and, unlike the client-initiated variant, no
        // bbcode formatting follows.
        String msg = TagReplacementUtils.replaceTagsForUser(preTagReplacementMsg, aUser, false, this);
        
        // Replace the page title variable
        msg = LocalizationUtils.replaceVar(msg, 1, defaultPageTitle());
        
        return msg;
	}
	
	
	public String passwordResetMessage() {
	    String msg = null; 
	    
        msg = (String)storedValueForKey("passwordResetMessage");
        
        // Empty and null both give the default template.
        if(MDSUtils.isEmptyOrNullString(msg)){
            msg = defaultPasswordResetMessage();
        }
		
		return msg;
	}

	
	public void setPasswordResetMessage(String value) {
		takeStoredValueForKey(value,"passwordResetMessage");
	}
	
    public String defaultSmsMessageTemplate() {
        // Built-in SMS layout; its tags are handed to TagReplacementUtils.replaceSmsTagsForTicket
        // in smsMessageForTicket.
        String msg = "<request_type> (<priority_type>) <client> <client_phone> Rm <room>-<location>\n";
        msg += "[Model] <model>\n";
        msg += "[Subj] <subject>\n";
        msg += "[Report] <report>";
        
        return msg;
    }
    
    public String smsMessageForTicket(JobTicket aJobTicket) {
    	String temlpate = smsMessageTemplate();
    	// The stored or default template goes to tag replacement with the ticket; no bbcode or
    	// page-title step follows.
    	return TagReplacementUtils.replaceSmsTagsForTicket(temlpate, aJobTicket);
    }
    
    public String smsMessageTemplate() {
        String template = (String)storedValueForKey("smsMessageTemplate");
        // Only null leads to the default here; a stored empty template is kept and passed on,
        // unlike the mail templates, which also replace empty strings.
        if(template == null) {
            template = defaultSmsMessageTemplate();
        }
        return template;
    }

    public void setSmsMessageTemplate(String value) {
        takeStoredValueForKey(value, "smsMessageTemplate");
    }
    
	public Number selfEnroll() {
		// Raw value without a default; compare it against the SELF_ENROLL constants.
		return (Number)storedValueForKey("selfEnroll");
	}
	
	
	public void setSelfEnroll(Number value) {
		takeStoredValueForKey(value,"selfEnroll");
	}
	
	/**
	 * Return the client custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the client custom field label in the helpdesk administration,
	 * or "Custom 1" if none has been specified.
	 */
	public String clientCustom1Label() {
		// Reads the stored label twice; only null falls back to the generic "Custom 1", while an
		// empty label is returned as is. Every other client, asset and ticket custom label follows
		// the same rule with its own number.
		return (String)storedValueForKey("clientCustom1Label") != null ? (String)storedValueForKey("clientCustom1Label") : new String("Custom 1");
	}
	
	public void setClientCustom1Label(String value) {
		takeStoredValueForKey(value, "clientCustom1Label");
	}


	/**
	 * Return the client custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the client custom field label in the helpdesk administration,
	 * or "Custom 2" if none has been specified.
	 */
	public String clientCustom2Label() {
		return (String)storedValueForKey("clientCustom2Label") != null ? (String)storedValueForKey("clientCustom2Label") : new String("Custom 2");
	}
	
	public void setClientCustom2Label(String value) {
		takeStoredValueForKey(value, "clientCustom2Label");
	}

	/**
	 * Return the asset custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the asset custom field label in the helpdesk administration,
	 * or "Custom 1" if none has been specified.
	 */
	public String assetCustom1Label() {
		return (String)storedValueForKey("assetCustom1Label") != null ? (String)storedValueForKey("assetCustom1Label") : new String("Custom 1");
	}
	
	public void setAssetCustom1Label(String value) {
		takeStoredValueForKey(value, "assetCustom1Label");
	}

	/**
	 * Return the asset custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the asset custom field label in the helpdesk administration,
	 * or "Custom 2" if none has been specified.
	 */
	public String assetCustom2Label() {
		return (String)storedValueForKey("assetCustom2Label") != null ? (String)storedValueForKey("assetCustom2Label") : new String("Custom 2");
	}
	
	public void setAssetCustom2Label(String value) {
		takeStoredValueForKey(value, "assetCustom2Label");
	}
	
	public Number clientCustom1Enabled() {
		// No default: an unset enabled flag is null, and clientCustom1EnabledBoolean() reads that
		// as false; the other custom enabled flags behave the same way.
		return (Number)storedValueForKey("clientCustom1Enabled");
	}
	
    public boolean clientCustom1EnabledBoolean() {
        return (new Integer(1)).equals(clientCustom1Enabled());
    }
 
	public void setClientCustom1Enabled(Number value) {
		takeStoredValueForKey(value, "clientCustom1Enabled");
	}
	
	public Number clientCustom2Enabled() {
		return (Number)storedValueForKey("clientCustom2Enabled");
	}
	
    public boolean clientCustom2EnabledBoolean() {
        return (new Integer(1)).equals(clientCustom2Enabled());
    }

	public void setClientCustom2Enabled(Number value) {
		takeStoredValueForKey(value, "clientCustom2Enabled");
	}
	
	public Number assetCustom1Enabled() {
		return (Number)storedValueForKey("assetCustom1Enabled");
	}
	
    public boolean assetCustom1EnabledBoolean() {
        return (new Integer(1)).equals(assetCustom1Enabled());
    }

	public void setAssetCustom1Enabled(Number value) {
		takeStoredValueForKey(value, "assetCustom1Enabled");
	}
	
	public Number assetCustom2Enabled() {
		return (Number)storedValueForKey("assetCustom2Enabled");
	}
	
    public boolean assetCustom2EnabledBoolean() {
        return (new Integer(1)).equals(assetCustom2Enabled());
    }

	public void setAssetCustom2Enabled(Number value) {
		takeStoredValueForKey(value, "assetCustom2Enabled");
	}
	
	/**
	 * Return the client custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the client custom field label in the helpdesk administration,
	 * or "Custom 3" if none has been specified.
	 */
	public String clientCustom3Label() {
		return (String)storedValueForKey("clientCustom3Label") != null ? (String)storedValueForKey("clientCustom3Label") : new String("Custom 3");
	}
	
	public void setClientCustom3Label(String value) {
		takeStoredValueForKey(value, "clientCustom3Label");
	}

	/**
	 * Return the client custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the client custom field label in the helpdesk administration,
	 * or "Custom 4" if none has been specified.
	 */
	public String clientCustom4Label() {
		return (String)storedValueForKey("clientCustom4Label") != null ? (String)storedValueForKey("clientCustom4Label") : new String("Custom 4");
	}
	
	public void setClientCustom4Label(String value) {
		takeStoredValueForKey(value, "clientCustom4Label");
	}
   
	
	
	
	public Number clientCustom3Enabled() {
		return (Number)storedValueForKey("clientCustom3Enabled");
	}
	
	public boolean clientCustom3EnabledBoolean() {
		return (new Integer(1)).equals(clientCustom3Enabled());
	}
	
	public void setClientCustom3Enabled(Number value) {
		takeStoredValueForKey(value, "clientCustom3Enabled");
	}

	
    
	public Number clientCustom4Enabled() {
	    return (Number)storedValueForKey("clientCustom4Enabled");
	}
    
	public void setClientCustom4Enabled(Number value) {
		takeStoredValueForKey(value, "clientCustom4Enabled");
	}
	
	public boolean clientCustom4EnabledBoolean() {
		return (new Integer(1)).equals(clientCustom4Enabled());
	}
	
	public NSMutableArray clientCustom1SelectionsArray() {
		String selectionsString = clientCustom1Selections();
		// A null selection string gives a null array rather than an empty one, so callers must
		// check before iterating; every other custom selections array below follows the same rule.
		if(selectionsString == null) {
			return null;
		}
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String clientCustom1Selections() {
		return (String)storedValueForKey("clientCustom1Selections");	
	}
	
	public void setClientCustom1Selections(String value) {
		takeStoredValueForKey(value, "clientCustom1Selections");
	}
	
	
	public NSMutableArray clientCustom2SelectionsArray() {
		String selectionsString = clientCustom2Selections();
		if(selectionsString == null) {
			return null;
		}
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String clientCustom2Selections() {
		return (String)storedValueForKey("clientCustom2Selections");	
	}
	
	public void setClientCustom2Selections(String value) {
		takeStoredValueForKey(value, "clientCustom2Selections");
	}

	
	
    public NSMutableArray clientCustom3SelectionsArray() {
        String selectionsString = clientCustom3Selections();
        if(selectionsString == null) {
        	return null;
        }
        return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
    }
    
    public String clientCustom3Selections() {
        return (String)storedValueForKey("clientCustom3Selections");    
    }
    
    public void setClientCustom3Selections(String value) {
        takeStoredValueForKey(value, "clientCustom3Selections");
    }

    public NSMutableArray clientCustom4SelectionsArray() {
        String selectionsString = clientCustom4Selections();
        if(selectionsString == null) {
        	return null;
        }
        return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
    }
    
    public String clientCustom4Selections() {
        return (String)storedValueForKey("clientCustom4Selections");    
    }
    
    public void setClientCustom4Selections(String value) {
        takeStoredValueForKey(value, "clientCustom4Selections");
    }
    
	public Number editAsset()
	{
		// Asset editing is gated by asset viewing: when allowTechViewAssets() is anything but
		// Integer 1 the result is 0 whatever is stored; allowTechViewAssets() itself defaults to
		// 1.
		if(!(new Integer(1)).equals(allowTechViewAssets())) {
			return new Integer(0);
		}

		// With viewing allowed, an unset editAsset means 1.
		return (Number)storedValueForKey("editAsset") == null ? new Integer(1) : (Number)storedValueForKey("editAsset");
	}


	public void setEditAsset(Number value)
	{
		takeStoredValueForKey(value,"editAsset");
	}
	
	
	public Number createAsset()
	{
		return (Number)storedValueForKey("createAsset");
	}
	
	
	public void setCreateAsset(Number value)
	{
		takeStoredValueForKey(value,"createAsset");
	}
	
	public Number useMyAssets() {
		return (Number)storedValueForKey("useMyAssets");	
	}
    
	public void setUseMyAssets(Number value) {
		takeStoredValueForKey(value, "useMyAssets");
	}
    
    public boolean useServicePointsBoolean() {
        // useServicePoints() defaults to 0, so the boolean is false until 1 is stored.
        return (new Integer(1)).equals(useServicePoints());
    }

    public void setUseServicePointsBoolean(boolean newFlag) {
        // Stores 1 or 0 so the setting round-trips through useServicePointsBoolean().
        setUseServicePoints(new Integer(newFlag ? 1 : 0));
    }

    public Number useServicePoints() {
        Number value = (Number)storedValueForKey("useServicePoints");
        if(value == null) {
            value = new Integer(0);
        }
        return value;
    }
    
    public void setUseServicePoints(Number value) {
        takeStoredValueForKey(value, "useServicePoints");
    }
    
    public Number __reminderEnabled() {
    	// Unset means 0, so reminders are off by default.
    	return (Number)storedValueForKey("reminderEnabled") == null ? new Integer(0) : (Number)storedValueForKey("reminderEnabled");
    }
    
    public void __setReminderEnabled(Number value) {
        takeStoredValueForKey(value,"reminderEnabled");
    }
    
    public Number reminderLevel1() {
    	return (Number)storedValueForKey("reminderLevel1");
    }
    
    public void setReminderLevel1(Number value) {
        takeStoredValueForKey(value,"reminderLevel1");
    }
    
    public Number reminderLevel2() {
    	return (Number)storedValueForKey("reminderLevel2");
    }
    
    public void setReminderLevel2(Number value) {
        takeStoredValueForKey(value,"reminderLevel2");
    }
    
    public Number __reminderUnit() {
        return (Number)storedValueForKey("reminderUnit");
    }
    
    public void __setReminderUnit(Number value) {
        takeStoredValueForKey(value,"reminderUnit");
    }

    public Number __reminderInterval() {
        return (Number)storedValueForKey("reminderInterval");
    }

    public void __setReminderInterval(Number value) {
        takeStoredValueForKey(value,"reminderInterval");
    }
	
    public MDSTimePeriod __clientReminderIntervalPeriod() {
        // Both values are cast to Integer, so they must be stored as Integer instances; the amount
        // comes from reminderInterval and the unit from reminderUnit, and unset values reach the
        // constructor as null.
        return new MDSTimePeriod((Integer)__reminderInterval(), (Integer)__reminderUnit());
    }
    
    public void __setClientReminderIntervalPeriod(MDSTimePeriod value) {
        // Splits the period into its amount and unit and stores them as the two separate
        // attributes that __clientReminderIntervalPeriod() reads back.
        __setReminderInterval(value.amount());
        __setReminderUnit(value.unit());
    }
    
	/**
	 * Return the ticket custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the ticket custom field label in the helpdesk administration,
	 * or "Custom 1" if none has been specified.
	 */
	public String ticketCustom1Label() {
		return (String)storedValueForKey("ticketCustom1Label") != null ? (String)storedValueForKey("ticketCustom1Label") : new String("Custom 1");
	}

	public void setTicketCustom1Label(String value) {
		takeStoredValueForKey(value, "ticketCustom1Label");
	}

	public Number ticketCustom1Enabled() {
		return (Number)storedValueForKey("ticketCustom1Enabled");
	}
	
	public void setTicketCustom1Enabled(Number value) {
		takeStoredValueForKey(value, "ticketCustom1Enabled");
	}
	
	/**
	 * Return the ticket custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the ticket custom field label in the helpdesk administration,
	 * or "Custom 2" if none has been specified.
	 */
	public String ticketCustom2Label() {
		return (String)storedValueForKey("ticketCustom2Label") != null ? (String)storedValueForKey("ticketCustom2Label") : new String("Custom 2");
	}
	
	public void setTicketCustom2Label(String value) {
		takeStoredValueForKey(value, "ticketCustom2Label");
	}
	
	public Number ticketCustom2Enabled() {
		return (Number)storedValueForKey("ticketCustom2Enabled");
	}
	
	public void setTicketCustom2Enabled(Number value) {
		takeStoredValueForKey(value, "ticketCustom2Enabled");
	}

	public Number ticketCustom3Enabled() {
		return (Number)storedValueForKey("ticketCustom3Enabled");
	}
	
	public void setTicketCustom3Enabled(Number value) {
		takeStoredValueForKey(value, "ticketCustom3Enabled");
	}

	/**
	 * Return the ticket custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the ticket custom field label in the helpdesk administration,
	 * or "Custom 3" if none has been specified.
	 */
	public String ticketCustom3Label() {
		return (String)storedValueForKey("ticketCustom3Label") != null ? (String)storedValueForKey("ticketCustom3Label") : new String("Custom 3");
	}

	public void setTicketCustom3Label(String value) {
		takeStoredValueForKey(value, "ticketCustom3Label");
	}

	/**
	 * Return the ticket custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the ticket custom field label in the helpdesk administration,
	 * or "Custom 4" if none has been specified.
	 */
	public String ticketCustom4Label() {
		return (String)storedValueForKey("ticketCustom4Label") != null ? (String)storedValueForKey("ticketCustom4Label") : new String("Custom 4");
	}

	public Number ticketCustom4Enabled() {
		return (Number)storedValueForKey("ticketCustom4Enabled");
	}
	
	public void setTicketCustom4Enabled(Number value) {
		takeStoredValueForKey(value, "ticketCustom4Enabled");
	}
	
	public void setTicketCustom4Label(String value) {
		takeStoredValueForKey(value, "ticketCustom4Label");
	}

	public NSMutableArray ticketCustom1SelectionsArray() {
		String selectionsString = ticketCustom1Selections();
		if(selectionsString == null) {
			return null;
		}
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String ticketCustom1Selections() {
		return (String)storedValueForKey("ticketCustom1Selections");	
	}
	
	public void setTicketCustom1Selections(String value) {
		takeStoredValueForKey(value, "ticketCustom1Selections");
	}
	
	public NSMutableArray ticketCustom2SelectionsArray() {
		String selectionsString = ticketCustom2Selections();
		if(selectionsString == null) {
			return null;
		}
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String ticketCustom2Selections() {
		return (String)storedValueForKey("ticketCustom2Selections");	
	}
	
	public void setTicketCustom2Selections(String value) {
		takeStoredValueForKey(value, "ticketCustom2Selections");
	}	

	public NSMutableArray ticketCustom3SelectionsArray() {
		String selectionsString = ticketCustom3Selections();
		if(selectionsString == null) {
			return null;
		}
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String ticketCustom3Selections() {
		return (String)storedValueForKey("ticketCustom3Selections");	
	}
	
	public void setTicketCustom3Selections(String value) {
		takeStoredValueForKey(value, "ticketCustom3Selections");
	}

	public NSMutableArray ticketCustom4SelectionsArray() {
		String selectionsString = ticketCustom4Selections();
		if(selectionsString == null) {
			return null;
		}
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String ticketCustom4Selections() {
		return (String)storedValueForKey("ticketCustom4Selections");	
	}
	
	public void setTicketCustom4Selections(String value) {
		takeStoredValueForKey(value, "ticketCustom4Selections");
	}
	
	public Number editOthersTickets() {
		// Stored under the "techLock" attribute rather than a key named after this method; unset
		// means 0.
		return (Number)storedValueForKey("techLock") == null ? new Integer(0) : (Number)storedValueForKey("techLock");	
	}
	
    public void setEditOthersTickets(Number value) {
        takeStoredValueForKey(value,"techLock");
    }
	
	public Number useDepartments() {
		return (Number)storedValueForKey("useDepartments");
	}
    
    public boolean useDepartmentsBoolean() {
        // useDepartments has no default, so unset reads as false.
        return (new Integer(1)).equals(useDepartments());
    }

    public boolean useRoomsBoolean() {
        // Compares intValue() rather than Integer equality, so any Number holding 1 counts; null
        // gives false.
        return ((useRooms() != null) && (useRooms().intValue() == 1));
    }
	
    public boolean allowLoginIdCookieBoolean() {
        return (new Integer(1)).equals(allowLoginIdCookie());
    }
    
    public void setAllowLoginIdCookieBoolean(boolean newFlag) {
        setAllowLoginIdCookie(new Integer(newFlag ? 1 : 0));
    }
    
    public Number allowLoginIdCookie() {
        Number value = (Number)storedValueForKey("allowLoginIdCookie");
        
        if(value == null) {
            // Unset means 1, so the login ID cookie is allowed by default.
            value = new Integer(1);
        }
        
        return value;
    }
    
    public void setAllowLoginIdCookie(Number value) {
    	takeStoredValueForKey(value,"allowLoginIdCookie");
    }

    public boolean allowAutoLoginBoolean() {
        return (new Integer(1)).equals(allowAutoLogin());
    }
    
    public void setAllowAutoLoginBoolean(boolean newFlag) {
        setAllowAutoLogin(new Integer(newFlag ? 1 : 0));
    }
    
    public Number allowAutoLogin() {
        Number value = (Number)storedValueForKey("allowAutoLogin");
        
        if(value == null) {
            // Unset means 0, so auto login is off by default.
            value = new Integer(0);
        }
        
        return value;
    }
    
    public void setAllowAutoLogin(Number value) {
    	takeStoredValueForKey(value,"allowAutoLogin");
    }
	public boolean allowBugReportsBoolean() {
		// allowBugReports has no default, so unset reads as false.
		return (new Integer(1)).equals(allowBugReports());
	}
	public void setAllowBugReportsBoolean(boolean value) {
		setAllowBugReports(new Integer(value ? 1 : 0));
	}
	public Number allowBugReports() {
		return (Number)storedValueForKey("allowBugReports");		
	}
	public void setAllowBugReports(Number value) {
		takeStoredValueForKey(value, "allowBugReports");		
	}
    
    public boolean useHTMLEmailForClientsBoolean() {
        return (new Integer(1)).equals(useHTMLEmailForClients());
    }

    public void setUseHTMLEmailForClientsBoolean(boolean newFlag) {
        setUseHTMLEmailForClients(new Integer(newFlag ? 1 : 0));
    }
    
    public Number useHTMLEmailForClients() {
        Number value = (Number)storedValueForKey("useHTMLEmailForClients");
        if(value == null)
        {
            // Unset means 1, so clients get HTML mail by default.
            value = new Integer(1);
        }
        return value;
    }

    public void setUseHTMLEmailForClients(Number value) {
    	takeStoredValueForKey(value,"useHTMLEmailForClients");
    }
	
	public Number allowProfileEdit()
	{
		return (Number)storedValueForKey("allowProfileEdit");
	}
    
	
    public void setAllowProfileEdit(Number value)
    {
        takeStoredValueForKey(value,"allowProfileEdit");
    }	
    
    
    public boolean allowProfileEditBoolean() {
        // allowProfileEdit() has no default, so an unset value reads as false; any Number
        // holding 1 counts.
        if (allowProfileEdit() != null && allowProfileEdit().intValue() == 1) {
            return true;
        } else {
            return false;
        }
    }
    
	public void setUseDepartments(Number value) {
		takeStoredValueForKey(value, "useDepartments");
	}
	
	/**
	 * Return the asset custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the asset custom field label in the helpdesk administration,
	 * or "Custom 3" if none has been specified.
	 */
	public String assetCustom3Label() {
		return (String)storedValueForKey("assetCustom3Label") != null ? (String)storedValueForKey("assetCustom3Label") : new String("Custom 3");
	}
	
	public void setAssetCustom3Label(String value) {
		takeStoredValueForKey(value, "assetCustom3Label");
	}
	
	public Number assetCustom3Enabled() {
		return (Number)storedValueForKey("assetCustom3Enabled");
	}
	
    public boolean assetCustom3EnabledBoolean() {
        return (new Integer(1)).equals(assetCustom3Enabled());
    }

	public void setAssetCustom3Enabled(Number value) {
		takeStoredValueForKey(value, "assetCustom3Enabled");
	}	

	/**
	 * Return the asset custom field label the helpdesk administration has assigned to the field.
	 * 
	 * @return the asset custom field label in the helpdesk administration,
	 * or "Custom 4" if none has been specified.
	 */
	public String assetCustom4Label() {
		return (String)storedValueForKey("assetCustom4Label") != null ? (String)storedValueForKey("assetCustom4Label") : new String("Custom 4");
	}

	public void setAssetCustom4Label(String value) {
		takeStoredValueForKey(value, "assetCustom4Label");
	}

	public Number assetCustom4Enabled() {
		return (Number)storedValueForKey("assetCustom4Enabled");
	}
	
    public boolean assetCustom4EnabledBoolean() {
        return (new Integer(1)).equals(assetCustom4Enabled());
    }

	public void setAssetCustom4Enabled(Number value) {
		takeStoredValueForKey(value, "assetCustom4Enabled");
	}
	
	public NSMutableArray assetCustom1SelectionsArray() {
		String selectionsString = assetCustom1Selections();
		if(selectionsString == null) {
			return null;
		}
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String assetCustom1Selections() {
		return (String)storedValueForKey("assetCustom1Selections");	
	}
	
	public void setAssetCustom1Selections(String value) {
		takeStoredValueForKey(value, "assetCustom1Selections");
	}
	
	public NSMutableArray assetCustom2SelectionsArray() {
		String selectionsString = assetCustom2Selections();
		if(selectionsString == null) {
			return null;
		}		
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String assetCustom2Selections() {
		return (String)storedValueForKey("assetCustom2Selections");	
	}
	
	public void setAssetCustom2Selections(String value) {
		takeStoredValueForKey(value, "assetCustom2Selections");
	}

	public NSMutableArray assetCustom3SelectionsArray() {
		String selectionsString = assetCustom3Selections();
		if(selectionsString == null) {
			return null;
		}		
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String assetCustom3Selections() {
		return (String)storedValueForKey("assetCustom3Selections");	
	}
	
	public void setAssetCustom3Selections(String value) {
		takeStoredValueForKey(value, "assetCustom3Selections");
	}

	public NSMutableArray assetCustom4SelectionsArray() {
		String selectionsString = assetCustom4Selections();
		if(selectionsString == null) {
			return null;
		}		
		return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
	}
	
	public String assetCustom4Selections() {
		return (String)storedValueForKey("assetCustom4Selections");	
	}
	
	public void setAssetCustom4Selections(String value) {
		takeStoredValueForKey(value, "assetCustom4Selections");
	}
	
	public Number editAssetNumber() {
		return (Number)storedValueForKey("editAssetNumber");	
	}
	
    public void setEditAssetNumber(Number value) {
        takeStoredValueForKey(value,"editAssetNumber");
    }
    
	public Number useDepartmentTechs() {
		return (Number)storedValueForKey("useDepartmentTechs");
	}     
    
    public void setUseDepartmentTechs(Number value) {
        takeStoredValueForKey(value,"useDepartmentTechs");
    }
    
    /**
     * @return the name for the entity licensed to use the system, or "" if none is stored
     */
    public String licenseName() {
        String name = (String)storedValueForKey("licenseName");
        // Null becomes "" so callers can concatenate or compare without a null check.
        if (name == null)
            name = "";
        
        return name;
    }
    
    public void setLicenseName(String value) {
        takeStoredValueForKey(value, "licenseName");
    }    
	
    /**
     * @return the license key, or "" if none is stored
     */
    public String licenseKey() {
        String key = (String)storedValueForKey("licenseKey");
        // Same null-to-empty rule as licenseName().
        if (key == null)
            key = "";
        
        return key;
    }
    
    public void setLicenseKey(String value) {
        takeStoredValueForKey(value, "licenseKey");
    }    

    /**
     * @return the subscriber identifier associated with this instance of the helpdesk
     */
    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }
	
	public boolean useDepartmentTechsBoolean() {
		// Department techs only count when departments are in use as well; either flag unset gives
		// false.
		return useDepartmentsBoolean() && ((new Integer(1)).equals(useDepartmentTechs()));
	}

	/**
	 * Sets the subscriber id for this helpdesk instance.
	 * @param value the subscriber id to set for this instance
	 */
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value,"subscriberId");
    }

    /**
     * @return the subscriber object associated with this instance
     */
    public Subscriber subscriber() {
        // loginUrl() reads the id from this relationship, while the other URL builders use the
        // subscriberId attribute.
        return (Subscriber)storedValueForKey("subscriber");
    }
    
    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value,"subscriber");
    }
    
    public String calDueDateTitle() {
    	String value = (String)storedValueForKey("calDueDateTitle");
    	// Empty and null fall back to a tag template showing the assignee; the Tech variants below
    	// fall back to templates showing the client instead.
    	if(MDSUtils.isEmptyOrNullString(value)) {
    		value = "<ticket_id> due (<assigned_to_short>)";
    	}
    	return value;
    }
    
    public void setCalDueDateTitle(String value) {
    	takeStoredValueForKey(value, "calDueDateTitle");
    }
    
    public String calDueDateTitleTech() {
    	String value = (String)storedValueForKey("calDueDateTitleTech");
    	if(MDSUtils.isEmptyOrNullString(value)) {
    		value = "<ticket_id> due (<client_short>)";
    	}
    	return value;
    }
    
    public void setCalDueDateTitleTech(String value) {
    	takeStoredValueForKey(value, "calDueDateTitleTech");
    }
    
    public String calWorkTimeTitle() {
    	String value = (String)storedValueForKey("calWorkTimeTitle");
    	if(MDSUtils.isEmptyOrNullString(value)) {
    		value = "<ticket_id> (<assigned_to_short>) <work_time>";
    	}
    	return value;
    }
    
    public void setCalWorkTimeTitle(String value) {
    	takeStoredValueForKey(value, "calWorkTimeTitle");
    }
    
    public String calWorkTimeTitleTech() {
    	String value = (String)storedValueForKey("calWorkTimeTitleTech");
    	if(MDSUtils.isEmptyOrNullString(value)) {
    		value = "<ticket_id> (<client_short>) <work_time>";
    	}
    	return value;
    }

    public void setCalWorkTimeTitleTech(String value) {
    	takeStoredValueForKey(value, "calWorkTimeTitleTech");
    }
    
    public Number __bizStartTime() {
        Number startTime = (Number)storedValueForKey("bizStartTime");
        if(startTime == null) {
        	// Minutes after midnight, as __newWorkCalendar() hands it to setWorkTimeStartMinute:
        	// 540 / 60 = 9, a 9:00 start.
        	startTime = new Integer(540);
        }
        return startTime;
    }
    
    public void __setBizStartTime(Number value) {
    	takeStoredValueForKey(value, "bizStartTime");
    }
    
    public Number __bizEndTime() {
        Number endTime = (Number)storedValueForKey("bizEndTime");
        if(endTime == null) {
        	// The matching end minute: 1020 / 60 = 17, a 17:00 end, so the default work day is
        	// eight hours long.
        	endTime = new Integer(1020);
        }
        return endTime;
    }
    
    public void __setBizEndTime(Number value) {
    	takeStoredValueForKey(value, "bizEndTime");
    }
    
    public Number __bizWeekendsIncluded() {
        Number weekendsIncluded = (Number)storedValueForKey("bizWeekendsIncluded");
        if(weekendsIncluded == null) {
        	// Unset means 0; __newWorkCalendar() includes weekends only when the value is exactly
        	// 1.
        	weekendsIncluded = new Integer(0);
        }
        return weekendsIncluded;
    }
    
    public void __setBizWeekendsIncluded(Number value) {
    	takeStoredValueForKey(value, "bizWeekendsIncluded");
    }

    public DateFormat __dateformat()
    {
        return (DateFormat)storedValueForKey("dateformat");
    }

    public void __setDateformat(DateFormat value)
    {
        takeStoredValueForKey(value,"dateformat");
    }

    public boolean __use24HourTimeBoolean() {
        return (new Integer(1)).equals(__use24HourTime());
    }
    
    public Number __use24HourTime() {
        Number value = (Number)storedValueForKey("use24HourTime");
        // Unset means 0, so __use24HourTimeBoolean() is false until 1 is stored.
        return (value != null)?value:new Integer(0);
    }
    
    public void __setUse24HourTime(Number value) {
    	takeStoredValueForKey(value, "use24HourTime");
    }

    /**
     * timeZone attribute getter.
     *
     * @return the time zone NSTimeZone.
     */
    public NSTimeZone __timeZoneObject() {
        if (__timeZone() != null) {
            // __timeZone() is read twice; a stored name is resolved through
            // NSTimeZone.timeZoneWithName, and only a null name falls back to the server default
            // zone.
            return NSTimeZone.timeZoneWithName(__timeZone(), true);
            // default to default time zone of server when none has been specified
        } else {
            return NSTimeZone.defaultTimeZone();
        }
    }
    
    /**
     * timeZone attribute getter.
     *
     * @return the time zone name
     */
    public String __timeZone() {
        return (String)storedValueForKey("timeZone");
    }

    public void __setTimeZone(String value)
    {
        takeStoredValueForKey(value,"timeZone");
    }
    
    public WorkCalendar __newWorkCalendarForTime(NSTimestamp time) {
    	WorkCalendar cal = __newWorkCalendar();
    	// Builds a fresh calendar with the work-time settings first, then positions it at the
    	// given time.
    	cal.setTime(time);
    	return cal;
    }
    
    public WorkCalendar __newWorkCalendar() {
		// Every call creates a new WorkCalendar owned by the caller; later changes to the stored
		// settings do not reach calendars already built.
		WorkCalendar cal = new WorkCalendar();
		// The record's zone goes through MDSCalendarUtils.calendarSafeTimeZone before it is set on
		// the calendar.
		cal.setTimeZone(MDSCalendarUtils.calendarSafeTimeZone(__timeZoneObject()));
		// Weekends are included only for an exact 1; 0, 2 and any other value exclude them.
		cal.setIncludeWeekends(__bizWeekendsIncluded().intValue() == 1);
		cal.setWorkTimeStartMinute(__bizStartTime().intValue());
		cal.setWorkTimeEndMinute(__bizEndTime().intValue());
		return cal;
    }
    
    public void setDefaultPriority(PriorityType value) {
        takeStoredValueForKey(value,"defaultPriority");
    }

    public PriorityType defaultPriority()
    {
     return (PriorityType)storedValueForKey("defaultPriority");
    }

    public Number clientPrioritySelect()
    {
     // Reads the stored value twice; unset means 0.
     return (Number)storedValueForKey("clientPrioritySelect") != null ? (Number)storedValueForKey("clientPrioritySelect") : new Integer(0);
    }

    public void setClientPrioritySelect(Number value)
    {
     takeStoredValueForKey(value,"clientPrioritySelect");
    }
    
    public Number mailTicketsProtocol() {
    	Number value = (Number)storedValueForKey("mailTicketsProtocol");
    	if(value == null) {
    		// Unset means 1, the IMAP code.
    		value = new Integer(1);
    	}
    	return value;
    }
    
    public void setMailTicketsProtocol(Number value) {
        takeStoredValueForKey(value,"mailTicketsProtocol");
    }
    
    public String mailTicketsHost() {
        return (String)storedValueForKey("mailTicketsHost");
    }
    
    public void setMailTicketsHost(String value) {
        takeStoredValueForKey(value,"mailTicketsHost");
    }
    
    public String mailTicketsEmail() {
        String mailTicketsEmail = null;
        if (emailAccount() != null) {
            // Comes from the linked EmailAccount, not from this record's own mailTicketsEmail
            // attribute; with no account linked the result is null. setMailTicketsEmail writes the
            // stored attribute, which only oldMailTicketsEmail() reads back.
            mailTicketsEmail = emailAccount().mailTicketsEmail();
        }
        return mailTicketsEmail;
    }
    
    public String oldMailTicketsEmail() {
        return (String)storedValueForKey("mailTicketsEmail");
    }
    
    public void setMailTicketsEmail(String value) {
        takeStoredValueForKey(value,"mailTicketsEmail");
    }
    
    public String mailTicketsAccount() {
        return (String)storedValueForKey("mailTicketsAccount");
    }
    
    public void setMailTicketsAccount(String value) {
        takeStoredValueForKey(value,"mailTicketsAccount");
    }
    
    public String mailTicketsPassword() {
        return (String)storedValueForKey("mailTicketsPassword");
    }
    
    public void setMailTicketsPassword(String value) {
        takeStoredValueForKey(value,"mailTicketsPassword");
    }

	public Number techPriorityEdit()
	{
		return (Number)storedValueForKey("techPriorityEdit") != null ? (Number)storedValueForKey("techPriorityEdit") : new Integer(0);
	}				

	

	public void setTechPriorityEdit(Number value)
	{
		takeStoredValueForKey(value,"techPriorityEdit");
	}

	public Number emailActionLinks()
	{
		return (Number)storedValueForKey("emailActionLinks") != null ? (Number)storedValueForKey("emailActionLinks") : new Integer(1);
	}				

	public void setEmailActionLinks(Number value)
	{
		takeStoredValueForKey(value,"emailActionLinks");
	}
	
    public String smtpPassword() {
        return (String)storedValueForKey("smtpPassword");
    }
    
    public void setSmtpPassword(String value) {
        takeStoredValueForKey(value,"smtpPassword");
    }
	
    public String smtpUsername() {
        return (String)storedValueForKey("smtpUsername");
    }
    
    public void setSmtpUsername(String value) {
        takeStoredValueForKey(value,"smtpUsername");
    }
	
	public Number smtpPort() {
		Number value = (Number)storedValueForKey("smtpPort");
		// if on hosted deployment always make sure to always use
		// the stored application level property for the smtp port
        if(value == null || AppProperties.isHosted()) {
        	// The port comes from the application property "whd.smtp.port", or 25 when that
        	// property is missing.
        	String portStr = AppProperties.getProperty("whd.smtp.port");
        	if(portStr == null) {
        		portStr = "25";
        	}
            // Integer.parseInt throws NumberFormatException when the property is not a plain
            // integer; outside hosted deployments a stored non-null port skips this whole branch.
            value = new Integer(Integer.parseInt(portStr));
        }
		return value;
	}
	
	public String smtpStatusIcon() {
		// The disabled icon is the fallback for a null or unrecognised status.
		String icon = "/helpdesk/status_disabled.gif";
		if(SMTP_FAILURE.equals(smtpStatus())) {
			icon = "/helpdesk/status_red.gif";
		} else if (SMTP_SUCCESS.equals(smtpStatus())) {
			icon = "/helpdesk/status_green.gif";
		}
		return icon;
	}
	
	public Number smtpStatus() {
		return (Number)storedValueForKey("smtpStatus");
	}	

	public void setSmtpStatus(Number value) {
		takeStoredValueForKey(value,"smtpStatus");
	}
	
	public Number smtpUseSsl() {
		return (Number)storedValueForKey("smtpUseSsl");
	}	

	public void setSmtpUseSsl(Number value) {
		takeStoredValueForKey(value,"smtpUseSsl");
	}
	
	public void setSmtpPort(Number value) {
		takeStoredValueForKey(value,"smtpPort");
	}
	
	public boolean isSmtpAnonymous() {
		return SMTP_ANONYMOUS.equals(smtpAuthTypeId());
	}	
	
	public Number smtpAuthTypeId() {
		Number value = (Number)storedValueForKey("smtpAuthTypeId");
		if(value == null) {
			value = SMTP_ANONYMOUS;
		}
		return value;
	}
	
	public void setSmtpAuthTypeId(Number value) {
		takeStoredValueForKey(value, "smtpAuthTypeId");
	}
	
	public String smtpHostAddress() {
		String address =  (String)storedValueForKey("smtpHostAddress");
        // hosted deployments always use the application level SMTP host
        if(address == null || AppProperties.isHosted()) {
        	// The application property can itself be missing, in which case the result is still
        	// null.
        	address = AppProperties.getProperty("whd.smtp.host");
        }
		return address;
	}		
	
	public void setSmtpHostAddress(String value) {
		takeStoredValueForKey(value,"smtpHostAddress");
	}
		
    public Number statusRed() {
        // Unset means 8, and statusYellow() defaults to 16. mostUrgentTime() and
        // nextMostUrgentTime() compare the two, so their relative size, not their names, decides
        // which counts as most urgent.
        return (Number)storedValueForKey("statusRed") != null ? (Number)storedValueForKey("statusRed") : new Integer(8);
    }

    

    public void setStatusRed(Number value) {
        takeStoredValueForKey(value,"statusRed");
    }
    
    public Number statusYellow() {
        return (Number)storedValueForKey("statusYellow") != null ? (Number)storedValueForKey("statusYellow") : new Integer(16);
    }
    
    public void setStatusYellow(Number value) {
        takeStoredValueForKey(value,"statusYellow");
    }
    
    public Number mostUrgentTime(){        
        // Picks the smaller of the red and yellow thresholds and records its image as a side
        // effect. Example: red 8 and yellow 16 give 8 with the red image; red 20 and yellow 10
        // give 10 with the yellow image; equal values keep red.
        mostUrgentTime = statusRed();
        mostUrgentImage = "/helpdesk/status_red.gif";
        if(statusRed().intValue() > statusYellow().intValue()){
            mostUrgentTime = statusYellow();
            mostUrgentImage = "/helpdesk/status_yellow.gif";
        }
        return mostUrgentTime;
    }
    
    public Number nextMostUrgentTime(){        
        // Counterpart that picks the larger threshold: red 8 and yellow 16 give 16 with the yellow
        // image; red 20 and yellow 10 give 20 with the red image; equal values give yellow, so the
        // two calls never report the same image.
        nextMostUrgentTime = statusYellow();
        nextMostUrgentImage = "/helpdesk/status_yellow.gif";
        if(statusRed().intValue() > statusYellow().intValue()){
            nextMostUrgentTime = statusRed();
            nextMostUrgentImage = "/helpdesk/status_red.gif";
        }
        return nextMostUrgentTime;
    }
    
    public String mostUrgentImage(){        
        // Returns only what mostUrgentTime() last stored, so that method has to be called first on
        // this instance.
        return mostUrgentImage;
    }
    
    public String nextMostUrgentImage(){        
        return nextMostUrgentImage;
    }

	public BigDecimal __laborTaxRate() {
		// Unset rates read as a BigDecimal zero so arithmetic never meets a null; the other tax,
		// hourly and markup rates below follow the same rule.
		return (BigDecimal)storedValueForKey("laborTaxRate") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("laborTaxRate");
	}
	
	public void __setLaborTaxRate(BigDecimal value) {
		takeStoredValueForKey(value, "laborTaxRate");
	}
	
	public BigDecimal __partsTaxRate() {
		return (BigDecimal)storedValueForKey("partsTaxRate") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("partsTaxRate");
	}
	
	public void __setPartsTaxRate(BigDecimal value) {
		takeStoredValueForKey(value, "partsTaxRate");
	}
	
	public BigDecimal __hourlyRate() {
		return (BigDecimal)storedValueForKey("hourlyRate") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("hourlyRate");
	}
	
	public void __setHourlyRate(BigDecimal value) {
		takeStoredValueForKey(value, "hourlyRate");
	}

	public BigDecimal __hourlyTravelRate() {
		return (BigDecimal)storedValueForKey("hourlyTravelRate") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("hourlyTravelRate");
	}
	
	public void __setHourlyTravelRate(BigDecimal value) {
		takeStoredValueForKey(value, "hourlyTravelRate");
	}
    
	public String billingAddress1() {
		return (String)storedValueForKey("billingAddress1");
	}

	public void setBillingAddress1(String value) {
		takeStoredValueForKey(value,"billingAddress1");
	}

	public String billingAddress2() {
		return (String)storedValueForKey("billingAddress2");
	}
	
	public void setBillingAddress2(String value) {
		takeStoredValueForKey(value,"billingAddress2");
	}

	public String billingCity() {
		return (String)storedValueForKey("billingCity");
	}

	public void setBillingCity(String value) {
		takeStoredValueForKey(value,"billingCity");
	}
	
	public String billingEmail() {
		return (String)storedValueForKey("billingEmail");
	}
	
	public void setBillingEmail(String value) {
		takeStoredValueForKey(value,"billingEmail");
	}

	public String billingFax() {
		return (String)storedValueForKey("billingFax");
	}

	public void setBillingFax(String value) {
		takeStoredValueForKey(value,"billingFax");
	}

	public String billingName() {
		return (String)storedValueForKey("billingName");
	}

	public void setBillingName(String value) {
		takeStoredValueForKey(value,"billingName");
	}

	public String billingPhone() {
		return (String)storedValueForKey("billingPhone");
	}

	public void setBillingPhone(String value) {
		takeStoredValueForKey(value,"billingPhone");
	}

	public String billingState() {
		return (String)storedValueForKey("billingState");
	}

	public void setBillingState(String value) {
		takeStoredValueForKey(value,"billingState");
	}
	
	public String billingZip() {
		return (String)storedValueForKey("billingZip");
	}
	
	public void setBillingZip(String value) {
		takeStoredValueForKey(value,"billingZip");
	}
		
	public BillingLogo billingLogo() {
		return (BillingLogo)storedValueForKey("billingLogo");
	}
	
	public void setBillingLogo(BillingLogo value) {
		takeStoredValueForKey(value,"billingLogo");
	}
	
	public NSData billingLogoImage() {
		BillingLogo bl = billingLogo();
		// Null when no BillingLogo is related; otherwise the related logo's image data.
		if(bl == null) return null;
		else return bl.imageData();
	}
  
  public CustomLogo customLogo() {
    return (CustomLogo)storedValueForKey("customLogo");
  }

  public void setCustomLogo(CustomLogo value) {
    takeStoredValueForKey(value, "customLogo");
  }
  
  public NSData customLogoImage() {
      CustomLogo cl = customLogo();
      // Same null rule for the custom logo.
      if(cl == null) return null;
      else return cl.imageData();
  }
  
  public CustomLogo emailLogo() {
      return (CustomLogo)storedValueForKey("emailLogo");
  }
  
  public void setEmailLogo(EmailLogo value) {
      takeStoredValueForKey(value, "emailLogo");
  }
  
  public NSData emailLogoImage() {
      CustomLogo cl = emailLogo();
      if(cl == null) return null;
      else return cl.imageData();
  }
	
	public Number billingEntity() {
		// Unset means 1, so billByLocation() is true for a record that never saved this setting.
		return (Number)storedValueForKey("billingEntity") == null ? new Integer(1) : (Number)storedValueForKey("billingEntity");
	}
	
	public void setBillingEntity(Number value) {
		takeStoredValueForKey(value, "billingEntity");
	}
	
	public boolean billByLocation() {
		// Only an Integer 1 counts; with the default of 1 this stays true until another value is
		// stored.
		if((new Integer(1)).equals(billingEntity())) {
			return true;
		}
		return false;
	}
	
	public boolean hasBillingAddress2() {
		// A stored empty string still counts as a second address line; only null gives false.
		if(billingAddress2() != null) {
			return true;
		}
		return false;
	}
	
	public String billingTerms() {
		return (String)storedValueForKey("billingTerms");
	}
	
	public void setBillingTerms(String value) {
		takeStoredValueForKey(value,"billingTerms");
	}
	
	public Number applyTravelTax() {
		return (Number)storedValueForKey("applyTravelTax") == null ? new Integer(0) : (Number)storedValueForKey("applyTravelTax");
	}	
	
	public void setApplyTravelTax(Number value) {
		takeStoredValueForKey(value, "applyTravelTax");
	}
	
	public Number allowTechReports() {
		return (Number)storedValueForKey("allowTechReports") == null ? new Integer(0) : (Number)storedValueForKey("allowTechReports");
	}	
	
	public void setAllowTechReports(Number value) {
		takeStoredValueForKey(value, "allowTechReports");
	}
	
	public Number allowTechReportsEdit() {
		return (Number)storedValueForKey("allowTechReportsEdit") == null ? new Integer(0) : (Number)storedValueForKey("allowTechReportsEdit");
	}	
	
	public void setAllowTechReportsEdit(Number value) {
		takeStoredValueForKey(value, "allowTechReportsEdit");
	}
	
	public Number allowTechReassign() {
		// Read and written under the "allowTechSelfAssign" attribute rather than a key named after
		// this method; unset means 0.
		return (Number)storedValueForKey("allowTechSelfAssign") == null ? new Integer(0) : (Number)storedValueForKey("allowTechSelfAssign");
	}	

	public void setAllowTechReassign(Number value) {
		takeStoredValueForKey(value, "allowTechSelfAssign");
	}
	
	public BigDecimal laborMarkupRate() {
		return (BigDecimal)storedValueForKey("laborMarkupRate") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("laborMarkupRate");
	}	
	
	public void setLaborMarkupRate(BigDecimal value) {
		takeStoredValueForKey(value, "laborMarkupRate");
	}
	
	public BigDecimal partMarkupRate() {
		return (BigDecimal)storedValueForKey("partMarkupRate") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("partMarkupRate");
	}	
	
	public void setPartMarkupRate(BigDecimal value) {
		takeStoredValueForKey(value, "partMarkupRate");
	}
	
	public Number applyTravelMarkup() {
		return (Number)storedValueForKey("applyTravelMarkup") == null ? new Integer(0) : (Number)storedValueForKey("applyTravelMarkup");
	}	
	
	public void setApplyTravelMarkup(Number value) {
		takeStoredValueForKey(value, "applyTravelMarkup");
	}
	
	public Number clientLookupByEmail() {
		return (Number)storedValueForKey("clientLookupByEmail") == null ? new Integer(0) : (Number)storedValueForKey("clientLookupByEmail");
	}

	public void setClientLookupByEmail(Number value) {
		takeStoredValueForKey(value, "clientLookupByEmail");
	}

    public String clientLookupLabel() {
        // Compares intValue(), so any Number holding 1 selects the e-mail label; the default 0
        // selects the last-name label.
        return clientLookupByEmail().intValue() == 1 ? "Client E-Mail" : "Client Last Name";
    }
	
	public Number allowTechApprovedFaqEdit() {
		return (Number)storedValueForKey("allowTechApprovedFaqEdit") == null ? new Integer(0) : (Number)storedValueForKey("allowTechApprovedFaqEdit");
	}
	
	public void setAllowTechApprovedFaqEdit(Number value) {
		takeStoredValueForKey(value, "allowTechApprovedFaqEdit");
	}
	public Number allowTechProblemEdit() {
		Number value = (Number)storedValueForKey("allowTechProblemEdit");
		if(value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setAllowTechProblemEdit(Number value) {
		takeStoredValueForKey(value, "allowTechProblemEdit");
	}
	public Number allowTechFaqEdit() {
		// Unlike most tech permissions here, FAQ editing defaults to 1, which also lets
		// allowTechFaqImport() pass its stored value through.
		return (Number)storedValueForKey("allowTechFaqEdit") == null ? new Integer(1) : (Number)storedValueForKey("allowTechFaqEdit");
	}
	public void setAllowTechFaqEdit(Number value) {
		takeStoredValueForKey(value, "allowTechFaqEdit");
	}
	public Number allowTechPartEdit() {
		return (Number)storedValueForKey("allowTechPartEdit") == null ? new Integer(0) : (Number)storedValueForKey("allowTechPartEdit");
	}
	public void setAllowTechPartEdit(Number value) {
		takeStoredValueForKey(value, "allowTechPartEdit");
	}
	public Number allowTechClientEdit() {
		// Client editing defaults to 1; this is the gate allowTechClientImport() checks.
		return (Number)storedValueForKey("allowTechClientEdit") == null ? new Integer(1) : (Number)storedValueForKey("allowTechClientEdit");
	}
	public void setAllowTechClientEdit(Number value) {
		takeStoredValueForKey(value, "allowTechClientEdit");
	}
	public Number allowTechLocationEdit() {
		return (Number)storedValueForKey("allowTechLocationEdit") == null ? new Integer(0) : (Number)storedValueForKey("allowTechLocationEdit");
	}
	
	public void setAllowTechLocationEdit(Number value) {
		takeStoredValueForKey(value, "allowTechLocationEdit");
	}
	
	public Number allowTechLocationImport() {
		Number value = (Number)storedValueForKey("allowTechLocationImport");
		if(value == null) {
			value = new Integer(0);
		}
		return value;
	}
	
	public void setAllowTechLocationImport(Number value) {
		takeStoredValueForKey(value, "allowTechLocationImport");
	}
	
	public Number allowTechDeptEdit() {
		return (Number)storedValueForKey("allowTechDeptEdit") == null ? new Integer(0) : (Number)storedValueForKey("allowTechDeptEdit");
	}
	public void setAllowTechDeptEdit(Number value) {
		takeStoredValueForKey(value, "allowTechDeptEdit");
	}
	
	public Number billingEnabled() {
		// Unset means 1, so billing is on for a new record and billingDisabled() is false.
		return (Number)storedValueForKey("billingEnabled") == null ? new Integer(1) : (Number)storedValueForKey("billingEnabled");
	}
	public void setBillingEnabled(Number value) {
		takeStoredValueForKey(value, "billingEnabled");
	}
	
	public Number allowTechModelEdit() {
		return (Number)storedValueForKey("allowTechModelEdit") == null ? new Integer(0) : (Number)storedValueForKey("allowTechModelEdit");
	}	

	public void setAllowTechModelEdit(Number value) {
		takeStoredValueForKey(value, "allowTechModelEdit");
	}
	
	public Number assetNumberIncrement() {
		// Unset means 1.
		return (Number)storedValueForKey("assetNumberIncrement") == null ? new Integer(1) : (Number)storedValueForKey("assetNumberIncrement");
	}
    public boolean billingDisabled() {
        // Always the inverse of billingEnabledBoolean(), which needs an Integer 1.
        return !billingEnabledBoolean();
    }
    public boolean billingEnabledBoolean() {
        return (new Integer(1)).equals(billingEnabled());
    }
    public void setBillingEnabledBoolean(boolean newFlag) {
        setBillingEnabled(new Integer(newFlag ? 1 : 0));
    }	

	public void setAssetNumberIncrement(Number value) {
		takeStoredValueForKey(value, "assetNumberIncrement");
	}
	
	public Number invoiceContactPref() {
		// Unset means 1.
		return (Number)storedValueForKey("invoiceContactPref") == null ? new Integer(1) : (Number)storedValueForKey("invoiceContactPref");
	}
	
	public void setInvoiceContactPref(Number value) {
		takeStoredValueForKey(value, "invoiceContactPref");
	}
	
    public boolean ticketAttachmentsBoolean() {
        return (new Integer(1)).equals(ticketAttachments());
    }    
    
	public Number ticketAttachments() {
	    Number value = (Number) storedValueForKey("ticketAttachments");
	    if(value == null)
	    {
	        // Unset means 1, so ticket attachments are allowed by default.
	        value = new Integer(1);
	    }
		return value;
	}
	public void setTicketAttachments(Number value) {
		takeStoredValueForKey(value,"ticketAttachments");
	}
    
	public double techSessionTimeout() {
		// Converted to double on return; unset gives 60.0, and clientSessionTimeout() gives 15.0
		// the same way.
		return (Number)storedValueForKey("techSessionTimeout") == null ? new Integer(60).doubleValue() : ((Number)storedValueForKey("techSessionTimeout")).doubleValue();
	}

	public void setTechSessionTimeout(Number value) {
		takeStoredValueForKey(value,"techSessionTimeout");
	}

	public double clientSessionTimeout() {
		return (Number)storedValueForKey("clientSessionTimeout") == null ? new Integer(15).doubleValue() : ((Number)storedValueForKey("clientSessionTimeout")).doubleValue();
	}

	public void setClientSessionTimeout(Number value) {
		takeStoredValueForKey(value,"clientSessionTimeout");
	}

	public Number showLoginMessage() {
		return (Number)storedValueForKey("showLoginMessage") == null ? new Integer(0) : (Number)storedValueForKey("showLoginMessage");
	}

	public void setShowLoginMessage(Number value) {
		takeStoredValueForKey(value,"showLoginMessage");
	}
    
	public Number showForgotPasswordBtn() {
		// Unset means 1, so the forgot-password button shows by default.
		return storedValueForKey("showForgotPasswordBtn") == null ? new Integer(1) : (Number)storedValueForKey("showForgotPasswordBtn");
	}

	public void setShowForgotPasswordBtn(Number value) {
		takeStoredValueForKey(value,"showForgotPasswordBtn");
	}

	public Number showTechEmailInClientMessage() {
		return storedValueForKey("showTechEmailInClientMessage") == null ? new Integer(1) : (Number)storedValueForKey("showTechEmailInClientMessage");
	}
    
    public boolean showTechEmailInClientMessageBoolean() {
        // Calls equals on the returned Number against Integer 1; with the default of 1 this stays
        // true until another value is stored.
        return showTechEmailInClientMessage().equals(new Integer(1));
    }

	public void setShowTechEmailInClientMessage(Number value) {
		takeStoredValueForKey(value,"showTechEmailInClientMessage");
	}
	
	public String forgotPasswordMessage() {
		String msg = (String)storedValueForKey("forgotPasswordMessage");
        
        // Empty and null both fall back to the built-in prompt.
        if(MDSUtils.isEmptyOrNullString(msg))
        {
            msg = "Please provide your e-mail address.";
        }
		
		return msg;		
	}	

	
	public void setForgotPasswordMessage(String value) {
		takeStoredValueForKey(value,"forgotPasswordMessage");
	}
	public String loginMessage() {

		String loginMessage = (String)storedValueForKey("loginMessage");

		return loginMessage;
	}

	/**
	 * Set the login message in the Preference object.
	 * 
	 * @param value the new login message to set
	 */
	public void setLoginMessage(String value) {
		takeStoredValueForKey(value,"loginMessage");
	}

	public Number allowPOEdit() {
		Number value = (Number)storedValueForKey("allowPOEdit");
		// Unset means 0.
		if(value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setAllowPOEdit(Number value) {
		takeStoredValueForKey(value, "allowPOEdit");
	}
    
    public Number showDueDateInEmail() {
        // No default; showDueDateInEmailBoolean() reads unset as false, and the scheduled-date
        // setting below behaves the same way.
        return (Number)storedValueForKey("showDueDateInEmail");
    }
    
    public void setShowDueDateInEmail(Number value) {
        takeStoredValueForKey(value, "showDueDateInEmail");
    }
    
    public boolean showDueDateInEmailBoolean() {
        return (new Integer(1)).equals(showDueDateInEmail());
    }

    public void setShowDueDateInEmailBoolean(boolean newFlag) {
        setShowDueDateInEmail(new Integer(newFlag ? 1 : 0));
    }    
	
    public Number showScheduledDateInEmail() {
        return (Number)storedValueForKey("showScheduledDateInEmail");
    }
    
    public void setShowScheduledDateInEmail(Number value) {
        takeStoredValueForKey(value, "showScheduledDateInEmail");
    }
    
    public boolean showScheduledDateInEmailBoolean() {
        return (new Integer(1)).equals(showScheduledDateInEmail());
    }

    public void setShowScheduledDateInEmailBoolean(boolean newFlag) {
        setShowScheduledDateInEmail(new Integer(newFlag ? 1 : 0));
    }
    
    public Number __techGroupEscalation() {
      Number value = (Number)storedValueForKey("techGroupEscalation");
      if(value == null) {
        value = new Integer(1); // default to escalate
      }
      return value;
    }

    public void __setTechGroupEscalation(Number value) {
        takeStoredValueForKey(value, "techGroupEscalation");
    }
    
    /**
     * Returns the host address and port portion of URLs if a secure SSL page must be used (as denoted by <code>useHttps</code>)
     * Format is: <code>hostAddressAndPort = hostAddress ":" port</code>
     */
    private String _sslHostAddressAndPort() {
        String hostAddressAndPort = null;
        // Appends ":port" only when the SSL port is neither zero, null nor 443. Example: host h
        // with port 8443 gives "h:8443", while port 443 gives just "h". In a standard deployment
        // without a secure port hostPortSsl() returns 443, so no port is appended.
        hostAddressAndPort = hostAddressSsl()
            // no port appendage is present if port is not specified
            // or if it's equal to the protocol's default port
            + (MDSUtils.isZeroOrNull(hostPortSsl()) || new Integer(443).equals(hostPortSsl()) ? "" : ":" + hostPortSsl());
        
        return hostAddressAndPort;
    }
    
    /**
     * Returns the host address and port portion of URLs if a non-secure non-SSL page may be used (as denoted by <code>useHttps</code>)
     * Format is: <code>hostAddressAndPort = hostAddress ":" port</code>
     */
    private String _nonSslHostAddressAndPort() {
        String hostAddressAndPort = null;
        // Same rule with 80 as the omitted port: 8080 gives "h:8080", while 80 or 0 gives "h". A
        // null hostAddress() is concatenated as the text "null".
        hostAddressAndPort = hostAddress()
            // no port appendage is present if port is not specified
            // or if it's equal to the protocol's default port
            + (MDSUtils.isZeroOrNull(hostPort()) || new Integer(80).equals(hostPort()) ? "" : ":" + hostPort());
        
        return hostAddressAndPort;
    }
    
    public String hostAddressForLoginPage()
    {
        // Chooses the SSL host under the same ALWAYS or FOR_LOGIN_ONLY test that
        // httpProtocolStringForLoginPage() applies to the protocol.
        String addr = forceHttpsAlways() || forceHttpsForLoginOnly() ? hostAddressSsl() : hostAddress(); 
        
        return addr;
    }
    
    /**
     * Returns the host address and port portion of URLs for the login page (as denoted by <code>useHttps</code>)
     * Format is: <code>hostAddressAndPort = hostAddress ":" port</code>
     */
    public String hostAddressAndPortForLoginPage()
    {
        // Mirrors the login-page protocol test, so an https login link gets the SSL host and port
        // and an http one gets the plain host and port.
        String addrAndPort = forceHttpsAlways() || forceHttpsForLoginOnly() ? _sslHostAddressAndPort() : _nonSslHostAddressAndPort(); 
        
        return addrAndPort;
    }

    /**
     * Returns the host address and port portion of URLs for pages other than the login page (as denoted by <code>useHttps</code>)
     * Format is: <code>hostAddressAndPort = hostAddress ":" port</code>
     */
    public String hostAddressAndPortForNonLoginPage()
    {
        // Only ALWAYS selects the SSL host and port, matching httpProtocolStringForNonLoginPage().
        String addrAndPort = forceHttpsAlways() ? _sslHostAddressAndPort() : _nonSslHostAddressAndPort(); 
        
        return addrAndPort;
    }

    /**
     * @return the SSL host name depending on the deployment scenario.  For non-hosted deployments,
     * this is just the value of <code>hostAddress</code>.  For hosted deployments, the host address is that of the secure hosted host. 
     */
    public String hostAddressSsl()
    {
        // Hosted deployments use a dedicated secure host name from AppProperties; elsewhere the
        // SSL and plain host are the same string and only the port differs.
        return AppProperties.isHosted() ? AppProperties.secureHostedHostName() : hostAddress();
    }

    /**
     * Links use the same host address and port as pages other than the login page.
     * 
     * @return the host address and port w/ in the form <code>hostAddress ":" port</code>
     */
    public String hostAddressAndPortForLinks()
    {
        // Single delegation point, so a change in how links choose their host is made here alone.
        return hostAddressAndPortForNonLoginPage();
    }
    
	/**
	 * @return the host name of the helpdesk server OR null if it has not been specified
	 */
	public String hostAddress() 
	{
		String address = null;
        
        if(AppProperties.isHosted())
        {
            // Hosted deployments ignore the stored address entirely.
            address = AppProperties.hostedHostName();
        }
        else
        {
    		address = (String)storedValueForKey("hostAddress");        	
        }
		return address;
	}
	

	public void setHostAddress(String value) 
	{
        // if a user accidentally includes the protocol, strip it so it doesn't get into the URLs
        value = MDSUtils.hostFromUrl(value);

		// The cleaned value is stored before the login URL is rebuilt below, because loginUrl()
		// reads hostAddress() through the host-and-port helpers; the application path in the
		// rebuilt URL still comes from the previously saved URL via appUrl().
		takeStoredValueForKey(value, "hostAddress");

        // Need to refresh the saved login URL, as the host address may have changed
        setSavedLoginUrl(loginUrl());
	}
	
	/**
	 * @return the number that corresponds to the port for the helpdesk server or 80 if none is in use.
	 * 80 is always returned for hosted deployments.
	 */
	public Number hostPort()
	{
		Number number = null;
    
        // The deployment type decides the source: a standard deployment reads the configured
        // insecure port, a hosted one is fixed at 80, and only other deployments read the stored
        // hostPort, so setHostPort has no effect in the first two cases.
        if(AppProperties.isStandardDeployment()) {
            if (AppProperties.insecurePort() != -1) {
                number = new Integer(AppProperties.insecurePort());
            } else {
                // not set?  default to 80
                number = new Integer(80);
            }
        } else if(AppProperties.isHosted()) {
            number = new Integer(80);
        } else {
            number = (Number)storedValueForKey("hostPort");
            if(number == null) {
                // not set?  default to 80
                number = new Integer(80);
            }
        }
		return (number);
	}
	
	
	public void setHostPort(Number value)
	{
		takeStoredValueForKey(value, "hostPort");
	}

	/**
	 * @return the number that corresponds to the SSL port for the helpdesk server or 443 if none is in use.
	 * 443 is always returned for hosted deployments.
	 */
	public Number hostPortSsl()
	{
		Number number = null;
    
        // Same precedence for SSL: the configured secure port, else 443, in standard deployments;
        // always 443 when hosted; otherwise the stored hostPortSsl with 443 as fallback.
        if(AppProperties.isStandardDeployment()){
            if (AppProperties.securePort() != -1) {
                number = new Integer(AppProperties.securePort());
            } else {
                // not set?  default to 443
                number = new Integer(443);
            }
        } else if(AppProperties.isHosted()){
            number = new Integer(443);
        } else {
            number = (Number)storedValueForKey("hostPortSsl");
            if(number == null) {
                // not set?  default to 443
                number = new Integer(443);
            }
        }
		return (number);
	}
	


	public void setHostPortSsl(Number value)
	{
		takeStoredValueForKey(value, "hostPortSsl");
	}
	
	/**
	 * @return 1 if the email daemon should be used to retrieve messages from a POP or IMAP account
	 */
	public Number emailTicketsEnabled() 
	{
		// Unset means 0.
		return (Number)storedValueForKey("emailTicketsEnabled") == null ? new Integer(0) : (Number)storedValueForKey("emailTicketsEnabled");
	}
	
	public void setEmailTicketsEnabled(Number value) 
	{
		takeStoredValueForKey(value, "emailTicketsEnabled");
	}
    
	
	/**
	 * @return <code>allowTicketReplies</code>, or 0 if it has not been set
	 */
	public Number allowTicketReplies()
	{
		// Unset means 0, so replyToAddress() uses email() until 1 is stored.
		return (Number)storedValueForKey("allowTicketReplies") == null ? new Integer(0) : (Number)storedValueForKey("allowTicketReplies");
	}
	
	public boolean allowTicketRepliesBoolean()
	{
		return (new Integer(1)).equals(allowTicketReplies());
	}
	

	/**
	 * Assigns the value for <code>allowTicketReplies</code> to the specified argument
	 * @param value the value to assign to <code>allowTicketReplies</code>
	 */
	public void setAllowTicketReplies(Number value) 
	{
		takeStoredValueForKey(value, "allowTicketReplies");
	}
    

    /**
     * @return the e-mail address that should be used as the reply to address for
     * e-mail messages generated by the helpdesk.  This will be the address
     * constructed from a pop or imap e-mail account if responses to
     * ticket-related e-mail messages are allowed by the helpdesk.  Otherwise,
     * the reply to address will be the same as that for <code>email</code>.
     */
    public String replyToAddress()
    {
        String replyToAddress = null;
        
        // With replies allowed the reply-to address is the linked account's inbound address, which
        // is null when no EmailAccount is related; otherwise it is the sender address from
        // email().
        if (new Integer(1).equals(allowTicketReplies()))
            replyToAddress = mailTicketsEmail();
        else
            replyToAddress = email();
        
        return replyToAddress;
    }
    

    /**
     * @return the e-mail address that should be used as the reply to address for
     * e-mail messages generated by the helpdesk.  This will be the address
     * constructed from a pop or imap e-mail account if responses to
     * ticket-related e-mail messages are allowed by the helpdesk.  Otherwise,
     * the reply to address will be the same as that for <code>email</code>.
     * 
     * Will return 'null' for the reply to address override if any exceptions occur.
     */
    public InternetAddress replyToInternetAddress()
    {
        InternetAddress replyToAddress;
        String friendlyName = emailAccountName();
        
        try
        {
            // Same construction as internetAddress(), applied to the reply-to string instead of
            // the sender address.
            if (friendlyName == null)
                replyToAddress = new InternetAddress(replyToAddress());
            else
                replyToAddress = new InternetAddress(replyToAddress(), friendlyName, charset());
        }
        catch (Exception e)
        {
            // Failures are logged and null is returned, so callers must handle a missing reply-to
            // override; internetAddress() returns an empty address instead.
            _logger.error("Preference.replyToInternetAddress: Could not create replyTo InternetAddress", e);
            replyToAddress = null;
        }

        return replyToAddress;
    }
	

    /**
     * @return true if e-mail receipt confirmations should be sent out to users.
     */
    public boolean isEmailSentToClientOnClientTicketCreation() {

        boolean isClientNotifiedOnCreation = false;
        // CREATION_ONLY and ALL_CLIENT_UPDATES both notify on creation; with the default
        // ALL_CLIENT_UPDATES this is true for a record that never saved the policy.
        if(EMAIL_ON_TICKET_CREATION_ONLY.equals(sendReceiptConfirmation()) || EMAIL_ON_ALL_CLIENT_UPDATES.equals(sendReceiptConfirmation())){
            isClientNotifiedOnCreation = true;
        }

        return isClientNotifiedOnCreation;
    }

    /**
     * @return true if e-mail receipt confirmations should be sent out to users.
     */
    public boolean isEmailSentToClientOnClientTicketUpdates() {

        boolean isClientNotifiedOnUpdate = false;
        // Only ALL_CLIENT_UPDATES notifies on later updates; CREATION_ONLY gives false here.
        if(EMAIL_ON_ALL_CLIENT_UPDATES.equals(sendReceiptConfirmation())){
            isClientNotifiedOnUpdate = true;
        }

        return isClientNotifiedOnUpdate;
    }

    
    
    public Number sendReceiptConfirmation() {
        // Reads the stored value twice; unset means EMAIL_ON_ALL_CLIENT_UPDATES, the policy that
        // mails clients most often.
        return (Number)storedValueForKey("sendReceiptConfirmation") == null ? EMAIL_ON_ALL_CLIENT_UPDATES : (Number)storedValueForKey("sendReceiptConfirmation");
    }

    public void setSendReceiptConfirmation(Number val) {
        takeStoredValueForKey(val, "sendReceiptConfirmation");
    }
	
    
	/**
	 * @return 1 if notes added to a ticket by a user should be publicly
	 * available on that ticket
	 */
	public Number noteVisibleDefault()
	{
		return (Number)storedValueForKey("noteVisibleDefault") == null ? new Integer(0) : (Number)storedValueForKey("noteVisibleDefault");
	}	
	
	/**
	 * Assigns a value to <code>noteVisibleDefault</code>
	 * @param value the value to assign to <code>noteVisibleDefault</code>
	 */
	public void setNoteVisibleDefault(Number value) {takeStoredValueForKey(value, "noteVisibleDefault");}	
	
	
	/**
	 * @return 1 if users should be prevented from changing their passwords
	 */
	public Number passwordLocked() {return (Number)storedValueForKey("passwordLocked") == null ? new Integer(0) : (Number)storedValueForKey("passwordLocked");}
	
	
	/**
	 * Assigns a value to <code>passwordLocked</code>
	 * @param value the value to assign to <code>passwordLocked</code>
	 */
	public void setPasswordLocked(Number value) {takeStoredValueForKey(value, "passwordLocked");}

	
	/**
	 * @return a number - non-zero if only those tickets associated with the login of
	 * a user should be viewable
	 */
	public Number limitTicketView() {return (Number)storedValueForKey("limitTicketView") == null ? new Integer(0) : (Number)storedValueForKey("limitTicketView");}

	
	/**
	 * Assigns whether only those tickets associated with a user should be viewable
	 * @param value the value to assign for <code>limitTicketView</code>
	 */
	public void setLimitTicketView(Number value) {takeStoredValueForKey(value, "limitTicketView");}

	public Number limitTicketByTechGroup() {
		// Unset means 0.
		return (Number)storedValueForKey("limitTicketByTechGroup") == null ? new Integer(0) : (Number)storedValueForKey("limitTicketByTechGroup");
	}

	public void setLimitTicketByTechGroup(Number value) {
		takeStoredValueForKey(value, "limitTicketByTechGroup");
	}
	
	/**
	 * @return the permissions granted to client users
	 */
    public ClientPermission clientPermission() {return (ClientPermission)storedValueForKey("clientPermission");}
    
    
    /**
     * Assigns permission granted to users
     * @param clientPermission the permission granted to users
     */
    public void setClientPermission(ClientPermission clientPermission) {takeStoredValueForKey(clientPermission, "clientPermission");}
    
    
    /**
     * @return whether or not date edit will be enabled for users
     */
    public Number allowDateEdit() {return (Number)storedValueForKey("allowDateEdit") == null ? new Integer(0) : (Number)storedValueForKey("allowDateEdit");}
    
    
    /**
     * Assigns the ability of users being able to edit dates
     * @param allowDateEdit whether or not date edit will be enabled
     */
    public void setAllowDateEdit(Number allowDateEdit) {takeStoredValueForKey(allowDateEdit, "allowDateEdit");}
	
	/**
	 * @return the permissions controlling what tech users can access and edit in the tech interface
	 */
    public TicketPermission ticketPermission() {return (TicketPermission)storedValueForKey("ticketPermission");}
    
    
    /**
     * @param ticketPermission the permissions controlling what tech users can access and edit in the tech interface
     */
    public void setTicketPermission(TicketPermission ticketPermission) {takeStoredValueForKey(ticketPermission, "ticketPermission");}
    
    
    /**
     * @return whether the user can alter the task completeness value
     */
    public Number allowTechTaskEdit() {return (Number)storedValueForKey("allowTechTaskEdit") == null ? new Integer(1) : (Number)storedValueForKey("allowTechTaskEdit");}
    
    
    /**
     * @param value whether the user can alter the task completeness value
     */
    public void setAllowTechTaskEdit(Number value) {takeStoredValueForKey(value, "allowTechTaskEdit");}
    
    
    /**
     * @return whether the user can delete a ticket
     */
    public Number allowTechTicketDelete() {return (Number)storedValueForKey("allowTechTicketDelete") == null ? new Integer(0) : (Number)storedValueForKey("allowTechTicketDelete");}
    
    
    /**
     * @param value whether tech users should be allowed to delete tickets
     */
    public void setAllowTechTicketDelete(Number value) {takeStoredValueForKey(value, "allowTechTicketDelete");}
    
    
    /**
     * @return whether the user can delete an asset
     */
    public Number allowTechAssetDelete() {return (Number)storedValueForKey("allowTechAssetDelete") == null ? new Integer(0) : (Number)storedValueForKey("allowTechAssetDelete");}
    
    
    /**
     * @param value whether tech users should be allowed to delete assets
     */
    public void setAllowTechAssetDelete(Number value) {takeStoredValueForKey(value, "allowTechAssetDelete");}
    
    
    /**
     * @return whether the user can edit asset attachment
     */
    public Number allowTechEditAssetAttachment() {return (Number)storedValueForKey("allowTechEditAssetAttachment") == null ? new Integer(1) : (Number)storedValueForKey("allowTechEditAssetAttachment");}
    
    
    /**
     * @param value whether tech users should be allowed to edit asset attachment
     */
    public void setAllowTechEditAssetAttachment(Number value) {takeStoredValueForKey(value, "allowTechEditAssetAttachment");}
    
    
    /**
     * @return whether the user can delete a client
     */
    public Number allowTechClientDelete() {return (Number)storedValueForKey("allowTechClientDelete") == null ? new Integer(0) : (Number)storedValueForKey("allowTechClientDelete");}
    
    
    /**
     * @param value whether tech users should be allowed to delete clients
     */
    public void setAllowTechClientDelete(Number value) {takeStoredValueForKey(value, "allowTechClientDelete");}
    
    
    /**
     * @return whether the user can create tech messages
     */
    public Number allowTechCreateTechMessages() {return (Number)storedValueForKey("allowTechCreateTechMessages") == null ? new Integer(0) : (Number)storedValueForKey("allowTechCreateTechMessages");}
    
    
    /**
     * @param value whether tech users should be allowed to create tech messages
     */
    public void setAllowTechCreateTechMessages(Number value) {takeStoredValueForKey(value, "allowTechCreateTechMessages");}
    
    
    /**
     * @return whether the user can create public messages
     */
    public Number allowTechCreatePublicMessages() {return (Number)storedValueForKey("allowTechCreatePublicMessages") == null ? new Integer(0) : (Number)storedValueForKey("allowTechCreatePublicMessages");}
    
    
    /**
     * @param value whether tech users should be allowed to create public messages
     */
    public void setAllowTechCreatePublicMessages(Number value) {takeStoredValueForKey(value, "allowTechCreatePublicMessages");}
    
    
    /**
     * @return whether the user can toggle vacation status
     */
    public Number allowTechVacationOption() {return (Number)storedValueForKey("allowTechVacationOption") == null ? new Integer(0) : (Number)storedValueForKey("allowTechVacationOption");}
    
    
    /**
     * @param value whether tech users should be allowed to toggle their vacation status
     */
    public void setAllowTechVacationOption(Number value) {takeStoredValueForKey(value, "allowTechVacationOption");}
    

    /**
     * @return whether technicians should be allowed to view tech information
     */
    public Number allowTechViewTechs() {return (Number)storedValueForKey("allowTechViewTechs") == null ? new Integer(1) : (Number)storedValueForKey("allowTechViewTechs");}


    /**
     * @param value whether technicians should be allowed to view tech information
     */
    public void setAllowTechViewTechs(Number value) {takeStoredValueForKey(value, "allowTechViewTechs");}
    

    /**
     * @return whether technicians should be allowed to view asset information
     */
    public Number allowTechViewAssets() {return (Number)storedValueForKey("allowTechViewAssets") == null ? new Integer(1) : (Number)storedValueForKey("allowTechViewAssets");}


    /**
     * @param value whether technicians should be allowed to view asset information
     */
    public void setAllowTechViewAssets(Number value) {takeStoredValueForKey(value, "allowTechViewAssets");}
    
    
	/**
	 * @return whether the user can import client hardware information
	 */
    public Number allowTechAssetImport() {
        Number value = (Number)storedValueForKey("allowTechAssetImport");
        
        // make sure tech has permission to create an asset
        // because importing is intrinsically tied to that ability
        if(value == null || !(new Integer(1)).equals(createAsset())) {
            // Example: a stored 1 with createAsset unset gives 0, because createAsset() has no
            // default and null is not Integer 1; a stored 1 with createAsset 1 returns 1.
            value = new Integer(0);
        }
        
        return value;
    }
    
    
    /**
     * @param value whether tech users should be allowed to import client asset information
     */
    public void setAllowTechAssetImport(Number value) {takeStoredValueForKey(value, "allowTechAssetImport");}
    
    
	/**
	 * @return whether the user can import client information
	 */
    public Number allowTechClientImport() {
        Number value = (Number)storedValueForKey("allowTechClientImport");
        
        // make sure tech has permission to edit a client
        // because importing is intrinsically tied to that ability
        if(value == null || !(new Integer(1)).equals(allowTechClientEdit())) {
            // Because allowTechClientEdit() defaults to 1, a stored import flag passes through
            // unchanged on a record that never saved the edit flag; only an explicit non-1 edit
            // flag or a null import value forces 0.
            value = new Integer(0);
        }
        
        return value;
    }
    
    
    /**
     * @param value whether tech users should be allowed to import client information
     */
    public void setAllowTechClientImport(Number value) {takeStoredValueForKey(value, "allowTechClientImport");}
    
    
	/**
	 * @return whether the user can import FAQ information
	 */
    public Number allowTechFaqImport() {
        Number value = (Number)storedValueForKey("allowTechFaqImport");
        
        // make sure tech has permission to edit a FAQ
        // because importing is intrinsically tied to that ability
        if(value == null || !(new Integer(1)).equals(allowTechFaqEdit())) {
            // allowTechFaqEdit() also defaults to 1, so the same pass-through applies; a null
            // import value still becomes 0.
            value = new Integer(0);
        }
        
        return value;
    }
    
    
    /**
     * @param value whether tech users should be allowed to import FAQ information
     */
    public void setAllowTechFaqImport(Number value) {takeStoredValueForKey(value, "allowTechFaqImport");}



	/**
	 * @return whether the user can import ticket information
	 */
    public Number allowTechTicketImport() {
        Number value = (Number)storedValueForKey("allowTechTicketImport");
        
        if(value == null) {
            // Ticket import has no dependent permission; unset means 0, and purchase order import
            // below follows the same rule.
            value = new Integer(0);
        }
        
        return value;
    }
    
    
    /**
     * @param value whether tech users should be allowed to import ticket information
     */
    public void setAllowTechTicketImport(Number value) {takeStoredValueForKey(value, "allowTechTicketImport");}

	/**
	 * @return whether the user can import purchase order information
	 */
    public Number allowTechPOImport() {
        Number value = (Number)storedValueForKey("allowTechPOImport");
        
        if(value == null) {
            value = new Integer(0);
        }
        
        return value;
    }
    
    
    /**
     * @param value whether tech users should be allowed to import purchase order information
     */
    public void setAllowTechPOImport(Number value) {takeStoredValueForKey(value, "allowTechPOImport");}
    

    /**
     * @return whether the entire asset module should be enabled for display for technician users
     */
    public Number useAssets() {
        Number value = (Number)storedValueForKey("useAssets");
        if(value == null) {
            // Unset means 1, so the asset module shows by default.
            value = new Integer(1);
        }
        return value;
    }
    
    
    /**
     * @param value whether the entire asset module should be enabled for display for technician users
     */
    public void setUseAssets(Number value) {takeStoredValueForKey(value, "useAssets");}
    
    
    /**
     * @return whether the entire asset module should be enabled for display for technician users (boolean Java value)
     */
    public boolean useAssetsBoolean() {
        return (new Integer(1)).equals(useAssets());
    }

    /**
     * Tells the application whether remote loggers should be started up as part of the
     * application initialization process.
     * 
     * @return whether the application should spawn remote loggers
     */
    public Number useRemoteLoggers() {
        // No default; null means the setting was never saved.
        return (Number)storedValueForKey("useRemoteLoggers");
    }
    
    public void setUseRemoteLoggers(Number value) {
        takeStoredValueForKey(value,"useRemoteLoggers");
    }
    
    /**
     * A String containing server names where remote loggers should be started
     * 
     * @return the configured servers for starting remote loggers
     */
    public String remoteLoggerServers() {
        return (String)storedValueForKey("remoteLoggerServers");
    }
    
    public void setRemoteLoggerServers(String value) {
        takeStoredValueForKey(value,"remoteLoggerServers");
    }
	
	
     /**
     * @return the permissions controlling what tech users can access and edit for assets
     */
    public AssetPermission assetPermission() {return (AssetPermission)storedValueForKey("assetPermission");}
    
    
    /**
     * @param assetPermission the permissions controlling what tech users can access and edit for assets
     */
    public void setAssetPermission(AssetPermission assetPermission) {takeStoredValueForKey(assetPermission, "assetPermission");}


	/**
	 * @return whether a mechanism should be provided to allow technicians to reopen closed tickets
	 */
	public Number ticketReopenEnabled()
	{
		return (Number)storedValueForKey("ticketReopenEnabled") == null ? new Integer(0) : (Number)storedValueForKey("ticketReopenEnabled");
	} 
	
	
	/**
	 * @param value whether or not a mechanism should be presented to technicians
	 * to reopen closed tickets
	 */
	public void setTicketReopenEnabled(Number value)
	{
		takeStoredValueForKey(value,"ticketReopenEnabled");
	}
	
	
	/**
	 * @return the status to which to set a ticket when it is being reopened,
	 * or <code>statusTypeOpen()</code> if one has not been chosen
	 */
	public StatusType ticketReopenStatus()
	{
		StatusType reopenStatus = (StatusType)storedValueForKey("ticketReopenStatus");
		if(reopenStatus == null){
			// Falls back to the open status; the result is still null if statusTypeOpen is unset
			// too.
			reopenStatus = statusTypeOpen();
		}
		return reopenStatus;
	}

	/**
	 * Assigns the value for the status to set when a ticket is reopened
	 * @param status the status to set when a ticket is reopened
	 */
	public void setTicketReopenStatus(StatusType status)
	{
		takeStoredValueForKey(status,"ticketReopenStatus");
	}
	
	public MDSTimePeriod autoCloseIntervalPeriod()
	{
		// Both stored values are cast to Integer, so they must be Integer instances; unset values
		// reach the MDSTimePeriod constructor as null.
		return new MDSTimePeriod((Integer)autoCloseInterval(), (Integer)autoCloseIntervalUnit());
	}
	
	public void setAutoCloseIntervalPeriod(MDSTimePeriod value)
	{
	    // Writes the amount and unit as two separate attributes that autoCloseIntervalPeriod()
	    // recombines.
	    setAutoCloseInterval(value.amount());
	    setAutoCloseIntervalUnit(value.unit());
	}
	
    public Number autoCloseIntervalUnit() {
        return (Number)storedValueForKey("autoCloseIntervalUnit");
    }
    
    public void setAutoCloseIntervalUnit(Number value) {
        takeStoredValueForKey(value, "autoCloseIntervalUnit");
    }
    
	public Number autoCloseInterval()
	{
		return (Number)storedValueForKey("autoCloseInterval");
	}
	
	public void setAutoCloseInterval(Number value)
	{
		takeStoredValueForKey(value,"autoCloseInterval");
	}

    /**
     * @return the currency symbol associated with <code>currencySymbol</code> or "$"
     * if <code>currencySymbol</code> is <code>null</code>
     */
    public String __currencySymbol()
    {
        String currencySymbol = (String)storedValueForKey("currencySymbol");
        // Only null gives "$"; an empty stored symbol is used as is.
        return (currencySymbol == null)?"$":currencySymbol;
    }
    

    /**
     * Assigns the currency symbol and updates any currency formatters already created
     * @param value the value for the currency symbol to use
     */
    public void __setCurrencySymbol(String value)
    {
        // Formatters already built receive the new symbol read back through __currencySymbol(), so
        // a null value becomes "$" in them; formatters not yet built pick it up when first
        // created.
        takeStoredValueForKey(value,"currencySymbol");
        
        // The symbol will be used by each formatter when needed.  If either has been
        // instantiated at this point, they should be set with the correct currency symbol.
        if (_simpleCurrencyFormatter != null)
            _simpleCurrencyFormatter.setCurrencySymbol(__currencySymbol());
        if (_presentationCurrencyFormatter != null)
            _presentationCurrencyFormatter.setCurrencySymbol(__currencySymbol());
    }

    /**
     * Built lazily and cached per instance; every caller shares the same formatter object, so a
     * change one caller makes to it is seen by all.
     */
    private NSNumberFormatter _simpleCurrencyFormatter = null;

    public NSNumberFormatter __simpleCurrencyFormatter()
    {
        if (_simpleCurrencyFormatter == null)
        {
            // Two fixed decimals with no thousands separator; the symbol is then set from the
            // record's currency symbol.
            _simpleCurrencyFormatter = new NSNumberFormatter("$0.00");
            _simpleCurrencyFormatter.setCurrencySymbol(__currencySymbol());
        }
        return _simpleCurrencyFormatter;
    }

    /**
     * Second cached formatter with the same lifetime and sharing as _simpleCurrencyFormatter.
     */
    private NSNumberFormatter _presentationCurrencyFormatter = null;

    public NSNumberFormatter __presentationCurrencyFormatter()
    {
        if (_presentationCurrencyFormatter == null)
        {
            // Adds a thousands separator to the two fixed decimals, so 1234.5 is shown as 1,234.50
            // after the symbol.
            _presentationCurrencyFormatter = new NSNumberFormatter("$#,##0.00");
            _presentationCurrencyFormatter.setCurrencySymbol(__currencySymbol());
        }
        return _presentationCurrencyFormatter;
    }
    
    /**
     * @return the survey for delivery
     */
    public Survey defaultSurvey() {
        return (Survey)storedValueForKey("defaultSurvey");
    }
    
    
    /**
     * Assigns the value for the survey to deliver
     * @param value the survey to deliver
     */
    public void setDefaultSurvey(Survey value) {
        takeStoredValueForKey(value, "defaultSurvey");
    }

    
    /**
     * Returns whether or not the system should use the precedence header "bulk" when emailing using SMTP.
     * @return 1 if using the header is enabled (the default when not set)
     */
    public Number usePrecedenceBulk() {
        Number value = (Number)storedValueForKey("usePrecedenceBulk");
        if (value == null)
            value = new Integer(1);
        
        return value;
    }
    
    
    /**
     * Assigns whether or not the system should use the precedence header "bulk" when emailing using SMTP
     * @param value Number value indicating whether or not to use the "bulk" precedence header when emailing
     */
    public void setUsePrecedenceBulk(Number value) {
        takeStoredValueForKey(value, "usePrecedenceBulk");
    }
    
    
    /**
     * Convenience getter to return whether a precedence bulk header should be added to outgoing mail.
     * @see #usePrecedenceBulk()
     * @return whether a precedence bulk header should be added to outgoing mail,
     * based upon the value of <code>usePrecedenceBulk</code>
     */
    public boolean usePrecedenceBulkBoolean() {
        return (new Integer(1)).equals(usePrecedenceBulk());
    }
    
    
    /**
     * @return how the sort of notes for a ticket should be performed
     */
    public Number noteSortOrder() {
        // Unset means 1.
        return (Number)storedValueForKey("noteSortOrder") == null ? new Integer(1) : (Number)storedValueForKey("noteSortOrder");
    }
    
    
    /**
     * Assigns the criteria for the ordering of ticket notes for display
     * @param value  a number to indicate the criteria for the ordering of notes
     */
    public void setNoteSortOrder(Number value) {
        takeStoredValueForKey(value, "noteSortOrder");
    }
        

    /**
     * @return whether a ticket can be saved without a client value set
     */
    public Number ticketClientRequired() {
        // Unset means 0, so a ticket can be saved without a client by default.
        return (Number)storedValueForKey("ticketClientRequired") == null ? new Integer(0) : (Number)storedValueForKey("ticketClientRequired");
    }
    
    
    /**
     * Assigns a number that indicates whether a ticket can be saved without a client value set
     * @param value a number to assign
     */
    public void setTicketClientRequired(Number value) {
        takeStoredValueForKey(value, "ticketClientRequired");
    }
	
	
	public EmailAccount emailAccount() {return (EmailAccount)storedValueForKey("emailAccount");}
	
    
	public void setEmailAccount(EmailAccount value) {
		takeStoredValueForKey(value,"emailAccount");
	}


    /**
     * @return a collection of custom fields available to add to models
     */
	public NSArray customFieldDefs() {
		return (NSArray) storedValueForKey("customFieldDefs");
	}
	
	
	public void setCustomFieldDefs(NSArray value) {
		takeStoredValueForKey(value,"customFieldDefs");
        // Every change to the definitions clears the CustomFieldUtils cache, so the per-type lists
        // returned below are rebuilt from the new contents; the add and remove methods do the same
        // after their change.
        CustomFieldUtils.clearCustomFieldDefsCache();
	}
	
	
	public void addToCustomFieldDefs(CustomFieldDefinition object) {
		includeObjectIntoPropertyWithKey(object, "customFieldDefs");
        CustomFieldUtils.clearCustomFieldDefsCache();
	}
	
	
	public void removeFromCustomFieldDefs(CustomFieldDefinition object) {
		excludeObjectFromPropertyWithKey(object, "customFieldDefs");
        CustomFieldUtils.clearCustomFieldDefsCache();
	}
	
	public NSArray ticketCustomFieldDefs() {
	    // Passes the full definition list, a type code and this record to the cache, which returns
	    // the sorted subset for that type; the other per-type methods below differ only in the
	    // type code.
	    return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.TICKET_TYPE, this);
	}

	public NSArray clientCustomFieldDefs() {
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.CLIENT_TYPE, this);
	}

	public NSArray assetCustomFieldDefs() {
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.ASSET_TYPE, this);
	}
	
	public NSArray locationCustomFieldDefs() {
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.LOCATION_TYPE, this);
	}

	public NSArray departmentCustomFieldDefs() {
	    return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.DEPARTMENT_TYPE, this);
	}

	public NSArray poCustomFieldDefs() {
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.PO_TYPE, this);
	}

	/**
	 * @return whether email e-mail notification reflecting ticket creation and changes
	 * should be forwarded to a cc address for users who have a non-null cc e-mail address
	 */
	public Number clientCCEnabled() {
		// Unset means 0.
		return (Number)storedValueForKey("clientCCEnabled") == null ? new Integer(0) : (Number)storedValueForKey("clientCCEnabled");
	}
	
	/**
	 * Sets whether email e-mail notification reflecting ticket creation and changes
	 * should be forwarded to a cc address for users who have a non-null cc e-mail address
	 * @param value whether client cc e-mail should be enabled
	 */
	public void setClientCCEnabled(Number value) {
		takeStoredValueForKey(value, "clientCCEnabled");
	}
	
	/**
	 * Fallback for defaultPageTitle(), which the message builders substitute as variable 1.
	 */
	public static String DEFAULT_PAGE_TITLE = "Web Help Desk";
	
	public String defaultPageTitle() {
		String pageTitle = (String)storedValueForKey("defaultPageTitle");
		// Only null falls back; an empty stored title is used as is.
		return pageTitle == null ? DEFAULT_PAGE_TITLE : pageTitle;
	}
	
    public void setDefaultPageTitle(String value) {
        takeStoredValueForKey(value, "defaultPageTitle");
    }

	public Number emailNoteLimitForClients() {
		return (Number)storedValueForKey("emailNoteLimitForClients");
	}
	
    public void setEmailNoteLimitForClients(Number value) {
        takeStoredValueForKey(value, "emailNoteLimitForClients");
    }

	public Number emailNoteLimitForTechs() {
		return (Number)storedValueForKey("emailNoteLimitForTechs");
	}
	
    public void setEmailNoteLimitForTechs(Number value) {
        takeStoredValueForKey(value, "emailNoteLimitForTechs");
    }
	
	public EmailTemplatePref clientEmailTemplatePref() {
		return (EmailTemplatePref)storedValueForKey("clientEmailTemplatePref");
	}
	
	public void setClientEmailTemplatePref(EmailTemplatePref value) {
		takeStoredValueForKey(value, "clientEmailTemplatePref");
	}
	
	public EmailTemplatePref techEmailTemplatePref() {
		return (EmailTemplatePref)storedValueForKey("techEmailTemplatePref");
	}
	
	public void setTechEmailTemplatePref(EmailTemplatePref value) {
		takeStoredValueForKey(value, "techEmailTemplatePref");
	}
	
	public Number maxFetchResults() {
		return (Number)storedValueForKey("maxFetchResults");
	}
	
	public void setMaxFetchResults(Number value) {
		takeStoredValueForKey(value, "maxFetchResults");
	}

	/**
	 * Gets the batch size to use for batch fetching.  Note that this
	 * is capped by <code>AppProperties.maxAllowableBatchSize()</code>.
	 * @return the stored batch size, or the maximum allowable batch size
	 * if none is stored or the stored one is larger
	 */
	public Number maxBatchSize() {
		// Pull the max batch size stored in the preferences
		Number maxBatchSize = (Number)storedValueForKey("maxBatchSize");
		
		// Cap the current value at the setting in AppProperties
		Integer maxAllowableBatchSize = AppProperties.maxAllowableBatchSize();
		// Caps the stored size at the application maximum. Example with a maximum of 100: stored
		// 250 gives 100, stored 50 gives 50, null gives 100; a stored 0 or negative number passes
		// through unchanged.
		if (maxBatchSize == null || maxBatchSize.intValue() > maxAllowableBatchSize.intValue()) {
			maxBatchSize = maxAllowableBatchSize;
		}
		return maxBatchSize;
	}
	
	public void setMaxBatchSize(Number value) {
		takeStoredValueForKey(value, "maxBatchSize");
	}

	public Number enableTktCancellationByClient() {
		Number enableCancellation = (Number)storedValueForKey("enableTktCancellationByClient");
		// Unset means 0, so clients cannot cancel tickets by default.
		return (enableCancellation == null ? new Integer(0) : enableCancellation);
	}
	
	public void setEnableTktCancellationByClient(Number value) {
		takeStoredValueForKey(value, "enableTktCancellationByClient");
	}
	
	/**
	 * @return the number of notes after which to begin collapsing notes for client display
	 */
	public Number noteCollapsingTresholdForClients() {
		Number thresh = (Number)storedValueForKey("noteCollapsingTresholdForClients");
		// Unset means Integer.MAX_VALUE, so no count of notes reaches the threshold and collapsing
		// never starts.
		return (thresh == null ? new Integer(Integer.MAX_VALUE) : thresh);
	}
	
	public void setNoteCollapsingTresholdForClients(Number value) {
		takeStoredValueForKey(value, "noteCollapsingTresholdForClients");
	}
	
	/**
	 * @return whether a confirmation should be presented before deleting
	 * an e-mail message
	 */
	public Number emailDeleteConfirmation() {
		// Unset means 1.
		return (Number)storedValueForKey("emailDeleteConfirmation") == null ? new Integer(1) : (Number)storedValueForKey("emailDeleteConfirmation");
	}
	
	public void setEmailDeleteConfirmation(Number value) {
		takeStoredValueForKey(value, "emailDeleteConfirmation");
	}
	
	public String billingText() {
		return (String)storedValueForKey("billingText");
	}

	public void setBillingText(String value) {
		takeStoredValueForKey(value,"billingText");
	}
	
	/**
	 * @return whether a technician user can close a ticket
	 */
	public Number allowTechTicketClose() {
		// Unset means 1, so technicians can close tickets by default.
		return (Number)storedValueForKey("allowTechTicketClose") == null ? new Integer(1) : (Number)storedValueForKey("allowTechTicketClose");
	}
	
	
	/**
	 * Sets whether technician users can close tickets
	 * @param value whether technician users can close tickets
	 */
	public void setAllowTechTicketClose(Number value) {
		takeStoredValueForKey(value, "allowTechTicketClose");
	}
	
	/**
	 * @return the toggle of whether or not time spent will be collected, only allowed when billing by location
	 */
	public Number serviceTimeEnabled() {
		
		// Service time is only collected when billing by location; otherwise 0 is returned
		// whatever is stored. billingEntity() defaults to 1, so for a new record the stored value
		// decides.
		if(!this.billByLocation()){ 
			return new Integer(0);
		}
		else{
			return (Number)storedValueForKey("serviceTimeEnabled") == null ? new Integer(0) : (Number)storedValueForKey("serviceTimeEnabled");
		}
	}	
	
	/**
	 * Sets whether time spent will be collected
	 * @param value whether time spent will be collected
	 */
	public void setServiceTimeEnabled(Number value) {
		takeStoredValueForKey(value, "serviceTimeEnabled");
	}
	
	/**
	 * @return a boolean representation of the enabled status of time spent service, thus only displays if billing by location
	 */
	public boolean serviceTimeEnabledBoolean() {
		// Only an Integer 1 counts; serviceTimeDisabled() is always the inverse of this.
		return (new Integer(1)).equals(serviceTimeEnabled());
	}	
	
	/**
	 * @return the opposite of the enabled status of time spent service, this makes it so that when not enabled the correct bindings can be made
	 */
	public boolean serviceTimeDisabled() {
		return !this.serviceTimeEnabledBoolean();
	}	
	
	
	
	/**
	 * @return the maximum attachment size that a user can upload (1 if not set)
	 */
	public Number maxAttachmentSize() {
		// Unset means 1.
		return (Number)storedValueForKey("maxAttachmentSize") == null ? new Integer(1) : (Number)storedValueForKey("maxAttachmentSize");
	}
	
    /**
     * Assigns the maximum attachment size that a user can upload
     */
    public void setMaxAttachmentSize(Number value) {
        takeStoredValueForKey(value, "maxAttachmentSize");
    }

    /**
     * @return whether new tickets can be created via the helpdesk web interface
     */
    public Number createWebTickets() {
        // Unset means 1; e-mail ticket creation, the client module option and client login below
        // also default to 1.
        return (Number)storedValueForKey("createWebTickets") == null ? new Integer(1) : (Number)storedValueForKey("createWebTickets");
    }
    
    public void setCreateWebTickets(Number value) {
        takeStoredValueForKey(value, "createWebTickets");
    }
    
    /**
     * @return whether new tickets can be created via e-mails sent to an inbound account
     */
    public Number createEmailTickets() {
        return (Number)storedValueForKey("createEmailTickets") == null ? new Integer(1) : (Number)storedValueForKey("createEmailTickets");
    }
    
    public void setCreateEmailTickets(Number value) {
        takeStoredValueForKey(value, "createEmailTickets");
    }
    
    /**
     * @return the way the client module should be displayed, for all clients
     */
    public Number clientModuleOption() {
        return (Number)storedValueForKey("clientModuleOption") == null ? new Integer(1) : (Number)storedValueForKey("clientModuleOption");
    }
    
    public void setClientModuleOption(Number value) {
        takeStoredValueForKey(value, "clientModuleOption");
    }
    
    public Number clientLoginEnabled() {
        return (Number)storedValueForKey("clientLoginEnabled") == null ? new Integer(1) : (Number)storedValueForKey("clientLoginEnabled");
    }
    
    public void setClientLoginEnabled(Number value) {
        takeStoredValueForKey(value, "clientLoginEnabled");
    }
    
    /**
     * Returns <code>1</code> if technicians can view a client's address in the technician interface.
     * Defaults to <code>0</code> if not specified.
     * 
     * @return <code>1</code> if technicians should be able to view the client address in the technician interface
     */
    public Number showClientAddressToTech() {
        return (Number)storedValueForKey("showClientAddressToTech") == null ? new Integer(0) : (Number)storedValueForKey("showClientAddressToTech");
    }
    
    /**
     * Assigns the option for whether technician users can view a client's address in the technician interface
     * 
     * @param value <code>1</code> if technicians should be able to view the client address in the technician interface
     */    
    public void setShowClientAddressToTech(Number value) {
        takeStoredValueForKey(value, "showClientAddressToTech");
    }

	/**
	 * @return visibility to be used in the printed view 
	 */
	public Number printNoteVisibility() {
		// Unset means 0.
		return (Number)storedValueForKey("printNoteVisibility") == null ? new Integer(0) : (Number)storedValueForKey("printNoteVisibility");
	}

	public void setPrintNoteVisibility(Number value) {
        takeStoredValueForKey(value, "printNoteVisibility");
	}

	/**
	 * @return whether technicians will be able to edit surveys
	 */
	public Number allowSurveyEdit() {
		return (Number)storedValueForKey("allowSurveyEdit") == null ? new Integer(0) : (Number)storedValueForKey("allowSurveyEdit");
	}
    
	public void setAllowSurveyEdit(Number value) {
        takeStoredValueForKey(value, "allowSurveyEdit");
	}

	/**
	 * @return the default PDF type for exporting a ticket
	 */
	public Number defaultTicketPdfType() {
		// Unset means 1.
		return (Number)storedValueForKey("defaultTicketPdfType") == null ? new Integer(1) : (Number)storedValueForKey("defaultTicketPdfType");
	}
	
	public void setDefaultTicketPdfType(Number value) {
        takeStoredValueForKey(value, "defaultTicketPdfType");
	}

    public Number autoCloseMailOverride() {
        // Unset means 0; the client, tech and cc auto-close mail flags below default the same way.
        return (Number)storedValueForKey("autoCloseMailOverride") == null ? new Integer(0) : (Number)storedValueForKey("autoCloseMailOverride");
    }
    
    public void setAutoCloseMailOverride(Number value) {
        takeStoredValueForKey(value, "autoCloseMailOverride");
    }

    public Number autoCloseClientEmail() {
        return (Number)storedValueForKey("autoCloseClientEmail") == null ? new Integer(0) : (Number)storedValueForKey("autoCloseClientEmail");
    }
    
    public void setAutoCloseClientEmail(Number value) {
        takeStoredValueForKey(value, "autoCloseClientEmail");
    }

    public Number autoCloseTechEmail() {
        return (Number)storedValueForKey("autoCloseTechEmail") == null ? new Integer(0) : (Number)storedValueForKey("autoCloseTechEmail");
    }
    
    public void setAutoCloseTechEmail(Number value) {
        takeStoredValueForKey(value, "autoCloseTechEmail");
    }

    public Number autoCloseCcEmail() {
        return (Number)storedValueForKey("autoCloseCcEmail") == null ? new Integer(0) : (Number)storedValueForKey("autoCloseCcEmail");
    }
    
    public void setAutoCloseCcEmail(Number value) {
        takeStoredValueForKey(value, "autoCloseCcEmail");
    }
	
    
	/**
     * @return whether technicians will be able to view due tickets via the calendar.  Defaults to 1.
     */
    public Number showDueTicketsCalendar() {
        return (Number)storedValueForKey("showDueTicketsCalendar") == null ? new Integer(1) : (Number)storedValueForKey("showDueTicketsCalendar");
    }
    
    /**
     * Sets whether technicians will be able to view due tickets via the calendar
     */
	public void setShowDueTicketsCalendar(Number value) {
        takeStoredValueForKey(value, "showDueTicketsCalendar");
	}

	/**
	 * @return whether technicians will be able to view scheduled tickets via the calendar.  Defaults to 1.
	 */
    public Number showScheduledTicketsCalendar() {
        return (Number)storedValueForKey("showScheduledTicketsCalendar") == null ? new Integer(1) : (Number)storedValueForKey("showScheduledTicketsCalendar");
    }
    
    /**
     * Sets whether technicians will be able to view scheduled tickets via the calendar
     */
	public void setShowScheduledTicketsCalendar(Number value) {
        takeStoredValueForKey(value, "showScheduledTicketsCalendar");
	}

	public Number smtpTimeout() {
		Number value = (Number)storedValueForKey("smtpTimeout");
		
		// Zero as well as null falls back to 30, so a stored 0 cannot switch the timeout off.
		if(MDSUtils.isZeroOrNull(value)) {
			value = new Integer(30);
		}
		
		return value;
	}
	
	public void setSmtpTimeout(Number value) {
		takeStoredValueForKey(value, "smtpTimeout");
	}
	
	public Number mailTimeout() {
		// Mail reading shares the SMTP timeout setting, including its fallback of 30.
		return smtpTimeout();
	}
	
	public Number assetAlertEnabled() {
		return (Number)storedValueForKey("assetAlertEnabled") == null ? new Integer(0) : (Number)storedValueForKey("assetAlertEnabled");
	}
    
	public void setAssetAlertEnabled(Number value) {
        takeStoredValueForKey(value, "assetAlertEnabled");
	}

	public Tech assetAlertTech() {
		return (Tech)storedValueForKey("assetAlertTech");
	}
    
	public void setAssetAlertTech(Tech value) {
        takeStoredValueForKey(value, "assetAlertTech");
	}
	
    public MDSTimePeriod assetAlertTimePeriod() {
        // Both values are cast to Integer, so they must be Integer instances; unset values reach
        // the MDSTimePeriod constructor as null.
        return new MDSTimePeriod((Integer)assetAlertTimeNumber(), (Integer)assetAlertTimeUnit());
    }
    
    public void setAssetAlertTimePeriod(MDSTimePeriod value) {
        // Splits the period into the two attributes that assetAlertTimePeriod() reads back.
        setAssetAlertTimeNumber(value.amount());
        setAssetAlertTimeUnit(value.unit());
    }
	
    public Number assetAlertTimeNumber() {
      return (Number)storedValueForKey("assetAlertTimeNumber");
    }
          
    public void setAssetAlertTimeNumber(Number value) {
      takeStoredValueForKey(value, "assetAlertTimeNumber");
    }
	
    public Number assetAlertTimeUnit() {
      return (Number)storedValueForKey("assetAlertTimeUnit");
    }
          
    public void setAssetAlertTimeUnit(Number value) {
      takeStoredValueForKey(value, "assetAlertTimeUnit");
    }
    
    public Number limitByDeptGroup() {
        // Unset means 0, and allowTechEditTechs below defaults the same way.
        return (Number)storedValueForKey("limitByDeptGroup") == null ? new Integer(0) : (Number)storedValueForKey("limitByDeptGroup");
    }
    
    public void setLimitByDeptGroup(Number value) {
        takeStoredValueForKey(value, "limitByDeptGroup");
    }
    
    public Number allowTechEditTechs() {
        return (Number)storedValueForKey("allowTechEditTechs") == null ? new Integer(0) : (Number)storedValueForKey("allowTechEditTechs");
    }
    
    public void setAllowTechEditTechs(Number value) {
        takeStoredValueForKey(value, "allowTechEditTechs");
    }
    
    public StatusType clientUpdateStatusType(){
      return (StatusType)storedValueForKey("clientUpdateStatusType");
    }
    
    public void setClientUpdateStatusType(StatusType value){
      takeStoredValueForKey(value,"clientUpdateStatusType");
    }
    
    /**
     * @return whether technicians can create tickets for other technician groups
     */
    public Number allowTechTicketCreateForOtherGroups() {
        // Unset means 1, so technicians can create tickets for other groups by default.
        return (Number)storedValueForKey("allowTechTicketCreateForOtherGroups") == null ? new Integer(1) : (Number)storedValueForKey("allowTechTicketCreateForOtherGroups");
    }
    
    public void setAllowTechTicketCreateForOtherGroups(Number value) {
        takeStoredValueForKey(value, "allowTechTicketCreateForOtherGroups");
    }
    
	/**
	 * @return whether the subject field should be used in the user interface
	 */
	public Number useSubjectField() {
		// Unset means 1, so the subject field is shown by default.
		return (Number)storedValueForKey("useSubjectField") == null ? new Integer(1) : (Number)storedValueForKey("useSubjectField");
	}

	public void setUseSubjectField(Number value) {
        takeStoredValueForKey(value, "useSubjectField");
	}
	
	public Number allowTechAssignOverride() {
		// Unset means 0.
		return (Number)storedValueForKey("allowTechAssignOverride") == null ? new Integer(0) : (Number)storedValueForKey("allowTechAssignOverride");
    }
    
    public void setAllowTechAssignOverride(Number value) {
        takeStoredValueForKey(value, "allowTechAssignOverride");
    }
	
	static {
		// Slot 0 is null so the custom field type codes can index the array directly;
		// customFieldDefsAttributeForType relies on this layout, and each non-null entry matches
		// the name of one of the per-type definition methods declared above.
		String[] temp = {null,"assetCustomFieldDefs","clientCustomFieldDefs","locationCustomFieldDefs","ticketCustomFieldDefs","departmentCustomFieldDefs","poCustomFieldDefs"};
		_customFieldDefsAttributes = temp;
	}
}
