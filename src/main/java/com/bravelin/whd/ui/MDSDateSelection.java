/*
 * Renders a date field backed by a JavaScript calendar. On each render it adds the calendar
 * stylesheet and scripts to the page head and picks a language file from the request locale. It
 * derives the field and icon ids from the component's element id, which is captured in
 * takeValuesFromRequest and, in edit mode, again in appendToResponse, so inputFieldName,
 * popupIconName and scriptCode need one of those to have run first. The strftime pattern from the
 * 'dateFormatter' binding is computed lazily and cached until the next render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.SimpleDateFormatToStrftimeConverter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestampFormatter;

import er.ajax.AjaxUtils;
import er.extensions.appserver.ERXResponseRewriter;
import er.extensions.appserver.ajax.ERXAjaxApplication;
import er.extensions.foundation.ERXProperties;

import java.util.Locale;

import org.apache.log4j.Logger;

public class MDSDateSelection extends WOComponent {

    private static Logger _logger = LoggerUtils.getLogger(MDSDateSelection.class);

    public MDSDateSelection(WOContext context) {
        super(context);
    }

    /**
     * We don't synchronize our variables
     * with the bindings.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    private String _elementId;

    /**
     * Override's WOComponent.takeValuesFromRequest to cache
     * the elementId.  This is neccesary here because, on submit,
     * form vales are taken before the element id's will be available. 
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Read before super.takeValuesFromRequest, while the context's element id still refers to
        // this component; once super walks the template the id moves on to the children.
        _elementId = aContext.elementID();
        
        LocalizationUtils.getLocaleFromRequest( aContext.request() );
        
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Returns the script code to be used by the calendar tool.
     * 
     */
    public String scriptCode() {
        // Builds a domready handler that creates a Calendar keyed by the input field's id with the
        // fixed 'd/m/Y' format; for element id 0.4.2 the key is date_0_4_2.
        String code = "window.addEvent('domready', function() { new Calendar({ " + inputFieldName()
                + ": 'd/m/Y' }); });";
        return code;
    }
    
    /**
     * Adds a stylesheet to the header of the page. For Ajax requests with er.extensions.loadOnDemand
     * enabled (the default), a &lt;style&gt; tag with an @import is used as the fallback.
     */ 
    public void _addAjaxSafeStylesheetResourceInHead(WOResponse aResponse, WOContext aContext, String framework, String filename)
    {
        String fallbackStartTag, fallbackEndTag;
        // The @import fallback is used only for Ajax requests while er.extensions.loadOnDemand is
        // true, which is its default here; otherwise both fallback tags are null and only the link
        // tag form is passed on.
        if (ERXAjaxApplication.isAjaxRequest(aContext.request()) && ERXProperties.booleanForKeyWithDefault("er.extensions.loadOnDemand", true)) {
            fallbackStartTag = "<style type=\"text/css\"> @import url(";
            fallbackEndTag =  "); </style>";
        } else {
            fallbackStartTag = fallbackEndTag = null;
        }
        
        ERXResponseRewriter.addResourceInHead(aResponse, aContext, framework, filename, "<link rel=\"stylesheet\" type=\"text/css\" href=\"",
                "\"/>", fallbackStartTag, fallbackEndTag, ERXResponseRewriter.TagMissingBehavior.Inline);
    }

    /**
     * @see com.webobjects.appserver.WOElement#appendToResponse(com.webobjects.appserver.WOResponse,
     *      com.webobjects.appserver.WOContext)
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Cleared so the strftime pattern is recomputed from the current 'dateFormatter' binding
        // once per render.
        _convertedPattern = null;
        
        // The element id is refreshed only when 'editMode' is bound to true; otherwise the id
        // cached by the last takeValuesFromRequest names the field and icon.
        if (new Boolean(true).equals((Boolean)valueForBinding("editMode"))) {
            _elementId = aContext.elementID();
        }
        
        // Add stylesheets
        AjaxUtils.addStylesheetResourceInHead(aContext, aResponse, "/helpdesk/calendar2/calendar-metal.css");
        
        // Add javascript
        AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/calendar2/calendar.js");
        
        Locale locale = LocalizationUtils.getLocaleFromRequest( aContext.request() );
        
        String langCode = locale.getLanguage();
        if (langCode == null) langCode = "en";
        langCode = langCode.toLowerCase();
        
        // Resolution order: an exact supported code takes its '-utf8' variant when that is listed.
        // Otherwise any region after '-' or '_' is dropped, and the utf8 variant, the bare code
        // and finally 'en' are tried. For an unlisted 'pt_br' the code becomes 'pt', then
        // 'pt-utf8' if listed, else 'pt' if listed, else 'en'.
        if (!supportedLangs.containsObject(langCode)) {
            
            // Strip country code from language code (ex.: en_AU -> en)
            if (langCode.indexOf('-') != -1) {
                langCode = langCode.substring(0, langCode.indexOf('-'));
            }
            if (langCode.indexOf('_') != -1) {
                langCode = langCode.substring(0, langCode.indexOf('_'));
            }
            
            if (supportedLangs.containsObject(langCode+"-utf8")) {
                langCode = langCode+"-utf8";
            } else if (!supportedLangs.containsObject(langCode)) {
                langCode = "en";
            }
        } else {
            if (supportedLangs.containsObject(langCode+"-utf8")) {
                langCode = langCode+"-utf8";
            }
        }
        
        // The language file is added after calendar.js and before calendar-setup.js, and is named
        // after the resolved code, e.g. calendar-en.js.
        ERXResponseRewriter.addResourceInHead(aResponse, aContext, null,
                "/helpdesk/calendar2/lang/calendar-"+langCode+".js", "<script src=\"", "\" charset=\"utf-8\"></script>");
        
        AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/calendar2/calendar-setup.js");
        
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
     * This method returns the computed id of the cached
     * dateSelectionControl input field.
     * 
     * @return the ElementID of the date field.
     */
    public String inputFieldName() {
        // Requires _elementId to be set; dots become underscores so the result works as an HTML
        // id, e.g. '0.1.3' gives 'date_0_1_3'.
        return "date_" + _elementId.replace('.', '_');
    }

    /**
     * This method returns the computed id of the associated date selection 
     * popup icon.
     * 
     * @return date selection popup icon id
     */
    public String popupIconName() {
        // Uses the same element id as inputFieldName, so the icon and field ids share a suffix,
        // e.g. date_icon_0_1_3.
        return "date_icon_" + _elementId.replace('.', '_');
    }
    
    private String _convertedPattern = null;
    /**
     * Uses SimpleDateFormatToStrftimeConverter and the passed in NSTimestampFormatter
     * to convert the pattern string in the NSTimestampFormatter to the equivalent
     * using a strftime-style format.
     */
    public String dateFormatterStrftimeConvertedFormat() {
        // Computed at most once per render; a missing 'dateFormatter' binding is treated as a
        // configuration error and throws.
        if (_convertedPattern == null) {
            NSTimestampFormatter formatter = (NSTimestampFormatter)valueForBinding("dateFormatter");
            
            if (formatter == null) {
                throw new RuntimeException("INTERNAL ERROR: No 'dateFormatter' binding provided for MDSDateSelection component."); 
            }
            
            _convertedPattern = SimpleDateFormatToStrftimeConverter.toStrftimeFormat(formatter.pattern());
            
            _logger.debug("dateFormatterStrftimeConvertedFormat = " + _convertedPattern);
        }
        
        return _convertedPattern;
    }
    
    /**
     * Static and shared by all instances; it holds the lowercased language codes, including
     * '-utf8' variants, that appendToResponse checks against.
     */
    private static NSArray supportedLangs = new NSArray();
}
