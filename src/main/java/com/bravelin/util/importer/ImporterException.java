package com.bravelin.util.importer;

/**
 * Thrown when a row or a whole import cannot be processed; the message is shown to the user.
 */
public class ImporterException extends Exception {
	public ImporterException(String message) {
		super(message);
	}
}
