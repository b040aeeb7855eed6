package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.ExtendedLicenseKey;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.util.license.InvalidKeySyntaxException;
import com.bravelin.util.license.LicenseKey;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/* <p>
 * Helpdesk license encoder and decoder. 
 * </p><p>
 * Encodes and decodes license keys for WebHelpDesk.
 * To use, create an instance of this class with .licenseForNameAndKey (or .demoLicense)
 * then {@link #key() } gets the license key, and the other {@link #name() }, 
 * {@link #expDate() }, etc... methods give the validated fields from the
 * license parameters.
 * </p>
 */
public class HelpDeskLicense {

    protected static Logger _logger = LoggerUtils.getLogger(HelpDeskLicense.class);

    private static String DEMO_KEY_NAME = ""; // use this name if none is supplied.

    private int _numTechs;

    private Date	_expDate;
    private Date	_supportExpDate;

    private String	_licenseName;
    private String	_licenseKey;

    private boolean _isLite;

    private boolean _isValid = true;

    private static final int HELPDESK_APP_ID = 51; // for keys

    private static int TECH_BITS = 6; // allow up to 63 techs per license

	/**
	 * internal constructor used by static license generation methods.
	 * @param name		assigned name of licensee
	 * @param key		actual key from which parameters are validated and parsed.
	 * @param expDate	expiration date
	 * @param supportExpDate	support contract expiration date
	 * @param numTechs	number of technicians
	 * @param isLite	participates in "ECO" lite license model
     * @param isValid	whether the license key passed validation.
	 */
	private HelpDeskLicense(String name,  String key, Date expDate, Date supportExpDate, int numTechs, boolean isLite, boolean isValid)
	{
		_licenseName = name;
		_licenseKey = key;
		_expDate = expDate;
		_supportExpDate = supportExpDate;
		_numTechs = numTechs;
        _isLite = isLite;
        _isValid = isValid;
	}

	/**
	 * Decode a license key, validating it.
	 * @param name Name of company/entity requesting licensed software
	 * @param key the string to parse and decode.
	 * @return decoded license
	 */
	public static HelpDeskLicense licenseForNameAndKey(String name, String key) throws InvalidKeyException, InvalidKeySyntaxException
	{
            return licenseForNameAndKey(name, key, false);
	}

	/**
	 * Decode a license key and return the license information (or in the case of an empty or null name, the demo license).
	 * @param name Name of company/entity requesting licensed software
	 * @param key the string to parse and decode.
	 * @param ignoreValidityCheck if we do not want to validate the key here, then pass this in as true.
	 * @return decoded license
	 */
	public static HelpDeskLicense licenseForNameAndKey(String name, String key, boolean ignoreValidityCheck) 
		throws InvalidKeyException, InvalidKeySyntaxException
	{
		// Nulls are replaced first so the checks and decoders below always receive strings.
		name = name == null ? "" : name;
		key = key == null ? "" : key;

		if (MDSUtils.isEmptyOrNullString(name)) {
			// When the name is judged empty, the key is never examined.
			return demoLicense();
		}

		if ("Develop".equalsIgnoreCase(name)) {
			throw new InvalidKeyException("This is a stolen license!");
		}

        Date expDate;
        Date supportExpDate;
        int numTechs;
        boolean isLite = false;
        boolean isValid = true;

		try {
			LicenseKey lk = new LicenseKey(HELPDESK_APP_ID, name, key);
        	expDate = lk.getExpDate();
        	// The plain key packs two values into getMiscData(): the low TECH_BITS bits hold the
        	// tech count and the bits above them hold months since the epoch. For example, 600
        	// months and 10 techs is (600 << 6) | 10 = 38410. Shifting right by 6 gives 600, and
        	// masking with 63 gives 10.
        	supportExpDate = dateForMonthsSinceEpoch( (lk.getMiscData() >>> TECH_BITS) );
        	numTechs = lk.getMiscData() & ((1 << TECH_BITS) - 1);
        } catch (InvalidKeySyntaxException e) { // try to decode ExtendedLicenseKey form
        	ExtendedLicenseKey lk = new ExtendedLicenseKey(HELPDESK_APP_ID, name, key, ignoreValidityCheck);
            expDate = lk.getExpDate();
            // convert data0 (number of months since epoch) to a date
            supportExpDate = HelpDeskLicense.dateForMonthsSinceEpoch( lk.getData0() );
            numTechs = lk.getData1();
            // Only the lowest bit of data2 carries the lite flag.
            isLite = ((lk.getData2() & 0x0001) == 1) ? true : false;
            isValid = lk.isValid();
        }

		// enforce that the support contract expiration date
		// cannot be before the ship date for this version.
        // this check is skipped for hosted installations.
		if ( ! AppProperties.isHosted() && AppProperties.isDateBeforeShipDate( supportExpDate )) {
			throw new InvalidKeyException("Your support contract expired before this version was released. You must renew your support agreement and obtain a new license, or else roll back to an earlier version.");
		}

		HelpDeskLicense license = new HelpDeskLicense(name, key, expDate, supportExpDate, numTechs, isLite, isValid);

		return license;
	}

