package com.bravelin.util;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * The labels of one locale as loaded from the resource bundles. Label values may refer to other
 * labels with {key}; dictWithSubstitutions gives the labels with those references replaced.
 */
public class TranslationDictionary {

    private final NSDictionary _rawDictionary;
    private NSMutableDictionary _dictWithSubstitutions;

    public TranslationDictionary(NSDictionary rawDictionary) {
        _rawDictionary = (rawDictionary == null) ? new NSDictionary() : rawDictionary.immutableClone();
    }

    /** The labels with every {key} reference replaced by that label (built once). */
    public synchronized NSMutableDictionary dictWithSubstitutions() {
        if (_dictWithSubstitutions == null) {
            NSMutableDictionary dict = _rawDictionary.mutableClone();
            LocalizationUtils.substituteCurlyBracketsInDictWithValues(dict);
            _dictWithSubstitutions = dict;
        }
        return _dictWithSubstitutions;
    }
}
