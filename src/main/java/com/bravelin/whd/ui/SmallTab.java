/*
 * Renders a small navigation tab whose look and click behaviour come entirely from bindings read
 * on demand. During rendering, the selected and disabled bindings pick one of three sets of CSS
 * ids, which the template reads from the public fields. Clicking runs tabAction, which hands the
 * bound action name to the parent component.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

public class SmallTab extends WOComponent {
    public String leftCssId;
    public String centerCssId;
    public String rightCssId;
    public String shadowCssId;

    public SmallTab(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Disabled takes precedence over selected, so a tab bound with both true gets the Disabled
     * ids. The three branches cover every combination, so the fields are always set before the
     * template reads them.
     */
    public void appendToResponse(WOResponse response, WOContext context) {
        // If this tab was selected, set CCS classes to "down"...
        if (selected() & !disabled()) {
            leftCssId = "navSmallLeftDown";
            centerCssId = "navSmallCenterDown";
            rightCssId = "navSmallRightDown";
            shadowCssId = "smallTabShadow";
        } else if (!selected() & !disabled()) {
            leftCssId = "navSmallLeftUp";
            centerCssId = "navSmallCenterUp";
            rightCssId = "navSmallRightUp";
            shadowCssId = "smallTabShadow";
        } else if (disabled()) {
            leftCssId = "navSmallLeftDisabled";
            centerCssId = "navSmallCenterDisabled";
            rightCssId = "navSmallRightDisabled";
            shadowCssId = "smallTabShadowDisabled";
        }

        super.appendToResponse(response, context);
    }

    public boolean omitLink() {
        return (Boolean.TRUE.equals(valueForBinding("omitLink")));
    }

    public boolean doSubmit() {
        boolean doSubmit = false;
        if (Boolean.TRUE.equals(valueForBinding("doSubmit")))
            doSubmit = true;
        return doSubmit;
    }

    public boolean disabled() {
        // A missing or null binding counts as false, just as it does for selected, omitLink and
        // doSubmit.
        Boolean disabledFlag = (Boolean) valueForBinding("disabled");
        if ((disabledFlag != null) && (disabledFlag.booleanValue()))
            return true;
        else
            return false;
    }

    public boolean selected() {
        Boolean selectedFlag = (Boolean) valueForBinding("selected");
        if ((selectedFlag != null) && (selectedFlag.booleanValue()))
            return true;
        else
            return false;
    }

    public String parentAction() {
        return (String) valueForBinding("parentAction");
    }

    /**
     * Returns null so the current page is redrawn after the parent's action runs.
     */
    public WOComponent tabAction() {
        performParentAction(parentAction());
        return null;
    }

}
