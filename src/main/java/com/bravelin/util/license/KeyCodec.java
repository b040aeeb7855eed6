package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Shared reading of licence key texts. A key is a number of groups of four hexadecimal digits
 * separated by dashes ("0A1B-..."); its bits hold, from the most significant: the application id
 * (8 bits), the expiration as days since 1 January 1970 (16 bits, 0 for a key that never
 * expires), the key's data fields (16 bits each), and last a check value: the leading bits of the
 * SHA-256 digest of the application id, the licensee name and the fields. A key is valid only
 * when its check value equals the one computed for the name it is entered with.
 */
class KeyCodec {
	private static Logger _logger = LoggerUtils.getLogger(KeyCodec.class);

	static final int APP_ID_BITS = 8;
	static final int DAYS_BITS = 16;
	static final int DATA_BITS = 16;
	private static final long _MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	private KeyCodec() {
	}

	/**
	 * @return the key's bits as a number
	 * @throws InvalidKeySyntaxException if the text is not made of numGroups groups of four
	 *         hexadecimal digits separated by dashes
	 */
	static BigInteger bitsOfKey(String key, int numGroups) throws InvalidKeySyntaxException {
		String text = key == null ? "" : key.trim();
		Pattern form = Pattern.compile("[0-9A-Fa-f]{4}(-[0-9A-Fa-f]{4}){" + (numGroups - 1) + "}");
		if (!form.matcher(text).matches()) {
			throw new InvalidKeySyntaxException("License key must be " + numGroups + " groups of four characters (0-9, A-F) separated by dashes.");
		}
		return new BigInteger(text.replace("-", ""), 16);
	}

	/** @return the field of the given width found at the given bit offset from the least significant end */
	static int field(BigInteger bits, int offset, int width) {
		return bits.shiftRight(offset).and(BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE)).intValue();
	}

	/**
	 * @return the check value of checkBits bits for the given application, licensee name and
	 *         fields (expiration days first, then the data fields)
	 */
	static BigInteger checkValue(int appId, String name, int[] fields, int checkBits) {
		StringBuilder text = new StringBuilder();
		text.append(appId).append('|').append(normalizedName(name));
		for (int i = 0; i < fields.length; i++) {
			text.append('|').append(fields[i]);
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes("UTF-8"));
			return new BigInteger(1, digest).shiftRight(digest.length * 8 - checkBits);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("INTERNAL ERROR: SHA-256 unavailable: " + e, e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("INTERNAL ERROR: UTF-8 unavailable: " + e, e);
		}
	}

	/** Surrounding blanks and runs of blanks do not change the name a key is made for. */
	static String normalizedName(String name) {
		return name == null ? "" : name.trim().replaceAll("\\s+", " ");
	}

	/** @return the date for a number of days since the epoch; 0 gives the epoch itself */
	static Date dateForDays(int days) {
		return new Date(days * _MILLIS_PER_DAY);
	}

	static void checkAppId(int expected, int found) throws InvalidKeyException {
		if (expected != found) {
			_logger.info("License key is for application " + found + ", not " + expected + ".");
			throw new InvalidKeyException("This license key is not for this product.");
		}
	}
}
