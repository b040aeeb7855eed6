/*
 * Renders a login notice that tells how many client messages the current subscriber has. message()
 * gets the count from clientMessages() and picks a singular or plural text from translationDict().
 * For the plural text it substitutes the count. appendToResponse drops all three cached values so
 * each render reads fresh data.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
*
* This class is the login message alert box.
*
*/
public class LoginMessageAlert extends WOComponent {

    private static final String _TRANSLATION_DICT_KEY = "translationDictionary";

    public LoginMessageAlert(WOContext context) {
        super(context);
    }

    /**
     * With synchronization off, bindings are read on demand through valueForBinding, as
     * translationDict() does.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _clientMessages = null;
        _translationDict = null;
        _message = null;

        super.appendToResponse(aResponse, aContext);
    }

    private NSDictionary _translationDict = null;
    /**
     * Prefers the dictionary passed in the translationDictionary binding and falls back to the
     * session's dictionary when none is bound.
     */
    public NSDictionary translationDict() {
        if (_translationDict == null) {
            _translationDict = (NSDictionary)valueForBinding(_TRANSLATION_DICT_KEY);
            if (_translationDict == null) {
                _translationDict = ((Session)session()).translationDict();
            }
        }

        return _translationDict;
    }

    private NSArray _clientMessages = null;
    /**
     * Stays null when the session has no preference. Because null is not cached, the next call
     * looks again.
     */
    public NSArray clientMessages() {
        if (_clientMessages == null) {
            Preference preference = ((Session)session()).aPreference();
            if (preference != null) {
                _clientMessages = preference.subscriber().clientMessages();
            }
        }

        return _clientMessages;
    }

    public String _message = null;
    public String message() {
        // Stays null when there are no messages. Example: three messages choose
        // login.msg.publicMessagePlural and pass "3" to replaceVar as variable 1. Exactly one
        // message uses the singular text unchanged.
        if (_message == null) {
            NSArray clientMessages = clientMessages();
            if (MDSUtils.isEmptyOrNullArray(clientMessages) == false) {
                if (clientMessages.count() == 1) {
                    _message = (String)this.translationDict().objectForKey("login.msg.publicMessageSingular");
                }
                else {
                    _message = (String)this.translationDict().objectForKey("login.msg.publicMessagePlural");
                    _message = LocalizationUtils.replaceVar(_message, 1, "" + clientMessages.count());
                }
            }
        }

        return _message;
    }
}
