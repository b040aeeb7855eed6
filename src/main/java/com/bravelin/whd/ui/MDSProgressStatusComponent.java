/*
 * Tells a progress display to show an indeterminate bar unless a status binding exists with a
 * nonzero stopCount; a null status or a stopCount of 0 both count as indeterminate.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSProgressStatus;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class MDSProgressStatusComponent extends WOComponent {
    public MDSProgressStatusComponent(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {return false;}
    
    public boolean isIndeterminate() {
        MDSProgressStatus status = (MDSProgressStatus)valueForBinding("status");
        
        if ( (status != null) && (status.stopCount != 0) ) {
            return false;
        } else {
            return true;
        }
    }
}
