package com.bravelin.util;

/**
 * Alternates shaded and unshaded rows of a list: every numberOfRowsBetweenColorChanges rows the
 * shading flips. reset() starts the next render again at the first row.
 */
public class RowColorGenerator {

    private int _numberOfRowsBetweenColorChanges = 1;
    private boolean _startRowShaded = false;
    private int _rowIndex = 0;

    public void setNumberOfRowsBetweenColorChanges(int count) {
        _numberOfRowsBetweenColorChanges = Math.max(1, count);
    }

    /** Whether the first row of the list is shaded. Also restarts at the first row. */
    public void setStartRowShaded(boolean flag) {
        _startRowShaded = flag;
        reset();
    }

    /** Starts again at the first row. */
    public void reset() {
        _rowIndex = 0;
    }

    /** Whether the next row is shaded; each call moves on by one row. */
    public boolean nextRowIsShaded() {
        boolean flipped = ((_rowIndex / _numberOfRowsBetweenColorChanges) % 2) == 1;
        _rowIndex++;
        return flipped != _startRowShaded;
    }
}
