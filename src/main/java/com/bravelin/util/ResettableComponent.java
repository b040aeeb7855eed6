package com.bravelin.util;

import com.webobjects.appserver.WOComponent;

/**
 * A component that its container can return to its initial state (for instance when its tab is
 * selected again).
 */
public interface ResettableComponent {

    /** Resets the component; returns the page to show, or null to stay on the same page. */
    public WOComponent resetComponent();
}
