/*
 * Image whose help text appears in a mouse-over popup or in a separate help window. The text is
 * looked up by dictionaryKey in the session's translation dictionary. Each render rereads
 * dictionaryKey and captures the element id, from which divId() builds the popup's HTML id.
 * helpText() caches its lookup until the next render.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

/**
*
* This class is an image which shows a help text popup on mouse-over.
*
*/
public class MDSActiveImage extends WOComponent {

    public String dictionaryKey;
    private String _helpText;
    private String _eltId;

    // sharedJavaScriptHasBeenWrittenFlag: key used to tell if the shared JavaScript functions
    // have been written yet, so that they are not written a second time.
    public String sharedJavaScriptHasBeenWrittenFlag = "__MDSActiveImage_sharedJavaScript__";

    public MDSActiveImage(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _helpText = null;
        // The element id is taken here, while the context is at this component, so divId() gives
        // the same value throughout the render.
        _eltId = context().elementID();

        this.dictionaryKey = (String)this.valueForBinding("dictionaryKey");

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * True whenever an href binding is present, even an empty string, since only null is tested.
     */
    public boolean isHrefUsedInsteadOfAction() {
        boolean result;

        String href;
        href = (String)this.valueForBinding("href");
        if (href != null) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    public String helpText() {
        if (_helpText == null) {
            // Without a session translation dictionary the text is empty. A key missing from the
            // dictionary leaves it null, so the lookup runs again on the next call.
            NSMutableDictionary translationDict = (NSMutableDictionary)session().valueForKey("translationDict");
            if (translationDict != null) {
                _helpText = (String)translationDict.objectForKey(this.dictionaryKey);
            }
            else {
                _helpText = "";
            }
        }

        return _helpText;
    }

    /**
     * Opens the help window read-only (editMode false) with the same key and text.
     */
    public WOComponent showInPopup() {
        MDSHelpWindow nextPage = (MDSHelpWindow)this.pageWithName("MDSHelpWindow");
        nextPage.dictionaryKey = this.dictionaryKey;
        nextPage.helpText = this.helpText();
        nextPage.editMode = false;
        return nextPage;
    }

    public String divId() {
        // Dots become underscores, e.g. element id 0.3.1 gives MDSActiveImage0_3_1.
        return "MDSActiveImage" + _eltId.replace('.', '_');
    }

    public String onMouseOverString() {
        return "return !showPopup('" + this.divId() + "', event);";
    }

    public String onMouseOutString() {
        return "hideCurrentPopup(); return false;";
    }
}
