/*
 * Runs an import as a WOLongResponsePage. The caller fills the page through its setters;
 * performAction then runs on a background thread while the page refreshes itself. When the work
 * finishes or is canceled, pageForResult or cancelPageForStatus posts a message and returns the
 * calling page's top component. The import uses an editing context on its own new object store
 * coordinator, so it does not share the session's stack. Failures are recorded in
 * _encounteredError and _cumulativeErrorString for pageForResult to report. The "stop" entry in
 * _flags links cancellation to the running import.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterFeedback;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.woextensions.WOLongResponsePage;

import org.apache.log4j.Logger;

public class ImporterProgressComponent extends WOLongResponsePage {
	protected static Logger _logger = LoggerUtils.getLogger(ImporterProgressComponent.class);

	/**
	 * Refresh intervals stay within these bounds. Progress faster than the threshold rate pins the
	 * interval at the minimum.
	 */
	private static final int MIN_REFRESH_RATE = 3;	// seconds
	private static final int MAX_REFRESH_RATE = 15;
	private static final int THRESHOLD_PROGRESS_RATE = 5;	// percentage points per second

	public MDSProgressStatus progressStatus = new MDSProgressStatus();
	public ImporterFeedback importerFeedback = new ImporterFeedback();

	private WOComponent _callingPage = null;
	private DialogMessage _dialogMessageObject = null;
	private boolean _encounteredError = false;
	private String _cumulativeErrorString = "";
	private Integer _syncColumnIndex = null;
	private Importer _importer = null;

	private NSData _fileContents;
	private Boolean _ignoreBlankFields = null;
	private Boolean _abortOnFirstError = null;
	private Boolean _errIfRelationshipNotFound = null;

	/**
	 * State from the previous refresh. A _lastRefreshRate of 0 means no interval has been computed
	 * yet, and performAction resets both fields to that state.
	 */
	private int _lastPercentCompleted;
	private int _lastRefreshRate;
	/**
	 * The same map instance is handed to performImport and later gets "stop" set to TRUE by
	 * cancelPageForStatus.
	 */
	private NSMutableDictionary _flags = new NSMutableDictionary();

	public ImporterProgressComponent(WOContext context) {
        super(context);
    }

	public void setCallingComponent(WOComponent component) {
		_callingPage = component;
	}

	public void setDialogMessageObject(DialogMessage dialogMessage) {
		_dialogMessageObject = dialogMessage;
	}

	public void setFileContents(NSData fileContents) {
		_fileContents = fileContents;
	}

	public void setImporter(Importer importer) {
		_importer = importer;
	}

	public void setSyncColumnIndex(Integer index) {
		_syncColumnIndex = index;
	}

	public void setIgnoreBlankFields(Boolean value) {
		_ignoreBlankFields = value;
	}

	public void setAbortOnFirstError(Boolean value) {
		_abortOnFirstError = value;
	}

	public void setErrIfRelationshipNotFound(Boolean value) {
		_errIfRelationshipNotFound = value;
	}

	private int _newRefreshRate() {
		int currentPercentage = progressStatus.currentPercentage();
		int newRefreshRate;

		if (_lastRefreshRate == 0) {
			newRefreshRate = MIN_REFRESH_RATE;
		} else {
			int progressPerRefresh = currentPercentage - _lastPercentCompleted;
			// Integer division, so the rate is whole percentage points per second.
			int progressRate = progressPerRefresh / _lastRefreshRate;

			if (progressRate > THRESHOLD_PROGRESS_RATE) {
				newRefreshRate = MIN_REFRESH_RATE;
			} else {
				// Below the threshold the interval grows with the square of the shortfall.
				// Example: from 20% to 30% over a 3-second interval gives rate 10/3 = 3, and an
				// interval of 3 + 0.5*(3-5)^2 = 5. No progress gives 3 + 12.5 = 15.5, truncated to
				// 15. A negative rate grows faster but is capped at 15.
				newRefreshRate = (int)(MIN_REFRESH_RATE + (0.5 * Math.pow(progressRate - THRESHOLD_PROGRESS_RATE, 2)));
				newRefreshRate = Math.min(newRefreshRate, MAX_REFRESH_RATE);
			}

			_logger.info("Progress per refresh: " + progressPerRefresh + " " +
						 "Progress rate: " + progressRate + " " +
						 "Last percentage: " + _lastPercentCompleted + " " +
						 "Last refresh rate: " + _lastRefreshRate + " " +
						 "Current percentage: " + currentPercentage + " " +
						 "New refresh rate: " + newRefreshRate
				);
		}

		// Saved so the next render measures progress made since this one.
		_lastPercentCompleted = currentPercentage;
		_lastRefreshRate = newRefreshRate;

		_logger.info("Setting refresh interval to " + newRefreshRate + " seconds...");

		return newRefreshRate;
	}


	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Each render recomputes the interval before the page writes its refresh.
		setRefreshInterval(_newRefreshRate());

		super.appendToResponse(aResponse, aContext);
	}


	/**
	 * Only the settings without defaults are required; sync, abort and relationship settings may
	 * stay null. A missing one throws IllegalStateException, which the outer catch in
	 * performAction only logs.
	 */
	private void _validateComponent() {
		if (_callingPage == null) {
			throw new IllegalStateException("INTERNAL ERROR: No calling component specified for ImporterProgressComponent.");
		}

		if (_fileContents == null) {
			throw new IllegalStateException("INTERNAL ERROR: No data provided for ImporterProgressComponent.");
		}

		if (_dialogMessageObject == null) {
			throw new IllegalStateException("INTERNAL ERROR: No dialogMessage component provided for ImporterProgressComponent.");
		}

		if (_importer == null) {
			throw new IllegalStateException("INTERNAL ERROR: No importer provided for ImporterProgressComponent.");
		}

		if (_ignoreBlankFields == null) {
			throw new IllegalStateException("INTERNAL ERROR: Whether to ignore blank fields not specified for ImporterProgressComponent.");
		}
	}

	public Object performAction() {
		// The reset makes the first refresh after the work starts use the minimum interval.
		_lastPercentCompleted = 0;
		_lastRefreshRate = 0;

		try {
			_validateComponent();

			EOObjectStoreCoordinator osc = new EOObjectStoreCoordinator();
			EOEditingContext ec = new EOEditingContext(osc);
			// The context is locked for the whole import because the work runs off the request
			// thread. The finally block unlocks and disposes both the context and its coordinator
			// even when the import throws.
			ec.lock();
			try {
				_encounteredError = false;
				_cumulativeErrorString = "";
				progressStatus.setStatus("Preparing to import...");
				_flags.setObjectForKey(Boolean.FALSE, "stop");

				try {
					NSMutableDictionary entityFilter = new NSMutableDictionary();
					// The subscriber, its id and a "deleted" value of 0 are passed to the importer
					// as key-value pairs.
					entityFilter.setObjectForKey(((Session)session()).aPreference().subscriber().id(), "subscriberId");
					entityFilter.setObjectForKey(((Session)session()).aPreference().subscriber(), "subscriber");
					entityFilter.setObjectForKey(new Integer(0), "deleted");

					int syncColumn = -1;
					if (_syncColumnIndex != null) {
						syncColumn = _syncColumnIndex.intValue();
					}

					// Defaults for null: aborting is off unless explicitly TRUE, and relationship
					// errors are on unless explicitly FALSE.
					boolean abortOnFirstError = _abortOnFirstError != null && _abortOnFirstError.booleanValue();
					boolean errIfRelationshipNotFound = Boolean.FALSE.equals(_errIfRelationshipNotFound) ? false : true;

					_importer.performImport(
						ec,
						_fileContents,
						syncColumn,
						_ignoreBlankFields.booleanValue(),
						AppProperties.isHosted(),
						entityFilter,
						progressStatus,
						abortOnFirstError,
						errIfRelationshipNotFound,
						importerFeedback, _flags
					);
				} catch (ImporterException ie) {
					// ImporterException text is shown as is. Other throwables are first unwrapped
					// through MDSUtils.originalException and shown by toString.
					_encounteredError = true;
					_cumulativeErrorString = ie.getMessage();
					progressStatus.setStatus("");
					_logger.error(ie.toString(), ie);
				} catch (Throwable e) {
					Throwable e1 = MDSUtils.originalException(e);

					_encounteredError = true;
					_cumulativeErrorString = e1.toString();
					progressStatus.setStatus("");
					_logger.error(e1.toString(), e1);
				}
			} finally {
				ec.unlock();
				ec.dispose();
				osc.dispose();
				System.gc();
			}

			// Reached even after a failed import, because those errors are caught above. Only a
			// validation failure or an error in the cleanup skips it.
			RefreshFlagHandler.updateRefreshFlagForSubscriber(((Session)session()).aPreference().subscriber(), true);
		} catch (Throwable t) {
			_logger.error("Error while importing: " + t, t);
		}

		return progressStatus;
	}


	public WOComponent cancelPageForStatus(Object aStatus) {
		WOComponent cancelPage = null;
		try {
			// Sets the flag on the map the running import holds, then builds a message from the
			// progress reached so far.
			_flags.setObjectForKey(Boolean.TRUE, "stop");
			_logger.info("Import canceled by user.");

			String msg = "";
			if (progressStatus.currentCount > 0) {
				msg += "Import terminated at line " + (progressStatus.currentCount + 1) + ".";
			} else {
				msg += "Import was canceled.";
			}

			if (importerFeedback.foundErrors) {
				msg += "<br><br>" + importerFeedback.errorMessages;
			}

			_dialogMessageObject.displayMessage(msg, 3, true);

			// If anything above throws, cancelPage stays null and the error is only logged.
			cancelPage = MDSUtils.topComponent(_callingPage);

		} catch (Throwable t) {
			_logger.error("Error while canceling import: " + t, t);
		}

		return cancelPage;
	}


	public WOComponent pageForResult(Object result) {
		WOComponent resultPage = null;
		try {
			if (_encounteredError) {
				// Errors use level 3, the same as cancellation; success uses level 1.
				_dialogMessageObject.displayMessage(_cumulativeErrorString, 3, true);
			} else {
				_dialogMessageObject.displayMessage("Import completed successfully.", 1, true);
			}

			// Left null when building the message or finding the top component throws; the
			// throwable is only logged.
			resultPage = MDSUtils.topComponent(_callingPage);

		} catch (Throwable t) {
			_logger.error("Error while returning import result page: " + t, t);
		}

		_logger.debug("ImporterProgressComponent.pageForResult(): returning to calling page...");

		return resultPage;
	}

}
