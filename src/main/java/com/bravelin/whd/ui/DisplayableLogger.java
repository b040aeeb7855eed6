/*
 * Wraps a log4j logger with a display name and child wrappers so a page can show and change logger
 * levels as a tree. setLevel changes the live logger and records the change in a LoggerSetting row
 * in the given editing context. It also clears the explicit level of every descendant so they
 * inherit the new one. A Flag shared among wrappers lets only the first setLevel call through it
 * take effect.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.LoggerSetting;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Wraps {@link org.apache.log4j.Logger} instances
 * for display in user interface components.
 *
 */
public class DisplayableLogger {

	/** Mutable boolean holder that can be shared between loggers. */
	public static class Flag { public boolean flag; public Flag(boolean aFlag) { this.flag = aFlag; } }

	protected static Logger _logger = LoggerUtils.getLogger(DisplayableLogger.class);


	////////////////////////////////////////////

	//  Attributes

	////////////////////////////////////////////

	public boolean isExpanded;
	public Logger logger;
	public String name;
	/**
	 * Expected to hold DisplayableLogger instances, since setLevel and _setLevelToNull cast each
	 * element; null marks a leaf.
	 */
	public NSArray children;
	public DisplayableLogger aChild;

	/**
	 * Shared by every wrapper built with the same Flag. Once setLevel sets it to true, later
	 * setLevel calls on those wrappers do nothing, and nothing in this class clears it.
	 */
	private Flag _hasChangedAlreadyFlag;


	////////////////////////////////////////////

	//  Logic

	////////////////////////////////////////////

	public DisplayableLogger(String name, org.apache.log4j.Logger logger, Flag flag, NSArray children) {
		this.name = name;
		this.logger = logger;
		this.children = children;
		_hasChangedAlreadyFlag = flag;
	}

	public String loggerLevelName() {
		// Uses the effective level, so a logger with no level of its own shows the level it
		// inherits from its nearest ancestor.
		return logger.getEffectiveLevel().toString();
	}

	public Integer level() {
		return new Integer(logger.getEffectiveLevel().toInt());
	}

	public void setLevel(EOEditingContext ec, Integer level) {

		if (!_hasChangedAlreadyFlag.flag) {

			// Actually set the level here
			Level newLevel = Level.toLevel(level);

			// Level.toLevel maps an int it does not know to DEBUG, so 20000 gives INFO but 12345
			// gives DEBUG.
			logger.setLevel(newLevel);
			LoggerSetting loggerSetting = loggerSettingObjectForLoggerNamed(ec, logger.getName());
			loggerSetting.setLevelObject(newLevel);

			// Logging at _logger's own effective level means this message is always emitted.
			_logger.log(_logger.getEffectiveLevel(),
							   "Setting log level of " + name + " (" + logger.getName() + ") to " + newLevel);

			if (children != null) {
				// Children get a null level rather than the new one, so they inherit it from this
				// logger. The recursion clears the whole subtree, both in memory and in the
				// LoggerSetting rows.
				Enumeration childrenEnum = children.objectEnumerator();
				while (childrenEnum.hasMoreElements()) {
					DisplayableLogger aChild = (DisplayableLogger)childrenEnum.nextElement();
					aChild._setLevelToNull(ec);
				}
			} else {
				_logger.debug("    (" + name + " has no children)");
			}

			// Only the first call through the shared flag changes any levels.
			_hasChangedAlreadyFlag.flag = true;
		}
	}

	private void _setLevelToNull(EOEditingContext ec) {
		logger.setLevel(null);
		LoggerSetting loggerSetting = loggerSettingObjectForLoggerNamed(ec, logger.getName());
		loggerSetting.setLevelObject(null);
		if (children != null) {
			Enumeration childrenEnum = children.objectEnumerator();
			while (childrenEnum.hasMoreElements()) {
				DisplayableLogger aChild = (DisplayableLogger)childrenEnum.nextElement();
				aChild._setLevelToNull(ec);
			}
		} else {
			return;
		}
	}

	private void _setLevelInDatabaseForLogger(EOEditingContext ec,
											  Level level,
											  org.apache.log4j.Logger aLogger) {

	}

	/**
	 * Finds the LoggerSetting whose primary key is the logger name. If there is none, it inserts a
	 * new named one into ec without saving, so it is stored only when the caller saves the
	 * context. Returns null when more than one row matches.
	 */
	private static synchronized LoggerSetting loggerSettingObjectForLoggerNamed(final EOEditingContext ec,
																				final String loggerName) {
		_logger.info("Retrieving logger setting for logger " + loggerName + " . . .");

		LoggerSetting aLoggerSetting = null;
		try {

			aLoggerSetting = (LoggerSetting)EOUtilities.objectWithPrimaryKeyValue(ec,
																				  "LoggerSetting",
																				  loggerName);
		} catch (EOObjectNotAvailableException ex) {
			// Not stored yet, so create it
			_logger.warn("Could not find logger: " + loggerName + " in database.  Creating . . . ");

			aLoggerSetting = (LoggerSetting)EOUtilities.createAndInsertInstance(ec, "LoggerSetting");
			aLoggerSetting.setName(loggerName);
		} catch (EOUtilities.MoreThanOneException ex) {
			_logger.error("Found more than one logger with name: " + loggerName + '!');
		}
		return aLoggerSetting;
	}

}
