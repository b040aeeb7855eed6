package com.bravelin.util.importer;

/**
 * What an import tells its caller about rows that failed: whether any did, and the accumulated
 * error text (HTML) of the failed lines.
 */
public class ImporterFeedback {
	public volatile boolean foundErrors = false;
	public volatile String errorMessages = "";
}
