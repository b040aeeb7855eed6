/*
 * Exposes two values bound into this configuration panel component by its parent, the discovery
 * connection and the display-group item handler, each read fresh through the component binding on
 * every call.
 */
package com.bravelin.whd.discovery.ard;

import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.webobjects.appserver.WOContext;

public class ARDConfigPanelExtensions extends MDSPlugInComponent
{
    public ARDConfigPanelExtensions (WOContext aContext)
    {
        super(aContext);
    }

    public DiscoveryConnection discoveryConnection ()
    {
        return (DiscoveryConnection) valueForBinding("discoveryConnection");
    }

    public DisplayGroupItemHandler displayGroupItemHandler ()
    {
        return (DisplayGroupItemHandler) valueForBinding("displayGroupItemHandler");
    }
}
