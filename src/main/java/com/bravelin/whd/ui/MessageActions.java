/*
 * Direct actions of the tech message window: view?action=<ActionKey> (built by WHD for a tech
 * who may not create messages) shows that tech's unread messages. The key is checked by building
 * the key of each tech the same way and comparing; it is never decoded.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Message;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class MessageActions extends WODirectAction {
    private static Logger _logger = LoggerUtils.getLogger(MessageActions.class);

    public MessageActions(WORequest aRequest) {
        super(aRequest);
    }

    /** The tech whose message key is the one given, or null. */
    private Tech _techForKey(EOEditingContext ec, String key) {
        NSArray techs = ec.objectsWithFetchSpecification(new EOFetchSpecification("Tech", null, null));
        for (Object o : techs) {
            Tech tech = (Tech) o;
            if (tech.preference() == null) {
                continue;
            }
            ActionKey candidate = new ActionKey();
            candidate.setAction(MDSDatabaseUtils.primaryKeyForObject(tech).intValue(), tech.preference().licenseName());
            if (key.equals(candidate.toString())) {
                return tech;
            }
        }
        return null;
    }

    public WOActionResults viewAction() {
        WOResponse response = new WOResponse();
        String key = (String) request().formValueForKey("action");
        Tech tech = key == null ? null : _techForKey(new EOEditingContext(), key);
        if (tech == null) {
            _logger.info("Message window asked with an unknown key.");
            response.setStatus(403);
            return response;
        }
        StringBuilder sb = new StringBuilder("<html><body><h3>Messages</h3>");
        for (Object o : tech.unreadMessages()) {
            Message m = (Message) o;
            sb.append("<div class=\"message\"><p>").append(m.date() == null ? "" : m.date().toString())
              .append("</p><p>").append(WOResponse.stringByEscapingHTMLString(m.text())).append("</p></div>");
        }
        response.setHeader("text/html; charset=UTF-8", "content-type");
        response.setContent(sb.append("</body></html>").toString());
        return response;
    }
}
