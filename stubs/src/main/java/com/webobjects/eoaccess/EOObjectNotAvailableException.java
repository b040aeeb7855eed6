/* Stand-in for the WebObjects class com.webobjects.eoaccess.EOObjectNotAvailableException, written from this project's callers. */
package com.webobjects.eoaccess;

/**
 * Thrown when an object that is asked for (by primary key, by a single-object fetch, or by firing
 * a fault) is not in the object store.
 */
public class EOObjectNotAvailableException extends RuntimeException {

	public EOObjectNotAvailableException(String message) {
		super(message);
	}
}
