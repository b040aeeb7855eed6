package com.bravelin.util;

/**
 * A component that owns a DialogMessage, so that the page handing it over can put a message on it.
 */
public interface DialogMessageObjectHolder {

    public DialogMessage dialogMessageObject();
}
