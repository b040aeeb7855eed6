package com.bravelin.util.license;

/**
 * Thrown when a licence key is well formed but is not valid for the product and name given
 * (failed check, other product, refused name).
 */
public class InvalidKeyException extends Exception {
	public InvalidKeyException(String message) {
		super(message);
	}
}
