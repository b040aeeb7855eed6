package com.bravelin.util;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;

import org.apache.log4j.Logger;

/**
 * The project's editing context. It carries a name that shows in the log (so each context can be
 * told apart), and it can resolve save conflicts by refaulting: when a save fails, its unchanged
 * records are refaulted so that they show what other contexts saved, and the failure is passed on.
 */
public class MDSEditingContext extends EOEditingContext {
    private static Logger _logger = LoggerUtils.getLogger(MDSEditingContext.class);

    private final String _name;
    private boolean _refaultsToResolveSaveConflicts = false;

    public MDSEditingContext(EOObjectStore parentStore, String name) {
        super(parentStore);
        _name = name;
        _logger.debug("Created editing context " + this);
    }

    /** A new context on the shared object store. */
    public static MDSEditingContext newEditingContext(String name) {
        return new MDSEditingContext(EOObjectStoreCoordinator.defaultCoordinator(), name);
    }

    /** A new context nested in the parent context: its saves go to the parent. */
    public static MDSEditingContext newEditingContext(EOEditingContext parentEc) {
        return newEditingContext(parentEc, "nested in " + parentEc);
    }

    /** A new named context nested in the parent context. */
    public static MDSEditingContext newEditingContext(EOEditingContext parentEc, String name) {
        return new MDSEditingContext(parentEc, name);
    }

    public String name() {
        return _name;
    }

    /** From now on, a failed save refaults the unchanged records before the failure is passed on. */
    public void useRefaultingToResolveSaveConflicts() {
        _refaultsToResolveSaveConflicts = true;
    }

    public void saveChanges() {
        try {
            super.saveChanges();
        } catch (RuntimeException e) {
            if (_refaultsToResolveSaveConflicts) {
                _logger.warn("Save failed in " + this + "; refaulting its objects: " + e);
                refaultAllObjects();
            }
            throw e;
        }
    }

    public String toString() {
        return "<MDSEditingContext '" + _name + "' " + super.toString() + ">";
    }
}
