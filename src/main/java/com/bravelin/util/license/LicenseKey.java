package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;

import java.math.BigInteger;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The plain licence key: four groups of four hexadecimal digits holding the application id, the
 * expiration (days since the epoch, 0 for none), one 16-bit field of miscellaneous data and a
 * 24-bit check value (see KeyCodec). A key whose check value does not match the name it is
 * entered with is refused.
 */
public class LicenseKey {
	private static Logger _logger = LoggerUtils.getLogger(LicenseKey.class);

	private static final int _NUM_GROUPS = 4;
	private static final int _CHECK_BITS = 24;

	private Date _expDate;
	private int _miscData;

	/**
	 * Reads and checks a key.
	 *
	 * @throws InvalidKeySyntaxException if the key is not in the plain key form
	 * @throws InvalidKeyException if the key is for another application or fails its check for
	 *         this name
	 */
	public LicenseKey(int appId, String name, String key) throws InvalidKeySyntaxException, InvalidKeyException {
		BigInteger bits = KeyCodec.bitsOfKey(key, _NUM_GROUPS);
		BigInteger check = bits.and(BigInteger.ONE.shiftLeft(_CHECK_BITS).subtract(BigInteger.ONE));
		_miscData = KeyCodec.field(bits, _CHECK_BITS, KeyCodec.DATA_BITS);
		int days = KeyCodec.field(bits, _CHECK_BITS + KeyCodec.DATA_BITS, KeyCodec.DAYS_BITS);
		int keyAppId = KeyCodec.field(bits, _CHECK_BITS + KeyCodec.DATA_BITS + KeyCodec.DAYS_BITS, KeyCodec.APP_ID_BITS);

		KeyCodec.checkAppId(appId, keyAppId);
		if (!check.equals(KeyCodec.checkValue(keyAppId, name, new int[] { days, _miscData }, _CHECK_BITS))) {
			_logger.info("License key failed its check for name '" + name + "'.");
			throw new InvalidKeyException("The license key is not valid for this license name.");
		}
		_expDate = KeyCodec.dateForDays(days);
	}

	/** @return the expiration date; the epoch for a key that does not expire */
	public Date getExpDate() {
		return _expDate;
	}

	/** @return the key's 16-bit data field */
	public int getMiscData() {
		return _miscData;
	}
}
