/*
 * Builds a mailto link for a bound address or person, reading every binding on demand. The address
 * comes from the email binding, or else the bound person's email key, or else the display string.
 * A linked ticket or asset then adds a Subject query to the link. hasEmail reports only whether
 * the first two sources gave an address.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOEnterpriseObject;

import org.apache.log4j.Logger;

public class MDSMailto extends MDSDynamicBindingsComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MDSMailto.class);

    public MDSMailto(WOContext context) {
        super(context);
    }

    /**
     * Returning false means each accessor pulls its binding through valueForBinding, so every call
     * sees the parent's current value.
     */
    public boolean synchronizesVariablesWithBindings() {return false;}

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public String displayString() {
        return (String)valueForBinding("displayString");
    }
    
    public String tdClass() {
        // Falls back to defaultFont when tdClass is unbound or null.
        return (String)valueForBinding("tdClass") != null ? (String)valueForBinding("tdClass") : "defaultFont";  
    }
    
    public EOEnterpriseObject aPerson() {
        return (EOEnterpriseObject)valueForBinding("aPerson");
    }
    
    public EOEnterpriseObject aLinkedObject() {
    	return (EOEnterpriseObject)valueForBinding("aLinkedObject");
    }

    public boolean useGrayText() {
        // Only an actual Boolean TRUE enables gray text; null or any other object yields false.
        return Boolean.TRUE.equals(valueForBinding("useGrayText"));
    }
    
    public String email() {
        String value = null;
        
        // 'email' takes precedence over 'aPerson'
        if (hasBinding("email")) {
            // Once email is bound, its value is used even when null, and aPerson is never
            // consulted.
            value = (String)valueForBinding("email");
        } else if (aPerson() != null) {
            value = (String)aPerson().valueForKey("email");
        }
        
        return value;
    }
    
    public String mailtoLink() {
        String mailtoLink = "";
        String emailAddress = email();
        
        // With no email, the display string stands in as the address, so the link still has a
        // target.
        if (emailAddress == null) {
            emailAddress = displayString();
        }
        
        // JobTicket entities get a ticket subject, e.g. jobTicketId 42 gives
        // address?Subject=Ticket%2042; any other linked object gets an asset subject only when
        // assetNumber is non-null.
        if ( (aLinkedObject() != null) && aLinkedObject().entityName().equals("JobTicket") ) {
            if ((Integer)aLinkedObject().valueForKey("jobTicketId") != null) {
                emailAddress += "?Subject=Ticket%20" + ((Integer)aLinkedObject().valueForKey("jobTicketId")).toString();
            }
        } else if ( (aLinkedObject() != null) && ((String)aLinkedObject().valueForKey("assetNumber") != null) ) {
            // e.g. assetNumber A7 gives address?Subject=Asset%20Number%20A7.
            emailAddress += "?Subject=Asset%20Number%20" + MDSUtils.urlEncodeWithPercent20ForSpaces((String)aLinkedObject().valueForKey("assetNumber"));    
        }
        
        mailtoLink = "mailto:" + emailAddress;
        
        return mailtoLink;
    }
    
    public boolean hasEmail() {
        // Ignores the displayString fallback, so a link built from the display string still
        // reports no email.
        if ( (email() != null) ) {
            return true;
        } else {
            return false;
        }
    }

}
