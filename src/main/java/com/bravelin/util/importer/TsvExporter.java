package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.TSVFormatter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;

import org.apache.log4j.Logger;

/**
 * Writes objects as a tab-separated file with the same columns (and header) as the matching
 * import, so an export can be edited and imported again. An attribute column writes the value its
 * accessor reads; a relationship column writes the target attribute of the related object
 * (related objects of a to-many relationship joined by ";"); each through the column's parser.
 */
public class TsvExporter {
	private static Logger _logger = LoggerUtils.getLogger(TsvExporter.class);

	private static final char _SEPARATOR = '\t';

	private String _entityName;
	private ImporterColumn[] _cols;
	private String _filename;

	/**
	 * @param filename the download's name without extension (".txt" is added)
	 */
	public TsvExporter(String entityName, ImporterColumn[] cols, String filename) {
		_entityName = entityName;
		_cols = cols;
		_filename = filename;
	}

	/**
	 * @return the download page holding the header line and one line per object, in charset
	 */
	public WOComponent performExport(NSArray objects, WOContext context, String charset) throws ExporterException {
		TSVFormatter tsvFormatter = new TSVFormatter();
		StringBuffer text = new StringBuffer(ImporterUtils.headerForCols(_cols, _SEPARATOR, charset)).append('\n');
		int count = objects == null ? 0 : objects.count();
		for (int i = 0; i < count; i++) {
			EOEnterpriseObject eo = (EOEnterpriseObject) objects.objectAtIndex(i);
			for (int c = 0; c < _cols.length; c++) {
				if (c > 0) {
					text.append(_SEPARATOR);
				}
				tsvFormatter.format(_cellText(eo, _cols[c]), text, null);
			}
			text.append('\n');
		}
		_logger.info("Exported " + count + " " + _entityName + " objects.");
		ImporterTemplateComponent page = new ImporterTemplateComponent(context);
		page.setFilename(_filename + ".txt");
		page.setCharset(charset);
		page.setContent(text.toString());
		return page;
	}

	private String _cellText(EOEnterpriseObject eo, ImporterColumn col) throws ExporterException {
		Object value;
		try {
			if (col instanceof ImporterAttribute) {
				value = ((ImporterAttribute) col).attributeAccessor().attributeFromBaseObject(eo);
			} else if (col instanceof ImporterRelationship) {
				ImporterRelationship rel = (ImporterRelationship) col;
				Object related = rel.relationshipName == null ? null : eo.valueForKeyPath(rel.relationshipName);
				if (related instanceof NSArray) {
					NSArray relatedObjects = (NSArray) related;
					StringBuffer joined = new StringBuffer();
					for (int i = 0; i < relatedObjects.count(); i++) {
						if (i > 0) {
							joined.append(';');
						}
						Object target = ((NSKeyValueCodingAdditions) relatedObjects.objectAtIndex(i)).valueForKeyPath(rel.targetAttributeName);
						joined.append(col.parser.format(_nonNull(target), eo));
					}
					return joined.toString();
				}
				value = related == null ? null : ((NSKeyValueCodingAdditions) related).valueForKeyPath(rel.targetAttributeName);
			} else {
				throw new ExporterException("INTERNAL ERROR: Unrecognized ImporterColumn type: " + col.getClass().getName());
			}
		} catch (RuntimeException e) {
			throw new ExporterException("Could not read " + col.name + " of " + eo + ": " + e, e);
		}
		return col.parser.format(_nonNull(value), eo);
	}

	private static Object _nonNull(Object value) {
		return value == NSKeyValueCoding.NullValue ? null : value;
	}
}
