package com.bravelin.util;

/**
 * Something that can show a dialog message. Message types: 1 = info, 2 = warning, 3 = error.
 */
public interface MessageDisplayer {

    public void displayMessage(String message, int type, boolean showButton);

    public void clearMessage();
}
