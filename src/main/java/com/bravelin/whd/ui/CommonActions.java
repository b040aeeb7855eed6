/*
 * Direct actions shared by the mails: emailIcon?id=<subscriber id> answers the logo image the
 * subscriber set for its mails (Preference.emailIconUrl), or 404 when none is set.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSKeyValueCoding;

public class CommonActions extends WODirectAction {

    public CommonActions(WORequest aRequest) {
        super(aRequest);
    }

    /**
     * Any failure on the way gives a 404: a missing or non-numeric id, no single matching
     * subscriber, or a logo without image data. Otherwise it answers the image bytes, with a type
     * guessed from their first bytes.
     */
    public WOActionResults emailIconAction() {
        WOResponse response = new WOResponse();
        NSData image = null;
        try {
            Integer subscriberId = Integer.valueOf((String) request().formValueForKey("id"));
            // objectMatchingKeyAndValue throws when no subscriber or several subscribers match,
            // and the catch below turns that into a 404.
            Subscriber subscriber = (Subscriber) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "Subscriber", "id", subscriberId);
            Preference preference = subscriber.preference();
            Object logo = preference == null ? null : preference.storedValueForKey("emailLogo");
            // Only a logo that answers key-value coding is read; anything else leaves image null.
            if (logo instanceof NSKeyValueCoding) {
                image = (NSData) ((NSKeyValueCoding) logo).valueForKey("imageData");
            }
        } catch (RuntimeException e) {
            image = null;
        }
        if (image == null || image.length() == 0) {
            response.setStatus(404);
            return response;
        }
        byte[] bytes = image.bytes();
        String type = "image/png";
        // A leading 0xFF 0xD8 is the JPEG start marker and "GIF" is the GIF signature; any other
        // data is sent as PNG.
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            type = "image/jpeg";
        } else if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            type = "image/gif";
        }
        // WOResponse.setHeader takes the value first and the header name second.
        response.setHeader(type, "content-type");
        response.setContent(image);
        return response;
    }
}
