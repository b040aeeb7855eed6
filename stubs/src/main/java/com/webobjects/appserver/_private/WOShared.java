/* Stand-in for the WebObjects class com.webobjects.appserver._private.WOShared, written from this project's callers. */
package com.webobjects.appserver._private;

/**
 * Small shared helpers.
 */
public class WOShared {

    /** The decimal text of an int read as unsigned (so -1 gives 4294967295). */
    public static String unsignedIntString(int value) {
        return Integer.toUnsignedString(value);
    }
}
