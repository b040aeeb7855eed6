package com.bravelin.util.license;

/**
 * Thrown when a licence key text does not have the form of the key class reading it.
 */
public class InvalidKeySyntaxException extends Exception {
	public InvalidKeySyntaxException(String message) {
		super(message);
	}
}
