/* Stand-in for the WebObjects class com.webobjects.eoaccess.EODatabaseContext, written from this project's callers. */
package com.webobjects.eoaccess;

/**
 * The object store coordinator reads and writes the database of the model's connection
 * dictionary itself, so there is no database context to configure; only the default delegate is
 * kept.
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
