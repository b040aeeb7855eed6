/*
 * Builds the address text for a map link from a bound client or location, and decides whether the
 * map button appears. Each address part that is present is URL-encoded and joined to the others
 * with ",+", and a name in parentheses is appended at the end. A bound client takes precedence
 * over a location.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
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

    /**
     * Bindings are not synchronized into fields; the client and location values are read on
     * demand.
     */
    public boolean synchronizesVariablesWithBindings() { return false;}

    private Location location() {
      return (Location) valueForBinding(_LOCATION);
    }
    private Client client() {
      return (Client) valueForBinding(_CLIENT);
    }
    /**
     * Parts that are null are skipped, but the separator belongs to the following part. For
     * example, with no address, city "Boston", state "MA" and name "HQ", the result is
     * ",+Boston,+MA,+(HQ)".
     */
    private String googleMapLinkForLocation() {
        Location aLocation = location();
        String link = "";
        if (aLocation.address() != null)
            link = link + MDSUtils.urlEncode(aLocation.address());
        if (aLocation.city() != null)
            link = link + ",+" + MDSUtils.urlEncode(aLocation.city());
        if (aLocation.state() != null)
            link = link + ",+" + MDSUtils.urlEncode(aLocation.state());
        if (aLocation.postalCode() != null)
            link = link + ",+" + MDSUtils.urlEncode(aLocation.postalCode());
        if (aLocation.country() != null)
            link = link + ",+" + MDSUtils.urlEncode(aLocation.country());
        link = link + ",+(" + MDSUtils.urlEncode(aLocation.locationName()) + ")";
    	return link;
    }
    private String googleMapLinkForClient() {
        Client aClient = client();
        String link = "";
        if (aClient.address() != null)
            link = link + MDSUtils.urlEncode(aClient.address());
        if (aClient.city() != null)
            link = link + ",+" + MDSUtils.urlEncode(aClient.city());
        if (aClient.state() != null)
            link = link + ",+" + MDSUtils.urlEncode(aClient.state());
        if (aClient.zip() != null)
            link = link + ",+" + MDSUtils.urlEncode(aClient.zip());
        // The client's first and last name, joined by a space, form the label in parentheses.
        link = link + ",+(" + MDSUtils.urlEncode(aClient.firstName() + " " + aClient.lastName()) + ")";
    	return link;
    }
    public String googleMapLink() {
        
        // When both are bound, only the client's address is used.
        if (client() != null)
    	  return this.googleMapLinkForClient();
        else
          return this.googleMapLinkForLocation();
        
    }
    /**
     * The button shows only if a bound object has showMapButton set. A client with the flag off
     * still lets a bound location's flag decide.
     */
    public boolean buttonVisible() {
    	if (location() == null && client() == null) return false;
        if (client() != null && client().showMapButton()) return true;
    	if (location() != null && location().showMapButton()) return true;
        return false;
    }
}
