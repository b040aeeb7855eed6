/* Stand-in for the WebObjects class com.webobjects.eoaccess.EOModel, written from this project's callers. */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSDictionary;

/**
 * The model of the model group and its connection dictionary (URL, username, password, driver):
 * the database in which the object store keeps the records of the model's entities.
 */
public class EOModel {

	private final String _name;
	private NSDictionary _connectionDictionary;

	EOModel(String name) {
		_name = name;
	}

	public String name() {
		return _name;
	}

	public synchronized NSDictionary connectionDictionary() {
		return _connectionDictionary;
	}

	public synchronized void setConnectionDictionary(NSDictionary connectionDictionary) {
		_connectionDictionary = connectionDictionary;
	}

	public String toString() {
		return "<EOModel " + _name + ">";
	}
}
