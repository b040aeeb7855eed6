package com.bravelin.whd;

import org.apache.log4j.Level;

/**
 * Stored level of one log4j logger, restored at start-up.
 */
public class LoggerSetting extends MDSGenericRecord {

    /** The stored level as a log4j Level, or null when none is stored. */
    public Level levelObject() {
        return level() == null ? null : Level.toLevel(level());
    }

    /** Stores the level's name, or clears it for null. */
    public void setLevelObject(Level value) {
        setLevel(value == null ? null : value.toString());
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public String level() {
        return (String)storedValueForKey("level");
    }

    public void setLevel(String value) {
        takeStoredValueForKey(value, "level");
    }
}
