/*
 * Holds the label and end-position flags of a tab with no action; the public setters let bindings
 * push displayText, isLeftEnd and isRightEnd straight into the fields the template reads.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class SmallTabDisabled extends WOComponent {
    public boolean isLeftEnd;
    public boolean isRightEnd;
    public String displayText;

    public SmallTabDisabled(WOContext context) {
        super(context);
    }

    public void setDisplayText(String newDisplayText) {
        displayText = newDisplayText;
    }

    public void setIsLeftEnd(boolean newIsLeftEnd) {
        isLeftEnd = newIsLeftEnd;
    }

    public void setIsRightEnd(boolean newIsRightEnd) {
        isRightEnd = newIsRightEnd;
    }
}
