/*
 * Web session for the daemon application that supplies its own editing context, created lazily
 * through MDSEditingContext, and a per-session translation dictionary built on first use.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.TranslationDictionary;
import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableDictionary;

public class Session extends WOSession {

    /** The default editing context. */
    private EOEditingContext _defaultEditingContext = null;

    /**
     * The translation dictionary for this session.
     */
    private TranslationDictionary _translationDictionary;

    /**
     * Calling the overridden accessor here creates the session's context at construction and
     * clears its undo manager, so changes are not recorded for undo.
     */
    public Session() {
        super();
        // Tell the default editing context to not use an undo manager.
        defaultEditingContext().setUndoManager(null);
    }

    /**
     * Override of <code>defaultEditingContext</code> so that replacement
     * <code>EOEditingContext</code> can be created.
     *
     * @return the default <code>EOEditingContext</code> for the session
     */
    @Override
    public EOEditingContext defaultEditingContext() {
        // Lazy creation replaces WOSession's own default context with an MDSEditingContext named
        // for this session type.
        if (_defaultEditingContext == null) {
            _defaultEditingContext = MDSEditingContext.newEditingContext("daemonSessionEc");
        }

        return _defaultEditingContext;
    }

    /**
     * Returns the translation dictionary for this session. If the dictionary does not exist yet,
     * a new one is created.
     *
     * @return The translation dictionary for this session.
     */
    public TranslationDictionary translationDictionary() {
        if (_translationDictionary == null) {
            // Built with null passed as the request, then cached for later calls.
            _translationDictionary = LocalizationUtils.translationDictionaryForRequest(null);
        }
        return _translationDictionary ;
    }

    /**
     * Replaces the cached dictionary; later calls to translationDict use the new one.
     */
    public void setTranslationDictionary(TranslationDictionary newDictionary) {
        _translationDictionary = newDictionary;

        return;
    }

    /**
     * Returns the translation dictionary with substitutions for return to the client.
     *
     * @return tanslation dictionary with substitutions.
     */
    public NSMutableDictionary translationDict() {
        // Substitutions are produced anew on every call from the current dictionary.
        return translationDictionary().dictWithSubstitutions();
    }

}
