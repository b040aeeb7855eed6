package com.bravelin.whd;


/**
 * A record that can be checked in a list so that a bulk action is applied to it.
 */
public interface BulkActionTarget {

    public boolean selectedForBulkAction();
    public void setSelectedForBulkAction(boolean value);

}
