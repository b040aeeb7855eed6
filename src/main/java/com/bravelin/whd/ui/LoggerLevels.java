package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Shows and edits logger levels as two trees, daemon and helpdesk. Each tree is built only when
 * its loggers are accessible; otherwise its field stays null.
 */
public class LoggerLevels extends WOComponent {
	
	private static final String _EC_KEY = "ec";
	
	/********************************* Bindings  ************************************/

	/**
	 * Editing context provided by component that contains this component.
	 */
	private EOEditingContext _ecCache = null;

	/**
	 * aPreference provided by component that contains this component.
	 */
	private Preference _aPreference;

	/**
	 * dialogMessage provided by component that contains this component.
	 */
	private DialogMessage _dialogMessage;
	
	
	/********************************* Accessors  ************************************/
	/**
	 * Provides access to the enclosing component's editing context.
	 * @return enclosing component's editing context.
	 */
	public EOEditingContext ec() {
		// The resolved value is cached until the next appendToResponse clears it, so each render
		// re-reads the binding.
		if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("LoggerLevels: No 'ec' binding provided; using session-default editing context.");
				// Without an "ec" binding, changes are saved through the session's default editing
				// context.
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}

	/**
	 * Provides access to the enclosing component's Preference bound object.
	 * @return enclosing component's Preference bound object.
	 */
	public Preference aPreference() {
		if (_aPreference == null) {
			// Stays null if unbound; because the cache is still null, the next call tries the
			// binding again.
			_aPreference = (Preference)valueForBinding("aPreference");
		}
		return _aPreference;
	}

	
	/**
	 * Provides access to the enclosing component's dialogMessage binding.
	 * @return enclosing component's dialogMessage binding.
	 */
	public DialogMessage dialogMessage() {
		if (_dialogMessage == null) {
			_dialogMessage = (DialogMessage)valueForBinding("dialogMessage");
			if (_dialogMessage == null) {
				// When unbound, a private DialogMessage is created, so messages go only to this
				// component's own instance.
				_dialogMessage = new DialogMessage();
			}
		}
		return _dialogMessage;
	}

	
	
	/**
	 * Loads the stored logger configuration if it hasn't been loaded yet and
	 * clears the cached bindings before allowing the parents appendToResponse
	 * to do its work.
	 * @param aResponse the response
	 * @param aContext the current context
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The stored configuration is loaded from the database at most once, as tracked by
		// LoggerUtils. The root object store must be an EOObjectStoreCoordinator, or the cast
		// throws.
		if (! LoggerUtils.isLoggerConfigurationLoadedFromDatabase()) {
			LoggerUtils.loadStoredLoggerConfiguration((EOObjectStoreCoordinator)ec().rootObjectStore());
		}
		// One shared Flag object is given to every DisplayableLogger, so resetting it here clears
		// it for all nodes before the page renders.
		loggerSettingHasChangedFlag.flag = false;
		// The cached bindings are cleared only after ec() has been used above, so later calls
		// during this render re-read the current bindings.
		_dialogMessage = null;
		_aPreference = null;
		_ecCache = null;
		super.appendToResponse(aResponse, aContext);
	}

	/** 
	 * Root of the DisplayableLogger hierarchy for the daemon services,
	 * starting at the logger <code>"whd.daemon"</code>.
	 */ 
	public DisplayableLogger displayableDaemonLogger;
	
	/** 
	 * Root of the DisplayableLogger hierarchy for the Help Desk application,
	 * starting at the logger <code>"whd.helpdesk"</code>.
	 */ 
	public DisplayableLogger displayableHelpdeskLogger;

	public Logger selectedLogger; 
	
	protected Integer selectedLevel; 
	
	public Logger aLogger; 
	
	/**
	 * Flag passed to all DisplayableLogger objects so that
	 * we can learn when changes are made to either the root daemon logger
	 * or the root helpdesk logger.
	 */
	private DisplayableLogger.Flag loggerSettingHasChangedFlag = new DisplayableLogger.Flag(false);
	
	protected static Logger _logger = LoggerUtils.getLogger(LoggerLevels.class);

