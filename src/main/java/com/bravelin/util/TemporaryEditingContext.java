package com.bravelin.util;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;

import org.apache.log4j.Logger;

/**
 * Runs a piece of work in a fresh, locked editing context on the given object store coordinator,
 * and disposes of the context afterwards, whatever happens. Records created there reach other
 * contexts only once the work saves them.
 */
public class TemporaryEditingContext {
    private static Logger _logger = LoggerUtils.getLogger(TemporaryEditingContext.class);

    /** The work to run with the temporary context. */
    public static abstract class Client {
        public abstract void executeWithEditingContext(EOEditingContext ec) throws Throwable;
    }

    /** Runs the client's work; anything it throws reaches the caller. */
    public static void execute(EOObjectStoreCoordinator osc, Client client) throws Throwable {
        MDSEditingContext ec = new MDSEditingContext(osc, "temporaryEc");
        ec.lock();
        try {
            client.executeWithEditingContext(ec);
        } finally {
            ec.unlock();
            ec.dispose();
            _logger.debug("Disposed of temporary editing context.");
        }
    }
}
