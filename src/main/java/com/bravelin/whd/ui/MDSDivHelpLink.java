/*
 * Wraps its content in a div with a help link whose popup shows a translated or bound message.
 * appendToResponse refreshes the bound values and the element id on each render. helpText,
 * labelName and divId derive from these, and showInPopup, run from the link's action, hands them
 * to an MDSHelpWindow page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * This component wraps some content into a DIV element and offers a help
 * popup whose text comes from the session's translation dictionary or
 * from the "message" binding.
 */
public class MDSDivHelpLink extends MDSContentWrappingComponent {
    
    public String dictionaryKey;
    public String alternateLabel;
    
    private String _helpText;
    private String _eltId;
    private Boolean _required;
    
    private static Logger _logger = LoggerUtils.getLogger(MDSContentWrappingComponent.class);

    public MDSDivHelpLink(WOContext context) {
        super(context);
    }

    /**
     * We don't synchronize our variables with bindings.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Cleans up cached values and reads the bindings.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _helpText= null;
        // Taken while the context points at this component, so divId stays stable for the rest of
        // the render; '0.3.1' gives 'MDSDivHelpLink0_3_1'.
        _eltId = context().elementID();
        _required = (Boolean)valueForBinding("required");
        // An unbound 'required' becomes false.
        if (_required == null) {
            _required = new Boolean(false);
        }
        dictionaryKey = (String)valueForBinding("dictionaryKey");
        alternateLabel = (String)valueForBinding("alternateLabel");
        
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Extracted to a method to be referenced by subclasses.
     * 
     * @return the value of the "required" binding, false if not bound.
     */
    public Boolean required() {
        return _required; 
    }
    
    /**
     * Extracted to a method to be referenced by subclasses.
     * 
     * @return the help text, or an empty string if none is available.
     */
    public String helpText() {
        if (_helpText == null) {
            // A set dictionaryKey takes priority: the 'message' binding is not consulted even when
            // the dictionary or the key is missing, and the text then becomes empty.
            if (dictionaryKey != null) {
                NSMutableDictionary translationDict = (NSMutableDictionary)session().valueForKey("translationDict");
                if (translationDict != null) {
                    _helpText = (String)translationDict.objectForKey(dictionaryKey);
                }
            } else {
                _helpText = (String)valueForBinding("message");
            }
            // Caching the empty string stops repeated lookups within the same render.
            if (_helpText == null) _helpText = "";
        }
        return _helpText;
    }
    
    public WOComponent showInPopup() {
        MDSHelpWindow nextPage = (MDSHelpWindow)pageWithName("MDSHelpWindow");
        nextPage.dictionaryKey = dictionaryKey;
        nextPage.helpText = helpText();
        nextPage.editMode = false;
        
        if (labelName() != null) {
            // The label is passed with its line breaks removed and a trailing <br> added.
            nextPage.labelName = unbrokenLabelText();
        }
        
        return nextPage;
    }

    public String labelName() {
        String labelName;
        if (alternateLabel != null) {
            labelName = alternateLabel;
        } else {
            try {
                labelName = componentContentString();
                
                // Trim trailing colon if necessary
                if (!MDSUtils.isEmptyOrNullString(labelName)) {
                    labelName = labelName.trim();
                    // Only one trailing colon is removed, and only when something comes before it:
                    // 'Due date:' gives 'Due date', while ':' is kept.
                    if (labelName.length() > 1 && labelName.charAt(labelName.length()-1) == ':') {
                        labelName = labelName.substring(0, labelName.length()-1);
                    }
                }
            } catch (ContentNotUsableStringException e) {
                // Content that cannot be turned into a string yields an empty label instead of an
                // error.
                labelName = "";
            }
        }
        return labelName;
    }
        
    public String divId() {
        return "MDSDivHelpLink"+_eltId.replace('.', '_');
    }
    
    public String unbrokenLabelText() {
        // <br> tags in any case become spaces and CR and LF are removed, then a <br> is appended
        // to non-empty text: 'Due<BR>date:' gives 'Due date<br>'.
        String str = labelName().replaceAll("(?s)(?i)<br>", " ").replaceAll("(?s)(?i)\n", "").replaceAll("(?s)(?i)\r", "");
        return MDSUtils.isEmptyOrNullString(str) ? str : str+"<br>";
    }

}
