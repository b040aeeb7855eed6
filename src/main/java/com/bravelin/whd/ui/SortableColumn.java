/*
 * One sortable column of a ListPanel: selecting it sorts the list by the column's key, and
 * selecting the column the list is already sorted by flips the direction.
 */
package com.bravelin.whd.ui;

public class SortableColumn {

    private final ListPanel _listPanel;
    private final String _sortKey;

    public SortableColumn(ListPanel listPanel, String sortKey) {
        _listPanel = listPanel;
        _sortKey = sortKey;
    }

    /** Whether the list is sorted by this column. */
    public boolean isCurrentSelection() {
        return _listPanel != null && _sortKey != null && _sortKey.equals(_listPanel.sortKey());
    }

    /** Direction of the list when sorted by this column; other columns show ascending. */
    public boolean isAscending() {
        return !isCurrentSelection() || _listPanel.isAscending();
    }

    /** Sorts by this column: flips the direction when it is already the sort column. */
    public void select() {
        if (_listPanel == null || _sortKey == null) {
            return;
        }
        if (isCurrentSelection()) {
            _listPanel.sortBy(_sortKey, !_listPanel.isAscending());
        } else {
            _listPanel.sortBy(_sortKey, true);
        }
    }

    /** Sorts by this column in the list's present direction (applies a kept sorting). */
    public void selectNoToggle() {
        if (_listPanel == null || _sortKey == null) {
            return;
        }
        _listPanel.sortBy(_sortKey, isCurrentSelection() ? _listPanel.isAscending() : true);
    }
}
