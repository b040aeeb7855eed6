/* Stand-in for the WebObjects class com.webobjects.appserver.WOElement, written from this project's callers. */
package com.webobjects.appserver;

/**
 * A part of a page that takes part in the three request phases.
 */
public abstract class WOElement {

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    }

    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        return null;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    }
}
