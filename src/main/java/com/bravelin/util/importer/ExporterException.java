package com.bravelin.util.importer;

/**
 * Thrown when objects cannot be written out as an export file.
 */
public class ExporterException extends Exception {
	public ExporterException(String message) {
		super(message);
	}

	public ExporterException(String message, Throwable cause) {
		super(message, cause);
	}
}
