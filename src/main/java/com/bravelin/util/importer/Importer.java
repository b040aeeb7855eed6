/*
 * Imports delimited text rows into enterprise objects of a single entity, where each column is
 * described by an ImporterColumn that is either an attribute or a relationship. performImport
 * first checks the first row against the generated header. For each later row it finds or creates
 * a base object, parses each field, then either sets it as an attribute or locates a related
 * object, and finally runs the column's post processor. Reads of existing data go through a cache
 * editing context, while edits pile up in a scratch changes editing context that is saved and
 * replaced every 500 rows. Both contexts stay locked for the whole import and are disposed in
 * cleanup. The same column list also produces the header template and the lists of sync candidate
 * and required columns.
 */
package com.bravelin.util.importer;

import com.bravelin.util.CSVReader;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimer;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TSVFormatter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNumberFormatter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class Importer {
	public abstract class Delegate {
		public abstract void didDropDatabaseSnapshots();
	}

	protected static Logger _logger = LoggerUtils.getLogger(Importer.class);

	/**
	 * Shared by every instance; used only to parse each generated header value before it is
	 * compared with the file's first row.
	 */
	private static TSVFormatter _tsvFormatter = new TSVFormatter();

	/**
	 * Column i describes field i of every row, column i of the header and entry i of the computed
	 * width array, so the order matters everywhere.
	 */
	private ImporterColumn[] _cols;

	private String _entityName;

	/**
	 * Header verification always compares using this separator; the longer performImport overload
	 * reads rows with the separator it is given.
	 */
	private char _separatorChar;

	/**
	 * Only passed to the primary key pass that runs before any row is read.
	 */
	private NSDictionary _dummyValuesForNonNullAttributes = null;

	/**
	 * Recreated at the start of each import and used for any relationship column that has no
	 * locator of its own.
	 */
	private EOLocator _defaultLocator;

	private String _charset;

	public static final String STOP_FLAG_KEY = "stop";
	/**
	 * Rows between incremental saves; saves happen after rows 500, 1000, 1500 and so on, and the
	 * final save covers the remainder.
	 */
	private static final int _BATCH_SIZE = 500;

	/**
	 * Builds a one-line summary for debug logs, e.g. "ec: 12 objects (3 inserted, 1 updated, 0
	 * deleted)".
	 */
	public static String ecStats(EOEditingContext ec) {
		NSArray objects = ec.registeredObjects();
		String msg = ec + ": " + objects.count() + " objects ("
				+ ec.insertedObjects().count() + " inserted, "
				+ ec.updatedObjects().count() + " updated, "
				+ ec.deletedObjects().count() + " deleted)";
		return msg;
	}

	/**
	 * Raised only by header verification; performImport rewraps its message as an
	 * ImporterException.
	 */
	public class InvalidHeadersException extends Exception {
		public InvalidHeadersException(String msg) {
			super(msg);
		}
	}

	/**
	 * Returns null when syncColumn is -1, meaning no sync. A relationship column can't serve as a
	 * sync key, so that case throws instead.
	 */
	private ImporterAttribute _syncAttribute(int syncColumn) {
		ImporterAttribute syncAttribute = null;

		if (syncColumn != -1) {
			if (_cols[syncColumn] instanceof ImporterAttribute) {
				syncAttribute = (ImporterAttribute) _cols[syncColumn];
			} else {
				throw new IllegalStateException(
						"INTERNAL ERROR: Sync key must be an attribute of "
								+ _entityName + ", not a relationship.");
			}
		}

		return syncAttribute;
	}

	public void setDummyValuesForNonNullAttributes(NSDictionary values) {
		_dummyValuesForNonNullAttributes = values;
	}

	public NSDictionary dummyValuesForNonNullAttributes() {
		return _dummyValuesForNonNullAttributes;
	}

	public Importer(String entityName, ImporterColumn[] cols) {
		this(entityName, cols, '\t');
	}

	/**
	 * The two-argument constructor delegates here with a tab separator, which in turn supplies
	 * UTF-8.
	 */
	public Importer(String entityName, ImporterColumn[] cols, char separatorChar) {
		// Use UTF-8 by default.
		this(entityName, cols, separatorChar, "UTF-8");
	}

	public Importer(String entityName, ImporterColumn[] cols,
			char separatorChar, String charset) {
		_entityName = entityName;
		_cols = cols;
		_separatorChar = separatorChar;
		_charset = charset;
	}

	public void setCharset(String charset) {
		_logger
				.debug("Setting importer charset to '" + charset
						+ "'");
		_charset = charset;
	}

	/**
	 * Reports 1 only for a comma separator; a tab or any other character reads as 0.
	 */
	public Integer useCommaSeparator() {
		Integer value = (_separatorChar == ',') ? new Integer(1)
				: new Integer(0);

		return value;
	}

	public void setUseCommaSeparator(Integer value) {
		// Only an Integer equal to 1 selects a comma; 0, null or any other value selects tab.
		_separatorChar = (new Integer(1).equals(value)) ? ',' : '\t';
	}

	/**
	 * Only attribute columns flagged isSyncCandidate qualify, never relationships; e.g. columns
	 * [syncable attribute, relationship, syncable attribute] yield [0, 2].
	 */
	public NSArray syncCandidateColumnIndexes() {
		NSMutableArray indexes = new NSMutableArray();

		for (int i = 0; i < _cols.length; i++) {
			if ((_cols[i] instanceof ImporterAttribute)
					&& ((ImporterAttribute) _cols[i]).isSyncCandidate) {
				indexes.addObject(new Integer(i));
			}
		}

		return indexes;
	}

	public boolean hasSyncCandidates() {
		if (syncCandidateColumnIndexes().count() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Uses the same test as syncCandidateColumnIndexes, so names come out in the same order as
	 * those indexes.
	 */
	public NSArray syncCandidateColumnNames() {
		NSMutableArray names = new NSMutableArray();

		for (int i = 0; i < _cols.length; i++) {
			if ((_cols[i] instanceof ImporterAttribute)
					&& ((ImporterAttribute) _cols[i]).isSyncCandidate) {
				names.addObject(_cols[i].name);
			}
		}

		return names;
	}

	/**
	 * Unlike the sync candidate lists, this includes relationship columns as well as attributes.
	 */
	public NSArray requiredColumnNames() {
		NSMutableArray names = new NSMutableArray();

		for (int i = 0; i < _cols.length; i++) {
			if (_cols[i].requiredForNewRecords) {
				names.addObject(_cols[i].name);
			}
		}

		return names;
	}

	/**
	 * Same as the full overload, using this importer's separator for reading rows.
	 */
	public void performImport(EOEditingContext ec, NSData data, int syncColumn,
			boolean ignoreBlankFields, boolean checkForDupsInUnfilteredObjects,
			NSDictionary entityFilter, MDSProgressStatus status,
			boolean abortOnFirstError, boolean errIfRelationshipNotFound,
			ImporterFeedback importerFeedback, NSMutableDictionary flags)
			throws ImporterException {
		performImport(ec, data, syncColumn, ignoreBlankFields,
				checkForDupsInUnfilteredObjects, entityFilter, status,
				abortOnFirstError, errIfRelationshipNotFound, importerFeedback,
				_separatorChar, flags);
	}

	/**
	 * flags must not be null, because it is read for the stop key on every row. importerFeedback
	 * must not be null once a row fails. Any failure, including a header mismatch, reaches the
	 * caller as an ImporterException.
	 */
	public void performImport(EOEditingContext sessionEc, NSData data,
			int syncColumn, boolean ignoreBlankFields,
			boolean checkForDupsInUnfilteredObjects, NSDictionary entityFilter,
			MDSProgressStatus status, boolean abortOnFirstError,
			boolean errIfRelationshipNotFound,
			ImporterFeedback importerFeedback, char separatorChar,
			NSDictionary flags) throws ImporterException {

		// Each row is synced to a new or existing base object, and each
		// column is parsed and applied as an attribute or as a located
		// related object.

		if (status == null) {
			status = new MDSProgressStatus();
		}
		// Grows by one HTML-formatted entry per failed row; if it is non-empty when cleanup
		// finishes, the import throws.
		String cumulativeErrorMessage = "";
		int rowCount = 0;
		String[] row = (String[]) null;
		CSVReader reader = null;
		MDSTimer importTimer = null;
		NSNumberFormatter numFormatter = new NSNumberFormatter();

		// 0.) Create ECs:
		// a scratch ec in which to accumulate changes over the course of
		// the import.
		EOEditingContext changesEc;
		EOEditingContext cacheEc;

		ImporterContext context;

		try {

			// The lock is held for the whole import. It is released either at a batch boundary,
			// when this context is replaced, or in cleanup.
			changesEc = MDSEditingContext.newEditingContext("changesEc");
			if (_logger.isDebugEnabled()) {
				_logger
						.debug("changesEc: " + Importer.ecStats(changesEc));
			}
			changesEc.setUndoManager(null);
			changesEc.lock();

			// create the cache ec.
			cacheEc = MDSEditingContext.newEditingContext("cacheEc");
			context = new ImporterContext();
			try {
				if (_logger.isDebugEnabled()) {
					_logger.debug("cacheEc: " + Importer.ecStats(cacheEc));
				}
				cacheEc.setUndoManager(null);
				cacheEc.lock();

				// context holds all of our complex state
				context.setCacheEc(cacheEc);
				context.setChangesEc(changesEc);
				context.setEntityFilter(entityFilter);
				context.setIgnoreBlanks(ignoreBlankFields);
				context.setErrIfRelationshipNotFound(errIfRelationshipNotFound);
				context.setBaseObjectEntityName(_entityName);
				// This is null when there is no sync column; _syncWithRow then creates a new
				// object for every row.
				context.setSyncAttribute(_syncAttribute(syncColumn));

				// Don't include "deleted" in the entity filter if sync is by
                // primary key.
                NSMutableDictionary bindings = context.entityFilter().mutableClone();
                // Only the copy used to fetch the cache drops "deleted". Primary-key sync
                // therefore sees records whatever their deleted value, while new objects are still
                // initialised from the unchanged entity filter.
                if (syncColumn!=-1 && (_cols[syncColumn] instanceof
                        ImporterAttribute) &&
                        ((ImporterAttribute)_cols[syncColumn]).isPrimaryKey &&
                        bindings.objectForKey("deleted")!=null)
                    bindings.removeObjectForKey("deleted");

				_logger.debug(
						"Getting base object cache of type "
						+ _entityName + " with bindings " + bindings);

				NSMutableDictionary cache;
				// The cache maps each existing object's sync attribute value to the object.
				// Without a sync column there is nothing to look up, so an empty dictionary is
				// enough.
				if (syncColumn != -1) {
					// Get the cache with the altered bindings.
					cache = new EOCache(cacheEc)
							.objectCacheForEntityNameIndexedByAttributeAccessor(
									context, _entityName,
									(_syncAttribute(syncColumn)).attributeAccessor(),
									bindings);
				} else {
					cache = new NSMutableDictionary();
				}
				context.setBaseObjectCache(cache);
				// Starts empty each import; _syncWithRow records objects created from
				// not-yet-found sync keys here and in the base cache.
				context.setNewUnsavedBaseObjectsCache(new NSMutableDictionary());

				// Create the default locator.
				_defaultLocator = new EOLocator.OptionalExistenceLocator();
				_logger
						.debug("_defaultLocator = "
								+ Integer.valueOf(_defaultLocator.hashCode()));

				// 1.) Determine the max width so we can validate the input
				// data
				int[] columnWidths = _calculateColumnWidths(_entityName,
						_cols);

				int numRows = 0;
				status.setStatus("Reading import file...");
				// A separate full pass over the data, used only to show "n of numRows" progress.
				numRows = ImporterUtils.rowCount(data, separatorChar,
						_charset);

				// When a primary key column is present, this pass runs through the session context
				// over the whole file before any row is imported.
				if (ImporterUtils.primaryKeyColumnIndex(_cols) != -1) {
					ImporterUtils.updatePrimaryKeyToMaxOfSpecifiedKeys(
							sessionEc, data, _entityName, _cols, separatorChar,
							_dummyValuesForNonNullAttributes, _charset);
				}

				_logger.info("Reading data file using "
						+ _charset + " character set.");
				InputStreamReader inStream = new InputStreamReader(data
						.stream(), _charset);
				reader = new CSVReader(inStream, separatorChar, _cols.length);
				importTimer = new MDSTimer();

				// The first line must be the template header. A mismatch aborts the import before
				// any row is processed.
				String[] firstRow = reader.getLine();
				try {
					_verifyFirstRowMatchesHeader(firstRow);
				} catch (InvalidHeadersException e) {
					throw new ImporterException(e.getMessage());
				}

				if (data != null) {
					while ((row = reader.getLine()) != null) {
						rowCount++;

						// allow an outside agent to stop processing
						status.currentCount = rowCount;

						// Polled once per row, so setting STOP_FLAG_KEY to TRUE in flags from
						// elsewhere halts at the next row. Rows already processed in the current
						// batch are saved before the exception is thrown.
						Boolean stopFlag = (Boolean) flags
								.objectForKey(STOP_FLAG_KEY);

						if (Boolean.TRUE.equals(stopFlag)) {
							String msg = "Import stopped at line " + rowCount
									+ ".";
							_logger.info(msg);

							// cleanup after ourselves before throwing the
                            // exception
							try {
								changesEc.saveChanges();
							} catch (Exception e) {
								_logger.error(
										"Error while saving changes: " + e,
										e);
							}
							throw new ImporterException(msg);
						}
						// The first data row triggers the locators' initial caching, so it gets
						// its own message. Later rows show e.g. "Importing 37 of 1,000 (A17)...",
						// with the sync value when present.
						if (rowCount == 1) {
							status.setStatus("Caching existing data...");
						} else {
							status.currentCount = rowCount;
							status.stopCount = numRows;
							status.statusStr = "Importing "
									+ numFormatter.format(new Integer(
											status.currentCount)) + " of "
									+ numFormatter.format(new Integer(
											status.stopCount));
							if (syncColumn != -1
									&& (!MDSUtils.isEmptyOrNullString(row[syncColumn])))
								status.statusStr += (" (" + row[syncColumn] + ")");
							status.statusStr += "...";
						}

						// 2.) Sync the base object with this row.
						try {
							// A failing row is logged and appended to the cumulative message with
							// its line number and contents. Unless abortOnFirstError is set, the
							// loop goes on with the next row. _syncWithRow has already removed any
							// new object it created for the failed row.
							_syncWithRow(context, row, syncColumn,
									checkForDupsInUnfilteredObjects,
									columnWidths);
							if (_logger.isDebugEnabled()) {
								_logger
										.debug("cacheEc after row sync: "
												+ Importer
														.ecStats(cacheEc));
							}
							if (_logger.isDebugEnabled()) {
								_logger
										.debug("changesEc after row sync: "
												+ Importer
														.ecStats(changesEc));
							}
							if (_logger.isDebugEnabled()) {
								_logger
										.debug("sessionEc after row sync: "
												+ Importer
														.ecStats(sessionEc));
							}
						} catch (Exception e) {
							_logger.error("", e);

							String errorStr;
							if (e instanceof ImporterException) {
								errorStr = e.getMessage();
							} else {
								errorStr = e.toString();
							}
							String errorMessage = "Line "
									+ (rowCount + 1)
									+ ": "
									+ errorStr
									+ "<br>\n"
									+ MDSUtils.displayStringForStringArray(
											row, true) + "<br>\n<br>\n";
							cumulativeErrorMessage += errorMessage;
							importerFeedback.errorMessages = cumulativeErrorMessage;
							importerFeedback.foundErrors = true;
							// Throwing here still passes through the cleanup below, which throws
							// again with the same cumulative message.
							if (abortOnFirstError) {
								// Abort; changes since the last save are lost.
								throw (ImporterException) new ImporterException(
										cumulativeErrorMessage)
										.fillInStackTrace();
							}
							// else, just continue.
						}

						// Incremental save.
						if (rowCount % _BATCH_SIZE == 0) {
							_logger.info("Imported " + rowCount
									+ " rows...");
							_logger.info("Saving changes...");
							changesEc.saveChanges();
							_logger
									.info("Updating cache with local instances of new objects...");
							context
									.updateBaseObjectCacheWithInstancesOfNewObjectsLocalToCacheEc();

							// Replace changesEc with a new one to dispose of
                            // saved objects
							MDSDatabaseUtils
									.dropSnapshotsForEditingContext(changesEc);
							changesEc.unlock();
							changesEc.dispose();

							// every so often, get everything
							// back into a fresh condition
							if (rowCount % 12500 == 0) {
								_logger
										.info("Clearing and refreshing object cache...");

								// have to release the cache before we can
                                // gc,
								// since it is a strong ref
								cache = null;
								context.setBaseObjectCache(null);

								_emptyLocatorCaches();

								System.gc();
								if (syncColumn != -1) {
									cache = new EOCache(cacheEc)
									.objectCacheForEntityNameIndexedByAttributeAccessor(
											context, _entityName,
											(_syncAttribute(syncColumn))
											.attributeAccessor(),
											bindings);
								} else {
									cache = new NSMutableDictionary();
								}
								context.setBaseObjectCache(cache);
								_logger.info("  Done.");
							}

							// Every so often, drop the snapshots of objects
                            // stored in the cacheEc.
							if (rowCount % 2500 == 0) {
								_logger
										.info("Dropping snapshots for cache editing context...");
								MDSDatabaseUtils
										.dropSnapshotsForEditingContext(cacheEc);
							}

							// _syncWithRow inserts into context.changesEc(), so the replacement
							// must be locked and installed before the next row.
							changesEc = MDSEditingContext
									.newEditingContext("changesEc");
							changesEc.setUndoManager(null);
							changesEc.lock();
							context.setChangesEc(changesEc);

							System.gc();
							// Yield to other threads
							Thread.yield();
							_logger.info("Continuing...");
						}
					}
				}

				_logger
						.info("IMPORT TIME IN MILLISECONDS: "
								+ importTimer.restart());
				status.statusStr = "Updating database...";
				_logger.info("About to revert cache ec...");
				_logger.info("About to save changes in changesEc...");
				if (_logger.isDebugEnabled()) {
					_logger.debug("changes ec before saving changesEc: "
							+ Importer.ecStats(changesEc));
				}
				if (_logger.isDebugEnabled()) {
					_logger.debug("session ec before saving changesEc: "
							+ Importer.ecStats(sessionEc));
				}
				_logger.info("About to save changes...");
				// Saves the rows left after the last multiple of 500, or all rows when there were
				// fewer than 500.
				changesEc.saveChanges();
			} finally {
				// We need to handle all the special cases here:
				// 1.) dispose cacheEc
				// 2.) dispose changesEc
				// 3.) invalidate all objects
				// (so that refault will refresh values with the latest from the
                // DB.)
				// 4.) throw our exception
				try {
					// Runs after success and after failure alike. Cleanup errors are only logged,
					// so they never hide the import's own outcome.
					_emptyLocatorCaches();

					_logger.debug("cacheEc: " + cacheEc
							+ " changesEc: " + changesEc + " sessionEc "
							+ sessionEc);
					MDSDatabaseUtils
							.dropSnapshotsForEditingContext(cacheEc);
					cacheEc.unlock();
					cacheEc.dispose();
					cacheEc = null;

					MDSDatabaseUtils
							.dropSnapshotsForEditingContext(changesEc);
					// The coordinator is fetched through changesEc, so it has to be read before
					// that context is disposed.
					EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator) changesEc
							.rootObjectStore();
					changesEc.unlock();
					changesEc.dispose();
					changesEc = null;

					osc.lock();
					try {
						osc.invalidateAllObjects();
					} finally {
						osc.unlock();
					}

					if (_logger.isDebugEnabled()) {
						_logger.debug("session ec before invalidating objects: "
								+ Importer.ecStats(sessionEc));
					}

					if (_logger.isDebugEnabled()) {
						_logger.debug("session ec after invalidating objects: "
								+ Importer.ecStats(sessionEc));
					}
				} catch (Exception e) {
					_logger.error("Error while unlocking EC and saving changes: "
									+ e, e);
				} finally {
					// This replaces any exception already in flight. When rows failed but the
					// import continued, the good rows are already saved, and this still reports
					// every failure to the caller.
					if (!MDSUtils.isEmptyOrNullString(cumulativeErrorMessage)) {
						// throw our final exception now, overriding any
                        // cleanup exceptions
						throw (ImporterException) new ImporterException(cumulativeErrorMessage)
								.fillInStackTrace();
					}
				}
			}

		} catch (Exception e) {
			// Wraps everything in an ImporterException; ImporterException messages are kept, and
			// other exceptions contribute their toString().
			_logger.error("", e);

			String errorStr;
			if (e instanceof ImporterException) {
				errorStr = e.getMessage();
			} else {
				errorStr = e.toString();
			}
			throw (ImporterException) new ImporterException(errorStr).fillInStackTrace();

		} finally {
			try {
				// reader is still null if the failure came before the file was opened.
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				_logger
						.warn(
								"ERROR: Unable to close CSVReader: "
										+ e, e);
			}
			System.gc();
		}
	}

	/**
	 * Only relationship columns with their own locator are emptied; the default locator is
	 * replaced at the next import instead.
	 */
	public void _emptyLocatorCaches() {
		_logger.debug("Emptying locator caches...");

		for (int i = 0; i < _cols.length; i++) {
			if (_cols[i] instanceof ImporterRelationship) {
				EOLocator locator = ((ImporterRelationship) _cols[i]).eoLocator;
				if (locator != null) {
					locator.emptyCaches();
				}
			}
		}
	}

	/**
	 * Keeps only enterprise objects registered in an editing context; raw row dictionaries and
	 * null entries in the cache are skipped.
	 */
	private void _dropSnapshotsForCachedObjects(NSDictionary cache) {
		// Build a list of cached enterprise objects, then call
		// MDSDatabaseUtils to drop their snapshots.
		NSArray objects = cache.allValues();
		NSMutableArray eos = new NSMutableArray();

		for (Enumeration objEnum = objects.objectEnumerator(); objEnum
				.hasMoreElements();) {
			Object obj = objEnum.nextElement();
			if ((obj != null) && (obj instanceof EOEnterpriseObject)
					&& (((EOEnterpriseObject) obj).editingContext() != null)) {
				eos.addObject(obj);
			}
		}

		MDSDatabaseUtils.dropSnapshotsForObjects(eos);
	}

	/**
	 * Regenerates the template header, splitting it with the newline and the separator as
	 * delimiters. Each value is then compared to the first row after removing a leading asterisk,
	 * so a "*Name" on either side matches "Name". Header values starting with "NOTE: " are not
	 * compared, and extra trailing fields in the first row are ignored.
	 */
	private void _verifyFirstRowMatchesHeader(String[] firstRow)
			throws InvalidHeadersException {
		String header = header(_separatorChar);
		_logger.debug("HEADER = " + header);
		NSArray headerArray = MDSUtils.parseValuesFromDelimitedString(
				header, "\n" + _separatorChar);
		NSArray firstRowArray = new NSArray(firstRow);
		_logger.debug("Comparing\n\t"
				+ headerArray + "\n" + "with\n\t"
				+ firstRowArray);

		// A very long first field suggests the wrong field separator was
		// used.
		if (firstRowArray.count() > 0) {
			String firstField = (String) firstRowArray.objectAtIndex(0);
			if (firstField != null && firstField.length() > 50) {
				throw new InvalidHeadersException(
						"First row of import data file does not match "
								+ "template. You may have selected the wrong "
								+ "Field Separator below.");
			}
		}

		String tryAgainMessage = "<br><br>"
				+ " Download the template again and copy it as the first line"
				+ " of data."
				+ " Also, check that the data file format uses the specified "
				+ "Field Separator.";

		for (int i = 0; i < headerArray.count(); i++) {
			try {
				String headerValue = (String) headerArray.objectAtIndex(i);
				headerValue = _tsvFormatter.parse(headerValue);
				headerValue = _stripLeadingAsterisk(headerValue);
				if (!headerValue.startsWith("NOTE: ")) {
					String firstRowValue = _stripLeadingAsterisk((String) firstRowArray
							.objectAtIndex(i));
					if (!headerValue.equals(firstRowValue)) {
						throw new InvalidHeadersException("Header mismatch in"
								+ " column " + (i + 1) + ": Expected \""
								+ headerValue + "\" but found \""
								+ firstRowValue + "\"." + tryAgainMessage);
					}
				}
			} catch (ParseException e) {
				_logger
						.debug(
								"Encountered error while reading header of"
										+ " column "
										+ (i + 1) + ": " + e, e);
				throw new InvalidHeadersException(
						"Improperly formatted text in header of column " + (i + 1)
								+ ". " + tryAgainMessage);
			} catch (IllegalArgumentException e) {
				throw new InvalidHeadersException(
						"First row of import data file does not match template." +
								tryAgainMessage);
			}
		}
	}

	/**
	 * Trims first, then removes one leading asterisk only: " *Name " gives "Name", and "**X" gives
	 * "*X".
	 */
	private String _stripLeadingAsterisk(String str) {
		if (str == null)
			return str;
		str = str.trim();
		if (str.length() > 0 && str.charAt(0) == '*') {
			str = str.substring(1);
		}
		return str;
	}

	public String header(char separatorChar) {
		return ImporterUtils.headerForCols(_cols, separatorChar, _charset);
	}

	public WOComponent templateWithFilename(WOContext context, String filename) {
		return templateWithFilename(context, filename, _separatorChar);
	}

	/**
	 * A comma separator gives a ".csv" filename, anything else ".txt"; e.g. "contacts" with tab
	 * becomes "contacts.txt". The content is the header for that separator.
	 */
	public WOComponent templateWithFilename(WOContext context, String filename,
			char separatorChar) {
		ImporterTemplateComponent comp = new ImporterTemplateComponent(
				context);

		comp.setFilename(filename
				+ ((separatorChar == ',') ? ".csv"
						: ".txt"));

		comp.setCharset(_charset);

		String header = header(separatorChar);
		comp.setContent(header);

		return comp;
	}

	/**
	 * Width validation runs before any object exists, so an over-long field creates nothing. A new
	 * object results when there is no sync column, when the sync field is blank, or when the
	 * parsed key is not in the base cache. A created object is registered under its key, so a
	 * later row in the same file with the same key, e.g. two rows "A17", updates that object
	 * instead of creating a duplicate.
	 */
	private void _syncWithRow(ImporterContext context, String[] row,
			int syncColumn, boolean checkForDupsInUnfilteredObjects,
			int[] columnWidths) throws ImporterException {
		// Validate the column widths before proceeding (throws exception if
        // too long)
		_validateColumnWidthsForRow(row, columnWidths, _cols);

		// Set raw column data in context.
		_setRawColumnDataInContext(row, _cols, context);

		// This method populates this entity object based on the submitted row.
		EOEnterpriseObject entityObj = null;
		boolean isNewObject = false;
		boolean needsInsertionIntoCache = false;

		if (syncColumn == -1) {
			isNewObject = true;
			entityObj = EOUtilities.createAndInsertInstance(context
					.changesEc(), context.baseObjectEntityName());
			ImporterUtils.initEntityWithValues(entityObj, context
					.entityFilter());
		} else {
			String syncValue = row[syncColumn];
			if (MDSUtils.isEmptyOrNullString(syncValue)) {
				isNewObject = true;
				entityObj = EOUtilities.createAndInsertInstance(context
						.changesEc(), context.baseObjectEntityName());
				ImporterUtils.initEntityWithValues(entityObj, context
						.entityFilter());
			} else {
				// Lookups use the value produced by the sync column's parser, not the raw text.
				Object syncValueObj = (_cols[syncColumn]).parser
						.parse(syncValue);
				_logger
						.debug("Searching in base object cache for object '"
								+ syncValue + "'...");
				Object cachedObj = context.baseObjectForKey(syncValueObj);

				if (cachedObj == null) {
					_logger
							.debug("Couldn't find object with sync"
									+ " value '" + syncValue
									+ "'; creating new...");
					// Only for primary-key sync with this option set: the cache context is queried
					// without the entity filter, so a key already used outside the filter rejects
					// the row.
					if (checkForDupsInUnfilteredObjects
							&& ((ImporterAttribute) _cols[syncColumn]).isPrimaryKey) {
						boolean found = false;
						NSArray otherObjects = EOUtilities
								.objectsMatchingKeyAndValue(context
										.cacheEc(), context
										.baseObjectEntityName(),
										_syncAttribute(syncColumn).attributeName,
										syncValue);

						if (otherObjects != null && otherObjects.count() > 0) {
							found = true;
						}

						if (found) {
							throw new ImporterException(context
									.baseObjectEntityName()
									+ " with "
									+ _cols[syncColumn].name
									+ " = "
									+ syncValue
									+ " already exists in another account."
									+ " Please use another value, or leave blank"
									+ " for auto assignment.");
						}
					}
					isNewObject = true;
					entityObj = EOUtilities.createAndInsertInstance(
							context.changesEc(), context.baseObjectEntityName());
					ImporterUtils.initEntityWithValues(entityObj,
							context.entityFilter());
					context.setBaseObjectForKey(entityObj, syncValueObj);
					context.setNewUnsavedBaseObjectForKey(entityObj,
							syncValueObj);
				} else {
					_logger
							.debug("Found existing object with sync value '"
									+ syncValue + "'");
					// Cache entries are either enterprise objects, brought into changesEc as local
					// instances, or raw row dictionaries, which are turned into objects in
					// changesEc.
					if (cachedObj instanceof EOEnterpriseObject) {
						entityObj = MDSUtils.localInstanceOfObject(context
								.changesEc(), (EOEnterpriseObject) cachedObj);
					} else if (cachedObj instanceof NSDictionary) {
						entityObj = EOUtilities.objectFromRawRow(context
								.changesEc(), context.baseObjectEntityName(),
								(NSDictionary) cachedObj);
					} else {
						throw new ImporterException(
								"INTERNAL ERROR: Importer._syncWithRow()"
										+ " encountered cached object of"
										+ " unrecognized type '"
										+ cachedObj.getClass().getName()
										+ "'.");
					}
				}
			}
		}

		// Set the "new object" state for this row.
		context.setIsNewObject(isNewObject);

		// Reset the record cache.
		context.setRecordCache(new NSMutableDictionary());

		for (int i = 0; i < _cols.length; i++) {
			if (_logger.isDebugEnabled()) {
				_logger
						.debug("cacheEc before updating field '"
								+ _cols[i].name + "': "
								+ Importer.ecStats(context.cacheEc()));
			}
			if (_logger.isDebugEnabled()) {
				_logger
						.debug("changesEc before updating field '"
								+ _cols[i].name + "': "
								+ Importer.ecStats(context
										.changesEc()));
			}

			// If any column fails, a newly created object is deleted from changesEc so a partial
			// record isn't saved. An existing object keeps the fields set by earlier columns, and
			// those edits remain in changesEc.
			try {
				context.setCurrentBaseObject(entityObj);

				_updateEntityObjWithValue(context, entityObj, row[i],
						_cols[i]);
			} catch (Exception e) {
				_logger.error("", e);

				if (isNewObject) {
					context.changesEc().deleteObject(entityObj);
				}

				if (e instanceof ImporterException) {
					throw (ImporterException) e;
				} else {
					throw new ImporterException(e.toString());
				}
			}

			if (_logger.isDebugEnabled()) {
				_logger
						.debug("cacheEc after updating field '"
								+ _cols[i].name + "': "
								+ Importer.ecStats(context.cacheEc()));
			}
			if (_logger.isDebugEnabled()) {
				_logger
						.debug("changesEc after updating field '"
								+ _cols[i].name + "': "
								+ Importer.ecStats(context
										.changesEc()));
			}
		}
	}

	private void _updateEntityObjWithValue(ImporterContext context,
			EOEnterpriseObject entityObj, String colData, ImporterColumn col)
			throws ImporterException {

		// With ignoreBlankFields, a blank field leaves the value unchanged; without it, a blank
		// clears the value and a lone "*" leaves it unchanged.
		boolean ignoreBlankFields = context.ignoreBlanks();
		boolean isNewObject = context.isNewObject();

		boolean isBlank = (MDSUtils.isEmptyOrNullString(colData));
		boolean isAsterisk = (colData != null && "*"
				.equals(colData.trim()));

		// if the column is required for new records, and a new record is being
        // created,
		// throw an error if the sync/ ignore fields are set to values that will
		// ignore import of required fields
		if (col.requiredForNewRecords) {
			if ((isNewObject)
					&& ((ignoreBlankFields && isBlank) || ((!ignoreBlankFields) && (isAsterisk)))) {
				throw new ImporterException(
						col.name
								+ " is a required attribute for new records.");
			} else if (!ignoreBlankFields && (isBlank)) {
				throw new ImporterException(
						col.name
								+ " is a required attribute when not ignoring"
								+ " blank fields.");
			}
		}

		if (!(ignoreBlankFields && isBlank)
				&& !(!ignoreBlankFields && (isAsterisk))) {
			context.setColWasIgnored(false);

			Object value;
			try {
				value = col.parser.parse(colData);
			} catch (Exception e) {
				throw new ImporterException("Error while parsing "
						+ col.name + ": "
						+ MDSUtils.beautifiedMessageForThrowable(e));
			}

			if (col instanceof ImporterAttribute) {
				ImporterAttribute impAttr = (ImporterAttribute) col;
				if (impAttr.attributeName != null) {
					entityObj.takeValueForKey(value,
							impAttr.attributeName);
				}
				// Only non-null parsed values are cached for the record; a cleared attribute
				// leaves no record cache entry.
				if (value != null) {
					context.cacheRecordObject(value, col.name);
				}
			} else if (col instanceof ImporterRelationship) {
				ImporterRelationship impRel = (ImporterRelationship) col;
				// If ignoreBlankFields is true, a blank field never reaches this point. So the
				// else branch runs only when blanks aren't ignored, and it clears the
				// relationship.
				if (ignoreBlankFields || !MDSUtils.isEmptyOrNullString(colData)) {
					EOLocator locator = impRel.eoLocator;
					if (locator == null) {
						locator = _defaultLocator;
					}

					_logger
							.debug("Using locator: "
									+ locator.getClass().getName() + " ("
									+ Integer.valueOf(locator.hashCode()) + ")");

					if (_logger.isDebugEnabled()) {
						_logger
								.debug("cacheEc before locating field '"
										+ col.name + "': "
										+ Importer.ecStats(context.cacheEc()));
					}
					if (_logger.isDebugEnabled()) {
						_logger
								.debug("changesEc before locating field '"
										+ col.name + "': "
										+ Importer.ecStats(context.changesEc()));
					}

					// The locator may look up or create the target. A null result always fails the
					// row, whatever errIfRelationshipNotFound says.
					EOEnterpriseObject relObj = locator.locateRelatedObject(
							context, entityObj, impRel, value);

					if (_logger.isDebugEnabled()) {
						_logger
								.debug("cacheEc after locating field '"
										+ col.name + "': "
										+ Importer.ecStats(context.cacheEc()));
					}
					if (_logger.isDebugEnabled()) {
						_logger
								.debug("changesEc after locating field '"
										+ col.name + "': "
										+ Importer.ecStats(context.changesEc()));
					}

					if (relObj == null) {
						throw new ImporterException(
								"Could not find entry '" + value
										+ "' specified in column '" + impRel.name
										+ ".'");
					}

					// Cache the related object for this column
					context.cacheRecordObject(relObj, col.name);

					if (impRel.relationshipName != null) {
						_logger.debug("entityObj ec = "
								+ entityObj.editingContext()
								+ ", relObj ec = " + relObj.editingContext()
								+ " (cacheEc = " + context.cacheEc()
								+ ", changesEc = "
								+ context.changesEc() + ")");

						// Both ends of a relationship must live in the same editing context, so
						// the related object is brought into the base object's context first.
						if (relObj.editingContext() != entityObj
								.editingContext()) {
							relObj = EOUtilities.localInstanceOfObject(entityObj
									.editingContext(), relObj);
						}

						entityObj.takeValueForKey(relObj, impRel.relationshipName);
						if (_logger.isDebugEnabled()) {
							_logger
									.debug("cacheEc after adding to relationship'"
											+ impRel.relationshipName
											+ "': "
											+ Importer
													.ecStats(context.cacheEc()));
						}
						if (_logger.isDebugEnabled()) {
							_logger
									.debug("changesEc after adding to relationship'"
											+ impRel.relationshipName
											+ "': "
											+ Importer.ecStats(context
													.changesEc()));
						}
					}
				} else {
					if (impRel.relationshipName != null) {
						entityObj.takeValueForKey(null, impRel.relationshipName);
					}
				}
			} else {
				throw new IllegalStateException(
						"INTERNAL ERROR: Unrecognized ImporterColumn type: "
								+ col.getClass().getName());
			}
		} else {
			// This column is being ignored.
			context.setColWasIgnored(true);
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("cacheEc before post processing field '"
					+ col.name + "': " + Importer.ecStats(context.cacheEc()));
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("changesEc before post processing field '"
					+ col.name + "': "
					+ Importer.ecStats(context.changesEc()));
		}
		// Runs for every column, including ignored ones; the post processor can check
		// colWasIgnored in the context to tell them apart.
		if (col.postProcessor != null) {
			col.postProcessor.postProcess(context, entityObj, col);
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("cacheEc after post processing field '"
					+ col.name + "': " + Importer.ecStats(context.cacheEc()));
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("changesEc after post processing field '"
					+ col.name + "': "
					+ Importer.ecStats(context.changesEc()));
		}
	}

	// ///////////////////////// UTILITY METHODS //////////////////////////
	private static int[] _calculateColumnWidths(String entityName,
			ImporterColumn[] cols) {
		int[] widths = new int[cols.length];

		for (int i = 0; i < cols.length; i++) {
			try {
				if (cols[i] instanceof ImporterAttribute) {
					widths[i] = MDSDatabaseUtils
							.widthOfAttributeInEntity(
									((ImporterAttribute) cols[i]).attributeName,
									entityName);
				} else if (cols[i] instanceof ImporterRelationship) {
					widths[i] = MDSDatabaseUtils
							.widthOfAttributeInEntity(
									((ImporterRelationship) cols[i]).targetAttributeName,
									((ImporterRelationship) cols[i]).targetEntityName);
				} else {
					throw new IllegalStateException(
							"INTERNAL ERROR: Unrecognized ImporterColumn type: "
									+ cols[i].getClass().getName());
				}
			} catch (NoSuchFieldException e) {
				// if the attribute isn't found, don't check the width
				widths[i] = 0;
			}
		}

		return widths;
	}

	/**
	 * Fields beyond the width array are not checked. For example, with a width of 10,
	 * "ABCDEFGHIJK" (11 characters) fails the row.
	 */
	private void _validateColumnWidthsForRow(String[] row, int[] columnWidths,
			ImporterColumn[] cols) throws ImporterException {
		for (int i = 0; i < row.length; i++) {
			if (i < columnWidths.length && columnWidths[i] > 0
					&& row[i] != null && row[i].length() > columnWidths[i]) {
				throw new ImporterException(
						"Value provided for field "
								+ cols[i].name
								+ " exceeds maximum width of "
								+ columnWidths[i]
								+ " characters. (Value provided = "
								+ MDSUtils.fullyEscapedString(row[i], true));
			}
		}
	}

	/**
	 * Every column name gets a string, so consumers can read any column's raw value. A missing
	 * trailing field or a blank one is stored as "".
	 */
	private void _setRawColumnDataInContext(String[] row,
			ImporterColumn[] cols, ImporterContext context) {
		NSMutableDictionary dict = new NSMutableDictionary();

		for (int i = 0; i < cols.length; i++) {
			// If no data was parsed for a given column key, set this to an
            // empty string:
			String data = ((i >= row.length) ? "" : row[i]);
			if (MDSUtils.isEmptyOrNullString(data)) {
				data = "";
			}
			dict.setObjectForKey(data, cols[i].name);
		}

		context.setRawColumnData(dict);
	}
}