	/**
	 * Creates and initializes a newly allocated LoggerLevels object.
	 *
	 * @param context The value of the Woapplication context. You never call the constructor. You obtain WOComponent objects by calling
	 * pageWithName on the WOApplication object.
	 */
	public LoggerLevels(WOContext context) {
		super(context);

    NDC.inherit(NDC.cloneStack());

		// Both trees are built once per component instance. Every node gets the same flag, so a
		// change to any logger in either tree sets it.
		if (daemonLoggersAccessible()) {
			// Logger names are dotted log4j names, so a node's logger is the log4j parent of its
			// children's loggers, such as "whd.daemon.daemons" and "whd.daemon.daemons.alert".
			// Children without their own level inherit the parent's.
			displayableDaemonLogger =
				new DisplayableLogger(
					"Web Help Desk Daemon Services", Logger.getLogger("whd.daemon"), loggerSettingHasChangedFlag,
					new NSArray(
						new DisplayableLogger[]{
							new DisplayableLogger("All Daemons", Logger.getLogger("whd.daemon.daemons"), loggerSettingHasChangedFlag,
								new NSArray(
									new DisplayableLogger[]{
										new DisplayableLogger("Alert Daemon", Logger.getLogger("whd.daemon.daemons.alert"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Asset Discovery Daemon", Logger.getLogger("whd.daemon.daemons.assetdiscovery"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Backup Daemon", Logger.getLogger("whd.daemon.daemons.backup"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Cleanup Daemon", Logger.getLogger("whd.daemon.daemons.cleanup"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Client Reminder Daemon", Logger.getLogger("whd.daemon.daemons.clientreminder"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Email Ticket Daemon", Logger.getLogger("whd.daemon.daemons.emailticket"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("LDAP Sync Daemon", Logger.getLogger("whd.daemon.daemons.ldapsync"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Report Schedule Daemon", Logger.getLogger("whd.daemon.daemons.reportschedule"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Support Expiration Daemon", Logger.getLogger("whd.daemon.daemons.supportexpiration"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Service Block Expiration Daemon", Logger.getLogger("whd.daemon.daemons.serviceexpiration"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Task Daemon", Logger.getLogger("whd.daemon.daemons.task"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Ticket Approval Daemon", Logger.getLogger("whd.daemon.daemons.approval"), loggerSettingHasChangedFlag, null),
										new DisplayableLogger("Ticket Closer Daemon", Logger.getLogger("whd.daemon.daemons.ticketcloser"), loggerSettingHasChangedFlag, null)
									}
								)
							),
							new DisplayableLogger(
								"Web Help Desk Packages",
								Logger.getLogger("whd.daemon.com.bravelin"),
								loggerSettingHasChangedFlag,
								new NSArray(
									new DisplayableLogger[]{
										new DisplayableLogger(
											"Web Help Desk (com.bravelin.whd)",
											Logger.getLogger("whd.daemon.com.bravelin.whd"),
											loggerSettingHasChangedFlag,
											new NSArray(
												new DisplayableLogger[]{
													new DisplayableLogger(
														"Web Help Desk Daemon (com.bravelin.whd.daemon)", 
														Logger.getLogger("whd.daemon.com.bravelin.whd.daemon"),
														loggerSettingHasChangedFlag,
														null),
													new DisplayableLogger(
														"Web Help Desk User Interface (com.bravelin.whd.ui)",
														Logger.getLogger("whd.daemon.com.bravelin.whd.ui"),
														loggerSettingHasChangedFlag,
														null),
													new DisplayableLogger(
														"Web Help Desk Utilities (com.bravelin.whd.util)",
														Logger.getLogger("whd.daemon.com.bravelin.whd.util"),
														loggerSettingHasChangedFlag,
														null)
												}
											)
										),
										new DisplayableLogger(
											"BraveLin Utilities (com.bravelin.util)",
											Logger.getLogger("whd.daemon.com.bravelin.util"),
											loggerSettingHasChangedFlag,
											new NSArray(
												new DisplayableLogger[]{
													new DisplayableLogger(
														"BraveLin Licenses (com.bravelin.util.license)", 
														Logger.getLogger("whd.daemon.com.bravelin.util.license"),
														loggerSettingHasChangedFlag,
														null)
												}
											)
										),
										new DisplayableLogger(
											"BraveLin Widgets (com.bravelin.widgets)",
											Logger.getLogger("whd.daemon.com.bravelin.widgets"),
											loggerSettingHasChangedFlag,
											null)
									}
								)
                            )
						}
					)
				);
		}
				
		if (helpdeskLoggersAccessible()) {
			displayableHelpdeskLogger =
				new DisplayableLogger(
					"Web Help Desk Application", Logger.getLogger("whd.helpdesk"), loggerSettingHasChangedFlag,
					new NSArray(
						new DisplayableLogger[]{
							new DisplayableLogger(
								"Web Help Desk Packages",
								Logger.getLogger("whd.helpdesk.com.bravelin.whd"),
								loggerSettingHasChangedFlag,
								new NSArray(
									new DisplayableLogger[]{
										new DisplayableLogger(
											"Web Help Desk Importers (com.bravelin.whd.importer)",
											Logger.getLogger("whd.helpdesk.com.bravelin.whd.importer"),
											loggerSettingHasChangedFlag,
											null
										),
										new DisplayableLogger(
											"Web Help Desk User Interface (com.bravelin.whd.ui)",
											Logger.getLogger("whd.helpdesk.com.bravelin.whd.ui"),
											loggerSettingHasChangedFlag,
											null
										),
										new DisplayableLogger(
											"Web Help Desk Utilities (com.bravelin.whd.util)",
											Logger.getLogger("whd.helpdesk.com.bravelin.whd.util"),
											loggerSettingHasChangedFlag,
											null
										)
									}
								)
							),
							new DisplayableLogger(
								"BraveLin Utilities (com.bravelin.util)",
								Logger.getLogger("whd.helpdesk.com.bravelin.util"),
								loggerSettingHasChangedFlag,
								new NSArray(
									new DisplayableLogger[]{
										new DisplayableLogger(
											"BraveLin Importer Utilities (com.bravelin.util.importer)",
											Logger.getLogger("whd.helpdesk.com.bravelin.util.importer"),
											loggerSettingHasChangedFlag,
											null
										),
										new DisplayableLogger(
											"BraveLin Licenses (com.bravelin.util.license)", 
											Logger.getLogger("whd.helpdesk.com.bravelin.util.license"),
											loggerSettingHasChangedFlag,
											null
										)
									}
								)
							),
							new DisplayableLogger(
								"BraveLin Widgets (com.bravelin.widgets)",
								Logger.getLogger("whd.helpdesk.com.bravelin.widgets"),
								loggerSettingHasChangedFlag,
								null
							)
						}
					)
				);
		}
	}

	public static class NoUserFoundException extends Exception {}
	public static class MoreThanOneUserFoundException extends Exception {}

	private NSArray _loggers;

	/**
	 * Returns an array containing all the loggers in the current JVM.
	 * @return an array containing all the loggers in the current JVM.
	 */
	public NSArray loggers() {
		// This is a snapshot taken on first call; loggers created afterwards are not listed. If
		// sorting throws, the error is logged, null is returned, and the next call tries again.
		if (_loggers == null) {
			NSMutableArray loggers = new NSMutableArray();
			Enumeration loggerEnum = LogManager.getLoggerRepository().getCurrentLoggers();
			while (loggerEnum.hasMoreElements()) {
				loggers.addObject(loggerEnum.nextElement());
			}
			try {
				_loggers = loggers.sortedArrayUsingComparator(new LoggerUtils.LoggerComparator());
			} catch (NSComparator.ComparisonException e) {
				_logger.error("INTERNAL ERROR: Exception while retreiving list of log4j loggers: ",e);
			}
		}
		return _loggers;
	}
		
	/**
	 * Returns the "effective" logging level for the logger referenced by the
	 * aLogger data member.
	 * @return the string representation of the effective logging level for the
	 * referenced logger.
	 */
	public String loggerLevelName() {
		// The effective level is the logger's own level, or else that of its nearest ancestor with
		// a level set.
		return aLogger.getEffectiveLevel().toString();
	}

	/**
	 * Determines whether the daemon loggers are accessible.
	 * @return <CODE>true</CODE> if the daemon loggers are accessible;
	 * <CODE>false</CODE> otherwise.
	 */
	public boolean daemonLoggersAccessible() {
		return LoggerUtils.daemonLoggersAccessible();
	}

	/**
	 * Determines whether the helpdesk loggers are accessible.
	 * @return <CODE>true</CODE> if the helpdesk loggers are accessible;
	 * <CODE>false</CODE> otherwise.
	 */
	public boolean helpdeskLoggersAccessible() {
		return LoggerUtils.helpdeskLoggersAccessible();
	}
	
	/**
	 * Saves the changes in the ec(), then reloads the stored logger
	 * configuration. If an error occurs, an error message
	 * will be displayed.
	 * @return <CODE>null</CODE> so as to remain on the same page.
	 */
	public WOComponent saveServerPrefs() {
		// Saving must come before reloading, because the reload reads the configuration back from
		// the database. If saveChanges throws, the reload and the message are skipped.
		ec().saveChanges();
		String errorMessages = LoggerUtils.loadStoredLoggerConfiguration((EOObjectStoreCoordinator)ec().rootObjectStore());
		// A null or empty result from the reload means success.
		if (MDSUtils.isEmptyOrNullString(errorMessages)) {
			dialogMessage().displayInfoMessage("Remote server list updated successfully.");
		} else {
			dialogMessage().displayErrorMessage(errorMessages);
		}
		return null;
	}

}
