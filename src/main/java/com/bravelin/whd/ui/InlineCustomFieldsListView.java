/*
 * Supplies the attributes for a custom field table cell in a list, with customFieldHandler coming
 * from AbstractCustomFieldListComponent. tdClass picks the cell's CSS class, and rowspan sizes the
 * cell from the handler's entity type and entity.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class InlineCustomFieldsListView extends AbstractCustomFieldListComponent {

    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsListView.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    private static final String _TD_CLASS_KEY = "tdClass";
    
    private String _tdClass;

    protected String[] recognizedTypes() {
        return new String[1];
    }

    
    public InlineCustomFieldsListView(WOContext context) {
        super(context);
    }

    // *****************
    // Life Cycle
    // *****************

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _tdClass = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public String tdClass() {
        if (_tdClass == null) {
            // Cached until the next appendToResponse; an unbound or null binding gives
            // "leftAlign".
            _tdClass = (String) valueForBinding(_TD_CLASS_KEY);
            if (_tdClass == null)
                _tdClass = "leftAlign";
        }
        return _tdClass;
    }

    // *****************
    // HTML Attributes
    // *****************

    public String otherTagString() {
        return "class=\"" + tdClass() + "\"";
    }

    // an updated (non-new) ticket spans three rows
    public String rowspan() {
        // Returns "3" only when the handler's entity type equals Integer 4 and that entity, cast
        // to JobTicket, reports isUpdated. Any other type gives "1" without the cast, while type 4
        // with an entity that is not a JobTicket throws ClassCastException.
        if (Integer.valueOf(4).equals(customFieldHandler().entityType())) {
            if (((JobTicket)customFieldHandler().entity()).isUpdated()) {
                return "3";
            }
        }
        return "1";
    }
}
