package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver._private.WODynamicGroup;

/**
*
* This class is intended to be extended by components which use Java code to modify or wrap
* the contents of their template.  These components should override this class's methods as necessary.
*
*/
public class MDSContentWrappingComponent extends WOComponent {
    public static class ContentNotUsableStringException extends Exception {}

    public MDSContentWrappingComponent(WOContext context) {
        super(context);
    }

    // returns a String containing the current component's contents (the stuff between its <webobject name="[WOdynamictag]>"
    // and </webobject> tags in its HTML template file), rendered separately from the rest of the page.
    public String componentContentString() throws ContentNotUsableStringException {
        String contentStr = "";   // content string to work on

        /////////////////////////////////////////////////////////////////////////////////////
        // Get a copy of this component's content/dynamic parts of HTML and return that as a String
        WOContext wocontext;
        WOComponent wocomponent;
        WOElement woelement;
        wocontext = context();
        wocomponent = wocontext.component();
        woelement = wocomponent._childTemplate();
        if (woelement != null  &&  woelement != WODynamicGroup.EmptyGroup()) {

            // make the context's component the parent of this one, to get the relative elementID's right
            wocontext._setCurrentComponent(wocomponent.parent());
            // create a temporary WOResponse to collect this component's content
            WOResponse woresponse = new WOResponse();
            // render this component's content into the temporary WOResponse
            woelement.appendToResponse(woresponse, wocontext);
            // put the temporary WOResponse's HTML content into our String for later processing
            contentStr = woresponse.contentString();

            // reset the context's component (restore it)
            wocontext._setCurrentComponent(wocomponent);

        } // end if template isn't null and isn't empty group
        /////////////////////////////////////////////////////////////////////////////////////

        return contentStr;
    }
}
