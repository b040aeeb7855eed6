package com.bravelin.util.license;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A token naming an object id for a direct action link, bound to the licence name of the
 * installation: its text is the id, a dash, and a check value computed from the id and the name
 * ("42-1f0c9a3b"), so a link made for one id and installation does not name another.
 */
public class ActionKey {
	private int _id;
	private String _licenseName;

	public void setAction(int id, String licenseName) {
		_id = id;
		_licenseName = licenseName == null ? "" : licenseName;
	}

	public String toString() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((_id + "|" + KeyCodec.normalizedName(_licenseName)).getBytes("UTF-8"));
			String check = new BigInteger(1, digest).shiftRight(digest.length * 8 - 32).toString(16);
			return _id + "-" + check;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("INTERNAL ERROR: SHA-256 unavailable: " + e, e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("INTERNAL ERROR: UTF-8 unavailable: " + e, e);
		}
	}
}
