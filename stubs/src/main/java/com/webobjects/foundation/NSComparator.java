/* Stand-in for the WebObjects class com.webobjects.foundation.NSComparator, written from this project's callers. */
package com.webobjects.foundation;

/**
 * Compares two objects for sorting, answering OrderedAscending, OrderedSame or OrderedDescending.
 */
public abstract class NSComparator {

    public static final int OrderedAscending = -1;
    public static final int OrderedSame = 0;
    public static final int OrderedDescending = 1;

    /** Orders strings alphabetically, ignoring case. */
    public static final NSComparator AscendingCaseInsensitiveStringComparator = new NSComparator() {
        public int compare(Object left, Object right) throws ComparisonException {
            if (!(left instanceof String) || !(right instanceof String)) {
                throw new ComparisonException("Cannot compare " + left + " and " + right + " as strings");
            }
            return orderFor(((String) left).compareToIgnoreCase((String) right));
        }
    };

    public abstract int compare(Object left, Object right) throws ComparisonException;

    /** Maps any int comparison result to one of the three orders. */
    private static int orderFor(int comparison) {
        return comparison < 0 ? OrderedAscending : (comparison > 0 ? OrderedDescending : OrderedSame);
    }

    /** Thrown when two objects cannot be compared. */
    public static class ComparisonException extends Exception {
        public ComparisonException(String message) {
            super(message);
        }
    }
}
