/* Stand-in for the WebObjects class com.webobjects.eoaccess.EOModel, written from this project's callers. */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSDictionary;

/**
 * The model of the model group and its connection dictionary (URL, username, password, driver):
 * the database in which the object store keeps the records of the model's entities.
 */
public class EOModel {

	private NSDictionary _connectionDictionary;

	EOModel() {
	}

	public synchronized NSDictionary connectionDictionary() {
		return _connectionDictionary;
	}

	public synchronized void setConnectionDictionary(NSDictionary connectionDictionary) {
		_connectionDictionary = connectionDictionary;
	}

	public String toString() {
		return "<EOModel " + EOModelGroup.MODEL_RESOURCE + ">";
	}
}
