package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

/**
 * A component that generates a link to a Google map for the bound location or client.
 */

public class GoogleMapLink extends WOComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(GoogleMapLink.class);
    private static String _LOCATION = "location";
    private static String _CLIENT = "client";

    public GoogleMapLink(WOContext context)
    {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false;}

    private Location location() {
      return (Location) valueForBinding(_LOCATION);
    }
    private Client client() {
      return (Client) valueForBinding(_CLIENT);
    }
    private String googleMapLinkForLocation() {
        Location aLocation = location();
        String link = "";
        if (aLocation.address() != null)
            link = link + aLocation.address().replace(' ', '+');
        if (aLocation.city() != null)
            link = link + ",+" + aLocation.city().replace(' ', '+');
        if (aLocation.state() != null)
            link = link + ",+" + aLocation.state().replace(' ', '+');
        if (aLocation.postalCode() != null)
            link = link + ",+" + aLocation.postalCode().replace(' ', '+');
        if (aLocation.country() != null)
            link = link + ",+" + aLocation.country().replace(' ', '+');
        link = link + ",+(" + aLocation.locationName().replace(' ', '+') + ")";
    	return link;
    }
    private String googleMapLinkForClient() {
        Client aClient = client();
        String link = "";
        if (aClient.address() != null)
            link = link + aClient.address().replace(' ', '+');
        if (aClient.city() != null)
            link = link + ",+" + aClient.city().replace(' ', '+');
        if (aClient.state() != null)
            link = link + ",+" + aClient.state().replace(' ', '+');
        if (aClient.zip() != null)
            link = link + ",+" + aClient.zip().replace(' ', '+');
        link = link + ",+(" + aClient.firstName() + "+" + aClient.lastName() + ")";
    	return link;
    }
    public String googleMapLink() {
        
        if (client() != null)
    	  return this.googleMapLinkForClient();
        else
          return this.googleMapLinkForLocation();
        
    }
    public boolean buttonVisible() {
    	if (location() == null && client() == null) return false;
        if (client() != null && client().showMapButton()) return true;
    	if (location() != null && location().showMapButton()) return true;
        return false;
    }
}
