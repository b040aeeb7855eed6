/*
 * Sorting state of one named list (ticket search, locations, vendors...): the key the list is
 * sorted by and the direction. The state is kept per list name in the tech's sortPrefs, so a list
 * comes back sorted as the tech left it, and it is applied to the list's display group.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class ListPanel {
    private static Logger _logger = LoggerUtils.getLogger(ListPanel.class);

    private static final String _SORT_KEY = "sortKey";
    private static final String _ASCENDING_KEY = "ascending";

    private final String _name;
    private final Tech _tech;
    private final WODisplayGroup _displayGroup;

    private String _sortKey;
    private boolean _ascending = true;

    /**
     * @param name the list's name, under which its sorting is kept
     * @param tech the tech whose sort preferences hold it (may be null)
     * @param displayGroup the list's objects
     * @param session the session the list is shown in (its tech is the one given)
     */
    public ListPanel(String name, Tech tech, WODisplayGroup displayGroup, Session session) {
        _name = name;
        _tech = tech;
        _displayGroup = displayGroup;
        if (_tech != null) {
            Object saved = _tech.sortPrefsDict().objectForKey(_name);
            if (saved instanceof NSDictionary) {
                NSDictionary dict = (NSDictionary) saved;
                _sortKey = (String) dict.objectForKey(_SORT_KEY);
                _ascending = !"N".equals(dict.objectForKey(_ASCENDING_KEY));
            }
        }
    }

    public String name() {
        return _name;
    }

    public WODisplayGroup displayGroup() {
        return _displayGroup;
    }

    /** The key the list is sorted by, or null when it was never sorted. */
    public String sortKey() {
        return _sortKey;
    }

    public boolean isAscending() {
        return _ascending;
    }

    /** Sorts the list by the key in the direction given, and keeps that as the tech's choice. */
    public void sortBy(String key, boolean ascending) {
        boolean changed = !key.equals(_sortKey) || ascending != _ascending;
        _sortKey = key;
        _ascending = ascending;
        if (_displayGroup != null) {
            _displayGroup.setSortOrderings(new NSArray(EOSortOrdering.sortOrderingWithKey(key,
                    ascending ? EOSortOrdering.CompareCaseInsensitiveAscending : EOSortOrdering.CompareCaseInsensitiveDescending)));
            _displayGroup.updateDisplayedObjects();
        }
        if (changed && _tech != null) {
            _saveSortPrefs();
        }
    }

    private void _saveSortPrefs() {
        NSMutableDictionary entry = new NSMutableDictionary();
        entry.setObjectForKey(_sortKey, _SORT_KEY);
        entry.setObjectForKey(_ascending ? "Y" : "N", _ASCENDING_KEY);
        NSMutableDictionary prefs = _tech.sortPrefsDict();
        prefs.setObjectForKey(entry, _name);
        EOEditingContext ec = _tech.editingContext();
        try {
            _tech.setSortPrefs(MDSDictionaryConverter.dataForSerializableObject(prefs));
            if (ec != null) {
                ec.saveChanges();
            }
        } catch (RuntimeException e) {
            _logger.error("Could not save the sorting of list " + _name + ": " + e, e);
            if (ec != null) {
                ec.revert();
            }
        }
    }
}
