package com.bravelin.whd.importer;

import com.bravelin.util.importer.Importer;

/**
 * A help desk import: the Importer with the columns of one kind of record, and the name of its
 * template file.
 */
public interface HelpDeskImporter
{
	public Importer importer();

	/** The template's file name without extension. */
	public String templateFilename();
}
