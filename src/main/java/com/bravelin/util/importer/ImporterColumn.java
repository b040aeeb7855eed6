package com.bravelin.util.importer;

/**
 * One column of an import or export file: its header name, whether new records need a value,
 * the parser of its cells and an optional post-processor.
 */
public abstract class ImporterColumn {
	public String name;
	public boolean requiredForNewRecords;
	public ObjectParser parser;
	public ImporterColumnPostProcessor postProcessor;

	protected ImporterColumn(String name, boolean requiredForNewRecords, ObjectParser parser,
			ImporterColumnPostProcessor postProcessor) {
		this.name = name;
		this.requiredForNewRecords = requiredForNewRecords;
		this.parser = parser;
		this.postProcessor = postProcessor;
	}

	public String toString() {
		return getClass().getName() + "[" + name + "]";
	}
}
