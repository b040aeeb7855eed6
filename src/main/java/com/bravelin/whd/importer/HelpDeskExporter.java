package com.bravelin.whd.importer;

import com.bravelin.util.importer.TsvExporter;

/**
 * A help desk export: the TsvExporter writing one kind of record with the columns of its import.
 */
public interface HelpDeskExporter
{
	public TsvExporter exporter();
}
