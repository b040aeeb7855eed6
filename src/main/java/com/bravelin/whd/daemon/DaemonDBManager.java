/*
 * Keeps one shared editing context for the daemons and rebuilds it only when the saved database
 * connection changes. isOkayToUseDatabase compares the saved connection dictionary with the one
 * last loaded. On a change it validates the connection, reloads models, checks the schema, then
 * creates a fresh context and loads the logger settings. Callers must ask for
 * defaultEditingContext after this check, since the context object may have been replaced.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskDBLoader;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

/**
 * A class for setting up and retrieving the default editing context
 * used by the daemons.
 *
 */
public class DaemonDBManager {

    /**
     * The logger to use.
     */
    protected static Logger _logger = LoggerUtils.getLogger(DaemonDBManager.class);

    /**
     * The shared instance of the manager.
     */
    public static DaemonDBManager mgr = new DaemonDBManager();

    /**
     * Previous connection dictionary -- used to
     * determine if a prototype reload needs to be done.
     */
    private NSDictionary _prevConnectionDict = null;

    /**
     * The default editing context.
     */
    private EOEditingContext _ec = null;

    /**
     * Connects to the db (if needed) and returns
     * true if was succesful, false otherwise.
     *
     * @return true if was okay to use database.
     */
    public synchronized boolean isOkayToUseDatabase() {
        // Starts true, so an unchanged connection returns true without any further checks.
        boolean validDbConn = true;

        MDSDatabaseConnectionDescriptors controller = new MDSDatabaseConnectionDescriptors();
        // Read fresh on each call, so a connection saved elsewhere is picked up by the next daemon
        // run.
        MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor selectedDescriptor = controller.currentlySavedDescriptor();

        // make sure is a valid connection.
        if ((_prevConnectionDict == null) || (! _prevConnectionDict.equals(selectedDescriptor.connectionDictionary()))) {
            if (! MDSDatabaseConnectionDescriptors.isValidDBConnection()) {
                validDbConn = false;
            } else {
                // Need to reload the models.
                _logger.info("Loading models for new database connection...");
                // Models are loaded before the schema check; if that check fails,
                // _prevConnectionDict is left unchanged and the whole sequence runs again on the
                // next call.
                HelpDeskDBLoader.loadModelsWithPrototypeReplacement();

                // make sure the database is up to date
                if (! DatabaseInfo.dbIsUpToDate()) {
                    validDbConn = false;
                } else {
                    _prevConnectionDict = selectedDescriptor.connectionDictionary();
                    // Replaces any earlier context; save conflicts on the new one are resolved by
                    // refaulting.
                    _ec = MDSEditingContext.newEditingContext("daemonDBManagerEc");
                    ((MDSEditingContext)_ec).useRefaultingToResolveSaveConflicts();

                    // load the logging configuration
                    LoggerUtils.loadStoredLoggerConfiguration((EOObjectStoreCoordinator)_ec.rootObjectStore());
                }
            }
        }

        return validDbConn;
    }

    public EOEditingContext defaultEditingContext() {
        // Null until the first successful check.
        return _ec;
    }


}
