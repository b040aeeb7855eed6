package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;

import java.math.BigInteger;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The extended licence key: seven groups of four hexadecimal digits holding the application id,
 * the expiration (days since the epoch, 0 for none), three 16-bit data fields and a 40-bit check
 * value (see KeyCodec).
 */
public class ExtendedLicenseKey {
	private static Logger _logger = LoggerUtils.getLogger(ExtendedLicenseKey.class);

	private static final int _NUM_GROUPS = 7;
	private static final int _CHECK_BITS = 40;
	private static final int _NUM_DATA = 3;

	private Date _expDate;
	private int[] _data = new int[_NUM_DATA];
	private boolean _isValid;

	/**
	 * Reads a key and checks it against the name.
	 *
	 * @param ignoreValidityCheck when true, a key failing its check is still read and
	 *        {@link #isValid()} answers false; when false, such a key is refused
	 * @throws InvalidKeySyntaxException if the key is not in the extended key form
	 * @throws InvalidKeyException if the key is for another application, or fails its check and
	 *         the check is not ignored
	 */
	public ExtendedLicenseKey(int appId, String name, String key, boolean ignoreValidityCheck)
			throws InvalidKeyException, InvalidKeySyntaxException {
		BigInteger bits = KeyCodec.bitsOfKey(key, _NUM_GROUPS);
		BigInteger check = bits.and(BigInteger.ONE.shiftLeft(_CHECK_BITS).subtract(BigInteger.ONE));
		int offset = _CHECK_BITS;
		// data fields are stored last-first from the least significant end
		for (int i = _NUM_DATA - 1; i >= 0; i--) {
			_data[i] = KeyCodec.field(bits, offset, KeyCodec.DATA_BITS);
			offset += KeyCodec.DATA_BITS;
		}
		int days = KeyCodec.field(bits, offset, KeyCodec.DAYS_BITS);
		int keyAppId = KeyCodec.field(bits, offset + KeyCodec.DAYS_BITS, KeyCodec.APP_ID_BITS);

		KeyCodec.checkAppId(appId, keyAppId);
		_isValid = check.equals(KeyCodec.checkValue(keyAppId, name, new int[] { days, _data[0], _data[1], _data[2] }, _CHECK_BITS));
		if (!_isValid) {
			_logger.info("Extended license key failed its check for name '" + name + "'.");
			if (!ignoreValidityCheck) {
				throw new InvalidKeyException("The license key is not valid for this license name.");
			}
		}
		_expDate = KeyCodec.dateForDays(days);
	}

	/** @return the expiration date; the epoch for a key that does not expire */
	public Date getExpDate() {
		return _expDate;
	}

	public int getData0() {
		return _data[0];
	}

	public int getData1() {
		return _data[1];
	}

	public int getData2() {
		return _data[2];
	}

	/** @return whether the key passed its check for the name it was read with */
	public boolean isValid() {
		return _isValid;
	}
}
