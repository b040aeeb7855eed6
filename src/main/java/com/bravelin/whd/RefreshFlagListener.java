package com.bravelin.whd;

/**
 * Registered with RefreshFlagHandler; told to drop its cached data when the shared lists of its
 * subscriber (custom field definitions, imported clients...) change.
 */
public interface RefreshFlagListener {

    /** Drops the cached data so that it is rebuilt on next use. */
    public void performRefresh();
}
