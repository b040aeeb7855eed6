/* Stand-in for the WebObjects class com.webobjects.appserver.WODisplayGroup, written from this project's callers. */
package com.webobjects.appserver;

import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * A list of objects for display: all objects, the ones shown (filtered by the qualifier or by
 * the query values, then sorted), shown a batch at a time, and a selection among them.
 * <p>
 * Query values: {@link #queryMatch()} holds key path to value, {@link #queryOperator()} key path
 * to operator ("=", "&lt;&gt;", "&lt;", "&gt;", "&lt;=", "&gt;=", "contains", "starts with",
 * "ends with", "like", "caseInsensitiveLike"; strings default to a case-insensitive "starts
 * with", other values to "="). {@link #qualifyDisplayGroup()} filters by them in place of the
 * qualifier.
 */
public class WODisplayGroup implements NSKeyValueCoding {

    private NSMutableArray<Object> _allObjects = new NSMutableArray<Object>();
    private NSMutableArray<Object> _displayedObjects = new NSMutableArray<Object>();
    private NSMutableArray<Object> _selectedObjects = new NSMutableArray<Object>();
    private NSArray<EOSortOrdering> _sortOrderings;
    private EOQualifier _qualifier;
    private NSDictionary<String, Object> _activeQueryMatch;
    private NSDictionary<String, Object> _activeQueryOperator;
    private final NSMutableDictionary<String, Object> _queryMatch = new NSMutableDictionary<String, Object>();
    private final NSMutableDictionary<String, Object> _queryOperator = new NSMutableDictionary<String, Object>();
    private int _numberOfObjectsPerBatch = 0;
    private int _currentBatchIndex = 1;
    private boolean _selectsFirstObjectAfterFetch = false;

    public WODisplayGroup() {
    }

    // objects

    public NSArray allObjects() {
        return _allObjects;
    }

    /** Replaces all objects and updates the shown ones; selected objects no longer present are deselected. */
    public void setObjectArray(NSArray objects) {
        _allObjects = objects == null ? new NSMutableArray<Object>() : new NSMutableArray<Object>(objects);
        updateDisplayedObjects();
        if (_selectsFirstObjectAfterFetch && _selectedObjects.count() == 0 && _displayedObjects.count() > 0) {
            setSelectedObject(_displayedObjects.objectAtIndex(0));
        }
    }

    /** The shown objects of the current batch (all shown objects when there are no batches). */
    public NSArray displayedObjects() {
        if (_numberOfObjectsPerBatch <= 0) {
            return _displayedObjects;
        }
        int start = (currentBatchIndex() - 1) * _numberOfObjectsPerBatch;
        int end = Math.min(start + _numberOfObjectsPerBatch, _displayedObjects.count());
        NSMutableArray<Object> batch = new NSMutableArray<Object>();
        for (int i = start; i < end; i++) {
            batch.addObject(_displayedObjects.objectAtIndex(i));
        }
        return batch;
    }

    /** Filters all objects by the qualifier (or query values) and sorts them into the shown objects. */
    public void updateDisplayedObjects() {
        NSArray<Object> shown = _allObjects;
        if (_qualifier != null) {
            shown = EOQualifier.filteredArrayWithQualifier(shown, _qualifier);
        } else if (_activeQueryMatch != null) {
            NSMutableArray<Object> matching = new NSMutableArray<Object>();
            for (Object o : shown) {
                if (_matchesQuery(o)) {
                    matching.addObject(o);
                }
            }
            shown = matching;
        }
        if (_sortOrderings != null && _sortOrderings.count() > 0) {
            shown = EOSortOrdering.sortedArrayUsingKeyOrderArray(shown, _sortOrderings);
        }
        _displayedObjects = new NSMutableArray<Object>(shown);
        NSMutableArray<Object> stillSelected = new NSMutableArray<Object>();
        for (Object o : _selectedObjects) {
            if (_allObjects.containsObject(o)) {
                stillSelected.addObject(o);
            }
        }
        _selectedObjects = stillSelected;
        if (_currentBatchIndex > batchCount()) {
            _currentBatchIndex = Math.max(1, batchCount());
        }
    }

    /** Inserts the object into all objects and the shown ones at the index and selects it. */
    public void insertObjectAtIndex(Object anObject, int anIndex) {
        int shownIndex = Math.max(0, Math.min(anIndex, _displayedObjects.count()));
        _displayedObjects.insertObjectAtIndex(anObject, shownIndex);
        int allIndex = Math.max(0, Math.min(anIndex, _allObjects.count()));
        _allObjects.insertObjectAtIndex(anObject, allIndex);
        setSelectedObject(anObject);
    }

    /** Removes the selected objects from the group; true when something was removed. */
    public boolean deleteSelection() {
        if (_selectedObjects.count() == 0) {
            return false;
        }
        for (Object o : _selectedObjects) {
            _allObjects.removeObject(o);
            _displayedObjects.removeObject(o);
        }
        _selectedObjects = new NSMutableArray<Object>();
        return true;
    }

    // sorting and filtering

    public NSArray sortOrderings() {
        return _sortOrderings;
    }

    public void setSortOrderings(NSArray sortOrderings) {
        _sortOrderings = sortOrderings;
    }

    public EOQualifier qualifier() {
        return _qualifier;
    }

    /** Sets the qualifier that filters the shown objects (it replaces the query values' filter). */
    public void setQualifier(EOQualifier aQualifier) {
        _qualifier = aQualifier;
        _activeQueryMatch = null;
        _activeQueryOperator = null;
    }

    /** Key path to the value shown objects must match. */
    public NSMutableDictionary queryMatch() {
        return _queryMatch;
    }

    /** Key path to the operator used with its query value. */
    public NSMutableDictionary queryOperator() {
        return _queryOperator;
    }

    /** Filters by the query values now set (none: no filter), shows the first batch. */
    public void qualifyDisplayGroup() {
        _qualifier = null;
        _activeQueryMatch = _queryMatch.count() == 0 ? null : new NSDictionary<String, Object>(_queryMatch);
        _activeQueryOperator = new NSDictionary<String, Object>(_queryOperator);
        _currentBatchIndex = 1;
        updateDisplayedObjects();
    }

    /** Without a data source the objects are already here: filters them as qualifyDisplayGroup does. */
    public void qualifyDataSource() {
        qualifyDisplayGroup();
    }

    private boolean _matchesQuery(Object o) {
        for (Map.Entry<String, Object> e : _activeQueryMatch.entrySet()) {
            Object wanted = e.getValue();
            if (wanted == null || wanted == NSKeyValueCoding.NullValue) {
                continue;
            }
            Object op = _activeQueryOperator.objectForKey(e.getKey());
            Object value = NSKeyValueCodingAdditions.Utility.valueForKeyPath(o, e.getKey());
            if (!_matches(value, op == null ? null : op.toString(), wanted)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static boolean _matches(Object value, String op, Object wanted) {
        if (op == null) {
            op = (wanted instanceof String) ? "starts with" : "=";
        }
        if (wanted instanceof String && !"=".equals(op) && !"<>".equals(op) && !"!=".equals(op)
                && !op.startsWith("<") && !op.startsWith(">")) {
            String v = value == null ? "" : value.toString().toLowerCase();
            String w = ((String) wanted).toLowerCase();
            switch (op) {
            case "contains": return v.contains(w);
            case "starts with": return v.startsWith(w);
            case "ends with": return v.endsWith(w);
            case "like":
                return value != null && Pattern.compile(_wildcardRegex((String) wanted), Pattern.DOTALL).matcher(value.toString()).matches();
            case "caseInsensitiveLike":
                return Pattern.compile(_wildcardRegex(w), Pattern.DOTALL).matcher(v).matches();
            default:
                throw new IllegalArgumentException("Unknown query operator '" + op + "'");
            }
        }
        int cmp;
        if ("=".equals(op)) {
            return _equal(value, wanted);
        }
        if ("<>".equals(op) || "!=".equals(op)) {
            return !_equal(value, wanted);
        }
        if (value == null) {
            return false;
        }
        if (value instanceof Number && wanted instanceof Number) {
            cmp = Double.compare(((Number) value).doubleValue(), ((Number) wanted).doubleValue());
        } else if (value instanceof Comparable) {
            cmp = ((Comparable<Object>) value).compareTo(wanted);
        } else {
            return false;
        }
        switch (op) {
        case "<": return cmp < 0;
        case ">": return cmp > 0;
        case "<=": return cmp <= 0;
        case ">=": return cmp >= 0;
        default: throw new IllegalArgumentException("Unknown query operator '" + op + "'");
        }
    }

    private static boolean _equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    private static String _wildcardRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    // batches

    public int numberOfObjectsPerBatch() {
        return _numberOfObjectsPerBatch;
    }

    /** Objects per batch; 0 shows all objects at once. Shows the first batch. */
    public void setNumberOfObjectsPerBatch(int count) {
        _numberOfObjectsPerBatch = Math.max(0, count);
        _currentBatchIndex = 1;
    }

    /** The number of batches (at least 1). */
    public int batchCount() {
        if (_numberOfObjectsPerBatch <= 0 || _displayedObjects.count() == 0) {
            return 1;
        }
        return (_displayedObjects.count() + _numberOfObjectsPerBatch - 1) / _numberOfObjectsPerBatch;
    }

    /** The shown batch, from 1. */
    public int currentBatchIndex() {
        return Math.min(Math.max(1, _currentBatchIndex), batchCount());
    }

    public void setCurrentBatchIndex(int index) {
        _currentBatchIndex = Math.min(Math.max(1, index), batchCount());
    }

    // selection

    public NSArray selectedObjects() {
        return _selectedObjects;
    }

    public void setSelectedObjects(NSArray objects) {
        _selectedObjects = objects == null ? new NSMutableArray<Object>() : new NSMutableArray<Object>(objects);
    }

    /** The first selected object, or null. */
    public Object selectedObject() {
        return _selectedObjects.count() == 0 ? null : _selectedObjects.objectAtIndex(0);
    }

    /** Selects just this object (null clears the selection). */
    public void setSelectedObject(Object anObject) {
        _selectedObjects = new NSMutableArray<Object>();
        if (anObject != null) {
            _selectedObjects.addObject(anObject);
        }
    }

    public void clearSelection() {
        _selectedObjects = new NSMutableArray<Object>();
    }

    /** Selects the shown object after the selected one (wrapping to the first); returns null. */
    public Object selectNext() {
        _selectRelative(1);
        return null;
    }

    /** Selects the shown object before the selected one (wrapping to the last); returns null. */
    public Object selectPrevious() {
        _selectRelative(-1);
        return null;
    }

    private void _selectRelative(int step) {
        int n = _displayedObjects.count();
        if (n == 0) {
            return;
        }
        Object selected = selectedObject();
        int index = selected == null ? -1 : _displayedObjects.indexOfObject(selected);
        int next;
        if (index < 0) {
            next = step > 0 ? 0 : n - 1;
        } else {
            next = ((index + step) % n + n) % n;
        }
        setSelectedObject(_displayedObjects.objectAtIndex(next));
        if (_numberOfObjectsPerBatch > 0) {
            _currentBatchIndex = next / _numberOfObjectsPerBatch + 1;
        }
    }

    public boolean selectsFirstObjectAfterFetch() {
        return _selectsFirstObjectAfterFetch;
    }

    public void setSelectsFirstObjectAfterFetch(boolean flag) {
        _selectsFirstObjectAfterFetch = flag;
    }

    // key-value coding

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }
}
