/* Stand-in for the WebObjects class com.webobjects.appserver._private.WODynamicGroup, written from this project's callers. */
package com.webobjects.appserver._private;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of elements handled one after another. No templates are parsed here, so a component's
 * template is the shared empty group.
 */
public class WODynamicGroup extends WOElement {

    private static final WODynamicGroup _emptyGroup = new WODynamicGroup(Collections.<WOElement>emptyList());

    private final List<WOElement> _children;

    public WODynamicGroup(List<WOElement> children) {
        _children = new ArrayList<WOElement>(children);
    }

    /** The group with no elements. */
    public static WODynamicGroup EmptyGroup() {
        return _emptyGroup;
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        for (WOElement e : _children) {
            e.takeValuesFromRequest(aRequest, aContext);
        }
    }

    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        for (WOElement e : _children) {
            WOActionResults r = e.invokeAction(aRequest, aContext);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        for (WOElement e : _children) {
            e.appendToResponse(aResponse, aContext);
        }
    }
}
