/*
 * Tabbed container for approval processes and problem assignment; it only holds the selected tab's
 * index and name for its template.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * This component renders the tabbed view for approval processes and problem assignment
 */
public class ApprovalsContainer extends WOComponent {

	public int selectedTabIndex;
	public String selectedTabName;
	
    public ApprovalsContainer(WOContext context) {
        super(context);
    }

}
