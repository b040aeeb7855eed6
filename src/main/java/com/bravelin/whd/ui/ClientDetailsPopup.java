/*
 * Popup window holding the client editor for the selected client of detailItemDG, opened from
 * a ticket or asset (parentObject, targetType).
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;

public class ClientDetailsPopup extends WOComponent {

    public WODisplayGroup detailItemDG;
    public Object parentObject;
    public int targetType;
    public boolean editMode;
    public boolean firstView;

    public ClientDetailsPopup(WOContext aContext) {
        super(aContext);
    }
}
