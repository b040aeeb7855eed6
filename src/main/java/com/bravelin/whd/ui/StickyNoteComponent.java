/*
 * Renders a sticky note whose text, colour, font size, date and formatter all come from bindings
 * read by hand. Each render starts by clearing the cached values, so a note inside a repetition
 * reads fresh bindings for every item. The text passes through the bound formatter and then a word
 * breaker. The colour is turned into a capitalised suffix that every CSS class method appends to
 * its own prefix.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WordBreakerFormatter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import java.text.Format;

import org.apache.log4j.Logger;

public class StickyNoteComponent extends WOComponent {

    protected static Logger _logger =
            LoggerUtils.getLogger(StickyNoteComponent.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static final String _EC_KEY = "ec";
    private static String _TEXT = "text";
    private static String _NOTE_COLOR_KEY = "noteColor";
    private static String _USE_SMALLER_FONT = "useSmallerFont";
    private static String _MAX_WORD_LEN_KEY = "maxWordLength";
    private static String _FORMATTER_KEY = "formatter";
    private static final String _DATE_KEY = "date";

    public StickyNoteComponent(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Without the reset below, every note rendered by the same instance would show the first
     * note's text and colour.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Rebuild these for each new iteration of the component.
        _ecCache = null;
        _text = null;
        _noteColor = null;
        _noteColorFirstCharUpper = null;
        _formatter = null;

        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    private EOEditingContext _ecCache = null;

    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);

            if (_ecCache == null) {
                _logger.debug("StickyNoteComponent: " +
                              "No 'ec' binding provided; using " +
                              "session-default editing context.");
                // Falls back to the session's default editing context when nothing is bound under
                // ec.
                _ecCache = session().defaultEditingContext();
            }
        }

        return _ecCache;
    }

    //
    // The text of the note. If a formatter has been supplied, text will be
    // formatted according to the formatter's specifications.
    //

    private String _text = null;

    public String text() {
        if (_text == null) {
            // The steps run in a fixed order: the raw binding, then the optional formatter, then
            // word breaking, so the breaker also sees any text the formatter produced.
            _text = (String) valueForBinding(_TEXT);

            // Apply the bound formatter, if any.
            Format formatter = formatter();
            if (formatter != null) {
                _text = formatter.format(_text);
            }

            // Break up any words which are longer than the max word length.
            Number maxWordLength = (Number) valueForBinding(_MAX_WORD_LEN_KEY);
            // Defaults to breaking any word longer than 60 characters when maxWordLength is not
            // bound.
            if (maxWordLength == null) {
                maxWordLength = new Integer(60);
            }
            _text = new WordBreakerFormatter(maxWordLength.intValue()).
                    format(_text);
        }
        
        return _text;
    }

    //
    // Note color.
    //
    
    private String _noteColor = null;

    public String noteColor() {
        if (_noteColor == null) {
            _noteColor = (String) valueForBinding(_NOTE_COLOR_KEY);
        }

        // A missing binding becomes an empty string so the class names built below never contain
        // null.
        if (_noteColor == null) {
            _noteColor = "";
        }

        // Since default color is yellow, we don't have to set the noteColor
        // if it's yellow. Then, when we uppercase the first letter of
        // the color, if we need to, we won't end up with something like
        // "stickyNoteYellow" but rather just "stickyNote".
        if ("yellow".equalsIgnoreCase(_noteColor))
            _noteColor = "";

        return _noteColor;
    }
    
    private String _noteColorFirstCharUpper = null;

    public String noteColorFirstCharUpper() {
        if (_noteColorFirstCharUpper == null) {
            // For example, "BLUE" becomes "Blue", while yellow and a missing colour both give an
            // empty suffix.
            _noteColorFirstCharUpper = _toFirstCharUpper(noteColor());
        }

        return _noteColorFirstCharUpper;
    }

    public boolean useSmallerFont() {
        // Only a bound Boolean true turns on the smaller font; null or false keep the normal size.
        boolean useSmallerFont =
                Boolean.TRUE.equals((Boolean) valueForBinding(_USE_SMALLER_FONT));
        return useSmallerFont;
    }

    private Format _formatter = null;

    public Format formatter() {
        if (_formatter == null) {
            _formatter = (Format) valueForBinding(_FORMATTER_KEY);
        }

        return _formatter;
    }

    /**
     * Not cached, so the binding is read again on every call.
     */
    public NSTimestamp date() {
        return (NSTimestamp) valueForBinding(_DATE_KEY);
    }

    /**
     * With noteColor blue and useSmallerFont true this returns "stickyNoteBlueSmall"; with yellow
     * and the normal font it returns just "stickyNote".
     */
    public String stickyNoteClass() {
        return "stickyNote" + noteColorFirstCharUpper() +
               (useSmallerFont() ? "Small" : "");
    }

    public String noteRightColClass() {
        return "noteRightCol" + noteColorFirstCharUpper();
    }

    public String noteLeftBorderClass() {
        return "noteLeftBorder" + noteColorFirstCharUpper();
    }

    public String noteBottomBorderClass() {
        return "noteBottomBorder" + noteColorFirstCharUpper();
    }

    public String noteNumberDivClass() {
        return "noteNumber" + noteColorFirstCharUpper();
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "gREEN" becomes "Green" and a
     * one-letter "r" becomes "R". Empty or null input gives an empty string.
     */
    private String _toFirstCharUpper(String str) {
        String newStr = "";

        if (!MDSUtils.isEmptyOrNullString(str)) {
            newStr = str.toUpperCase().substring(0, 1);

            if (str.length() > 1) {
                newStr += str.toLowerCase().substring(1);
            }
        }

        return newStr;
    }
    
}
