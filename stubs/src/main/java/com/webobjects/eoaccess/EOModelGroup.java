/* Stand-in for the WebObjects class com.webobjects.eoaccess.EOModelGroup, written from this project's callers. */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entities of the model resource <code>HelpDesk.eomodel</code> (a property list read from the
 * class path: entity name to entity dictionary), as one model.
 */
public class EOModelGroup {

	/** Class-path name of the model resource. */
	public static final String MODEL_RESOURCE = "HelpDesk.eomodel";

	private static EOModelGroup _defaultGroup;
	private static Object _classDelegate;

	private final EOModel _model = new EOModel();
	private final Map<String, EOEntity> _entities = new LinkedHashMap<String, EOEntity>();
	private final Map<Class, EOEntity> _entityByClass = new HashMap<Class, EOEntity>();

	private EOModelGroup(NSDictionary model) {
		Enumeration names = model.keyEnumerator();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			Object plist = model.objectForKey(name);
			if (plist instanceof NSDictionary) {
				_entities.put(name, new EOEntity(name, (NSDictionary)plist, this));
			}
		}
	}

	/** The group of the model resource, read on first use. */
	public static synchronized EOModelGroup defaultGroup() {
		if (_defaultGroup == null) {
			_defaultGroup = new EOModelGroup(_readModel());
		}
		return _defaultGroup;
	}

	public static void setClassDelegate(Object delegate) {
		_classDelegate = delegate;
	}

	public static Object classDelegate() {
		return _classDelegate;
	}

	/** The one model of the group, that of the model resource. */
	public NSArray models() {
		return new NSArray(_model);
	}

	public EOEntity entityNamed(String name) {
		return (name == null) ? null : _entities.get(name);
	}

	public String toString() {
		return "<EOModelGroup " + MODEL_RESOURCE + ": " + _entities.size() + " entities>";
	}

	// ---- used by the EOControl stand-ins --------------------------------------------------

	public Collection<EOEntity> _allEntities() {
		return _entities.values();
	}

	/**
	 * The entity whose class is exactly the given class; when several entities share it, the one
	 * highest in the inheritance tree. Null when no entity names the class.
	 */
	public synchronized EOEntity _entityForClass(Class cls) {
		if (_entityByClass.containsKey(cls)) return _entityByClass.get(cls);
		List<EOEntity> matches = new ArrayList<EOEntity>();
		for (EOEntity entity : _entities.values()) {
			if (entity.className().equals(cls.getName())) matches.add(entity);
		}
		EOEntity found = null;
		for (EOEntity entity : matches) {
			if (entity.parentEntity() == null || !matches.contains(entity.parentEntity())) {
				found = entity;
				break;
			}
		}
		_entityByClass.put(cls, found);
		return found;
	}

	private static NSDictionary _readModel() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream in = (loader == null) ? null : loader.getResourceAsStream(MODEL_RESOURCE);
		if (in == null) in = EOModelGroup.class.getClassLoader().getResourceAsStream(MODEL_RESOURCE);
		if (in == null) {
			throw new IllegalStateException("Model resource " + MODEL_RESOURCE + " is not on the class path");
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
			Object plist = NSPropertyListSerialization.propertyListFromString(bytes.toString("UTF-8"));
			if (!(plist instanceof NSDictionary)) {
				throw new IllegalStateException("Model resource " + MODEL_RESOURCE + " is not a dictionary");
			}
			return (NSDictionary)plist;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read model resource " + MODEL_RESOURCE + ": " + e, e);
		} finally {
			try { in.close(); } catch (IOException e) { /* already read */ }
		}
	}
}
