package com.bravelin.util;

import com.bravelin.whd.LoggerSetting;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;

import java.util.Enumeration;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;

/**
 * log4j 1.2 loggers of the programs. Each class logs through a logger named after the program's
 * root logger (see LoggerInfo) followed by the class name, e.g.
 * "whd.helpdesk.com.bravelin.whd.ui.Main", so the levels of a whole program or package can be set
 * at once. Levels chosen on the logger levels page are stored as LoggerSetting rows (name and
 * level) and applied by loadStoredLoggerConfiguration.
 */
public class LoggerUtils {

    /** Layout of the console output: date, level, logger, nested diagnostic context, message. */
    public static final String LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5p %c %x - %m%n";

    private static boolean _loggersInitialized = false;
    private static boolean _isLoggerConfigurationLoadedFromDatabase = false;

    /**
     * Returns the logger of the class, below the program's root logger. The loggers are set up
     * first if needed.
     */
    public static Logger getLogger(Class aClass) {
        initLoggers();
        return Logger.getLogger(LoggerInfo.appName() + "." + aClass.getName());
    }

    /**
     * Sets up log4j once: when no configuration gave the root logger an appender, the output goes
     * to the console with LOG_PATTERN, and the program's root logger starts at INFO.
     */
    public static synchronized void initLoggers() {
        if (_loggersInitialized) {
            return;
        }
        _loggersInitialized = true;
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout(LOG_PATTERN)));
            root.setLevel(Level.WARN);
        }
        Logger appRoot = Logger.getLogger(LoggerInfo.appName());
        if (appRoot.getLevel() == null) {
            appRoot.setLevel(Level.INFO);
        }
    }

    /**
     * Starts the nested diagnostic context of the current thread: a thread with an empty context
     * gets its thread name as base entry, so every log line can be tied to the thread (request
     * worker or daemon timer) that wrote it.
     */
    public static void initNdcIfNecessary() {
        if (NDC.getDepth() == 0) {
            NDC.push(Thread.currentThread().getName());
        }
    }

    /** True once loadStoredLoggerConfiguration has read the stored levels. */
    public static boolean isLoggerConfigurationLoadedFromDatabase() {
        return _isLoggerConfigurationLoadedFromDatabase;
    }

    /**
     * Applies the levels stored as LoggerSetting rows to the live loggers (a row without a level
     * makes its logger inherit again). Returns null when every row was applied, else the error
     * messages, one per line.
     */
    public static synchronized String loadStoredLoggerConfiguration(EOObjectStoreCoordinator osc) {
        Logger logger = getLogger(LoggerUtils.class);
        StringBuilder errors = new StringBuilder();
        EOEditingContext ec = new EOEditingContext(osc);
        ec.lock();
        try {
            NSArray settings = ec.objectsWithFetchSpecification(new EOFetchSpecification("LoggerSetting", null, null));
            for (Enumeration settingsEnum = settings.objectEnumerator(); settingsEnum.hasMoreElements(); ) {
                LoggerSetting aSetting = (LoggerSetting)settingsEnum.nextElement();
                try {
                    String name = aSetting.name();
                    if (MDSUtils.isEmptyOrNullString(name)) {
                        errors.append("Logger setting without a name was ignored.\n");
                        continue;
                    }
                    Level level = aSetting.levelObject();
                    Logger.getLogger(name).setLevel(level);
                    logger.debug("Logger " + name + " set to " + level);
                } catch (Exception e) {
                    errors.append("Could not apply logger setting " + aSetting + ": " + MDSUtils.beautifiedMessageForThrowable(e) + "\n");
                }
            }
            _isLoggerConfigurationLoadedFromDatabase = true;
        } catch (Exception e) {
            logger.error("Error while loading the stored logger configuration: " + e, e);
            errors.append("Could not load the stored logger configuration: " + MDSUtils.beautifiedMessageForThrowable(e) + "\n");
        } finally {
            ec.unlock();
            ec.dispose();
        }
        return (errors.length() == 0) ? null : errors.toString();
    }

    /** True when the daemon program's loggers exist in this JVM. */
    public static boolean daemonLoggersAccessible() {
        return LogManager.exists(LoggerInfo.DAEMON_APP_NAME) != null;
    }

    /** True when the help desk program's loggers exist in this JVM. */
    public static boolean helpdeskLoggersAccessible() {
        return LogManager.exists(LoggerInfo.HELPDESK_APP_NAME) != null;
    }

    /** Orders log4j loggers by name. */
    public static class LoggerComparator extends NSComparator {
        public int compare(Object left, Object right) throws NSComparator.ComparisonException {
            if (!(left instanceof Logger) || !(right instanceof Logger)) {
                throw new NSComparator.ComparisonException("LoggerComparator compares log4j loggers only: " + left + ", " + right);
            }
            int result = ((Logger)left).getName().compareTo(((Logger)right).getName());
            return (result < 0) ? NSComparator.OrderedAscending : ((result > 0) ? NSComparator.OrderedDescending : NSComparator.OrderedSame);
        }
    }
}
