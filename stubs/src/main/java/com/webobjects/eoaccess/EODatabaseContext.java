/* Stand-in for the WebObjects class com.webobjects.eoaccess.EODatabaseContext, written from this project's callers. */
package com.webobjects.eoaccess;

/**
 * The objects of this stand-in live in the in-memory object store, so there is no database
 * context to configure; only the default delegate is kept.
 */
public class EODatabaseContext {

	private static Object _defaultDelegate;

	public static void setDefaultDelegate(Object delegate) {
		_defaultDelegate = delegate;
	}

	public static Object defaultDelegate() {
		return _defaultDelegate;
	}
}
