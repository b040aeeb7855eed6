package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Work done after a column of a row has been applied to the row's object (also when the column
 * was ignored; see ImporterContext.colWasIgnored()).
 */
public interface ImporterColumnPostProcessor {
	public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col)
			throws ImporterException;
}