	/**
	 * Generate an unexpiring demo license, with support running 100 years from the epoch.
	 * @return the demo license
	 */
	public static HelpDeskLicense demoLicense() 
	{
		// The demo license carries no key: licenseForNameAndKey() never examines the key of the
		// empty demo name. Support is rounded to whole months since the epoch, as keys encode it.
		Date supportExpDate = new NSTimestamp(0).timestampByAddingGregorianUnits(100, 0, 0, 0, 0, 0);
		supportExpDate = HelpDeskLicense.dateForMonthsSinceEpoch( HelpDeskLicense.monthsSinceEpochUntilDate( supportExpDate ) );
		return new HelpDeskLicense(DEMO_KEY_NAME, "", HelpDeskLicense.unlimitedDate(), supportExpDate, 0, false, true);
	}

	private static int monthsSinceEpochUntilDate(Date date)
	{
		int numMonths = 0;	
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// Steps back one month at a time until it reaches or passes the epoch. Any partial month
		// therefore counts as a full one, and a date at or before the epoch gives 0.
		while (cal.getTime().getTime() > 0) {
			numMonths++;
			cal.add(Calendar.MONTH, -1);
		}

		return numMonths;
	}
	
	private static Date dateForMonthsSinceEpoch(int months) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date(0));
		cal.add(Calendar.MONTH, months);
		return cal.getTime();
		
	}

	/**
	 * is this in the demo license format?
	 */
	public boolean isDemo()
	{
		return DEMO_KEY_NAME.equals(_licenseName);
	}

	/**
	 * Assigned name of licensee (company, department, etc)
	 */
	public String name()
	{
		return _licenseName;
	}

	/**
	 * Validated WebHelpDesk License Key.
	 */
	public String key()
	{
		return _licenseKey;
	}

	/**
	 * A date encoded to represent "unlimited" expiration.
	 */
	public static Date unlimitedDate()
	{
		return new Date(0);
	}

	/**
	 * Does this version of the license expire?
	 */
	public boolean isUnexpiring()
	{
		return unlimitedDate().equals(_expDate);
	}

	/**
	 * Is this license key valid?
	 */
	public boolean isValid() {
		return _isValid;
	}

	/**
	 * Has this license curently expired?
	 */
	public boolean isExpired()
			throws InvalidKeyException
	{
		boolean expired = false;
		// The unexpiring marker is the epoch, which would otherwise always compare as already
		// past.
		if (!isUnexpiring() && _expDate.compareTo(new java.util.Date()) < 0) {
			// expired
			expired = true;
		}
		return expired;
	}

	/**
	 * Has this license's tech support period expired?
	 */
	public boolean isSupportExpired()
			throws InvalidKeyException
	{
		boolean expired = false;
		if (supportExpDate().compareTo(new NSTimestamp()) < 0) {
			expired = true;
		}
		
		return expired;
	}

	/**
	 * The number of technicians allowed by this license.
	 */
	public int numTechs()
	{
		return _numTechs;
	}

	/**
	 * The expiration date of this license (even unexpiring licenses have an expiration).
	 */
	public NSTimestamp expDate()
	{
		return new NSTimestamp(_expDate);
	}

	/**
	 * The date at which the license-issued tech support concludes.
	 */
	public NSTimestamp supportExpDate()
	{
		return new NSTimestamp(_supportExpDate);
	}

	/**
	 * Is this license allowed to be active in "Eco" mode
	 */
	public boolean isLite()
	{
		return _isLite;
	}

	/**
	 * @return the license key.
	 */
	@Override
	public String toString()
	{
		return _licenseKey;
	}

}
