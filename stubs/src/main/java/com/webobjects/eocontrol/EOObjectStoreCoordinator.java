/* Stand-in for the WebObjects class com.webobjects.eocontrol.EOObjectStoreCoordinator, written from this project's callers. */
package com.webobjects.eocontrol;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Root of the editing contexts. Every coordinator of the process works on the same store: the
 * database named by the connection dictionary of the model (URL, username, password, driver;
 * PostgreSQL or MariaDB over JDBC), so that every program using that database sees the same
 * records. Each entity has a table named after it, with a column per attribute and a key column
 * ("relationship_id") per to-one relationship without a foreign key attribute of its own; a
 * to-many relationship is read from the destination's foreign key when its inverse is a to-one,
 * else from a join table "RootEntity_relationship" (sourceId, destinationId). _createMissingTables
 * makes the tables; primary keys are allocated in the table EO_PK_TABLE.
 *
 * Snapshots are read from the rows as they are now. A commit writes its inserts, updates (only the
 * columns that changed) and deletes in one transaction, keeps inverse relationships of the model in
 * step (setting a to-one adds the record to the destination's to-many, deleting removes it) and
 * tells every editing context of the process which records changed, so they merge the new values.
 */
public class EOObjectStoreCoordinator extends EOObjectStore {

	private static final String PK_TABLE = "EO_PK_TABLE";
	private static final String SOURCE_COLUMN = "sourceId";
	private static final String DESTINATION_COLUMN = "destinationId";

	/** live editing contexts, told about committed changes */
	private static final Map<EOEditingContext, Boolean> _contexts = new WeakHashMap<EOEditingContext, Boolean>();
	/** guards the one JDBC connection of the process */
	private static final Object _storeLock = new Object();
	/**
	 * One static JDBC connection serves every coordinator of the process, and this class writes
	 * its own SQL. A WebObjects coordinator runs no SQL itself and forwards fetches and saves to
	 * the cooperating object stores added to it, such as database contexts that work through an
	 * adaptor.
	 */
	private static Connection _connection;
	private static NSDictionary _connectedWith;
	private static String _quote = "\"";
	private static boolean _isMySQL;

	private static EOObjectStoreCoordinator _defaultCoordinator;

	private final ReentrantLock _lock = new ReentrantLock();

	public EOObjectStoreCoordinator() {
	}

	public static synchronized EOObjectStoreCoordinator defaultCoordinator() {
		if (_defaultCoordinator == null) _defaultCoordinator = new EOObjectStoreCoordinator();
		return _defaultCoordinator;
	}

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		if (_lock.isHeldByCurrentThread()) _lock.unlock();
	}

	/** Every editing context reloads the values of its unchanged records on its next use. */
	public void invalidateAllObjects() {
		// Every registered editing context of the process gets an invalidation queued here,
		// whatever coordinator it uses. WebObjects instead forwards the call to the coordinator's
		// cooperating stores and posts a notification that the editing contexts observe.
		List<EOEditingContext> contexts;
		synchronized (_contexts) {
			contexts = new ArrayList<EOEditingContext>(_contexts.keySet());
		}
		for (EOEditingContext ec : contexts) ec._enqueueInvalidation();
	}

	/** The records stay in the database; the coordinator is only a handle on it. */
	public void dispose() {
		unlock();
	}

	// ---- registry of editing contexts -------------------------------------------------------------

	static void _registerEditingContext(EOEditingContext ec) {
		synchronized (_contexts) {
			_contexts.put(ec, Boolean.TRUE);
		}
	}

	static void _unregisterEditingContext(EOEditingContext ec) {
		synchronized (_contexts) {
			_contexts.remove(ec);
		}
	}

	// ---- the database -----------------------------------------------------------------------------

	/** The open connection to the database of the model's connection dictionary (re)opened when that changed. */
	private static Connection _connection() throws SQLException {
		// Only the first model of the default group chooses the database, and that database holds
		// the records of every model. In WebObjects, each model's connection dictionary configures
		// the adaptor of that model's own database context.
		NSDictionary dictionary = ((EOModel)EOModelGroup.defaultGroup().models().objectAtIndex(0)).connectionDictionary();
		if (dictionary == null) {
			throw new IllegalStateException("The model has no connection dictionary: no database is chosen for the records");
		}
		if (_connection != null && (!dictionary.equals(_connectedWith) || _connection.isClosed())) {
			_close();
		}
		if (_connectedWith != null && !dictionary.equals(_connectedWith)) {
			_connectedWith = null;
			defaultCoordinator().invalidateAllObjects();   // their records came from the other database
		}
		if (_connection == null) {
			String url = (String)dictionary.objectForKey("URL");
			try {
				if (dictionary.objectForKey("driver") != null) Class.forName((String)dictionary.objectForKey("driver"));
			} catch (ClassNotFoundException e) {
				throw new SQLException("No JDBC driver " + dictionary.objectForKey("driver"), e);
			}
			_connection = DriverManager.getConnection(url, (String)dictionary.objectForKey("username"), (String)dictionary.objectForKey("password"));
			_connectedWith = dictionary;
			_quote = _connection.getMetaData().getIdentifierQuoteString().trim();
			_isMySQL = url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:");
		}
		return _connection;
	}

	private static void _close() {
		try {
			_connection.close();
		} catch (SQLException e) {
			// closed already
		}
		_connection = null;
	}

	/** The failure as an unchecked exception; a connection that broke is closed, so the next use opens a new one. */
	private static RuntimeException _failure(String what, SQLException e) {
		try {
			if (_connection != null && !_connection.isValid(2)) _close();
		} catch (SQLException ignored) {
			_close();
		}
		return new IllegalStateException(what + " failed: " + e.getMessage(), e);
	}

	private static String _q(String identifier) {
		return _quote + identifier + _quote;
	}

	private static EOEntity _entity(String name) {
		return EOModelGroup.defaultGroup().entityNamed(name);
	}

	private static EOEntity _destination(EOEntity entity, String relationship) {
		return _entity(entity._destinationEntityName(relationship));
	}

	private static String _primaryKey(EOEntity entity) {
		return entity._primaryKeyName();
	}

	private static String _primaryKeyType(EOEntity entity) {
		return entity.attributeNamed(entity._primaryKeyName()).valueType();
	}

	/** The attribute a to-one relationship keeps its destination's key in, or null when it has a key column. */
	private static String _foreignKeyAttribute(EOEntity entity, String relationship) {
		String foreignKey = entity._foreignKeyForRelationship(relationship);
		return (entity.attributeNamed(foreignKey) != null) ? foreignKey : null;
	}

	/** The column of a to-one relationship: its foreign key attribute, else a key column of its own. */
	private static String _keyColumn(EOEntity entity, String relationship) {
		String attribute = _foreignKeyAttribute(entity, relationship);
		return (attribute != null) ? attribute : relationship + "_id";
	}

	/** The destination's to-one relationship that a to-many relationship is the inverse of, or null when it has a join table. */
	private static String _inverseToOne(EOEntity entity, String relationship) {
		String inverse = entity._inverseRelationshipKey(relationship);
		EOEntity destination = _destination(entity, relationship);
		boolean toOne = inverse != null && destination._isRelationship(inverse) && !destination._isToManyRelationship(inverse);
		return toOne ? inverse : null;
	}

	private static String _joinTable(EOEntity entity, String relationship) {
		return entity._rootEntity().name() + "_" + relationship;
	}

	private static List<String> _keys(com.webobjects.foundation.NSArray keys) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < keys.count(); i++) list.add((String)keys.objectAtIndex(i));
		return list;
	}

	/** The columns of the entity's table, each as { name, value type }: attributes, then key columns. */
	private static List<String[]> _columns(EOEntity entity) {
		List<String[]> columns = new ArrayList<String[]>();
		for (String attribute : _keys(entity._attributeKeys())) {
			columns.add(new String[] { attribute, entity.attributeNamed(attribute).valueType() });
		}
		for (String relationship : _keys(entity._toOneRelationshipKeys())) {
			if (_foreignKeyAttribute(entity, relationship) == null) {
				columns.add(new String[] { _keyColumn(entity, relationship), _primaryKeyType(_destination(entity, relationship)) });
			}
		}
		return columns;
	}

	private static String _sqlType(String valueType, boolean isKey) {
		if ("Integer".equals(valueType)) return "INTEGER";
		if ("BigDecimal".equals(valueType)) return _isMySQL ? "DECIMAL(38,10)" : "NUMERIC";
		if ("Double".equals(valueType)) return "DOUBLE PRECISION";
		if ("Timestamp".equals(valueType)) return _isMySQL ? "DATETIME(3)" : "TIMESTAMP";
		if ("Data".equals(valueType)) return _isMySQL ? "LONGBLOB" : "BYTEA";
		if ("Boolean".equals(valueType)) return "BOOLEAN";
		return isKey ? "VARCHAR(255)" : (_isMySQL ? "LONGTEXT" : "TEXT");
	}

	private static int _jdbcType(String valueType) {
		if ("Integer".equals(valueType)) return Types.INTEGER;
		if ("BigDecimal".equals(valueType)) return Types.NUMERIC;
		if ("Double".equals(valueType)) return Types.DOUBLE;
		if ("Timestamp".equals(valueType)) return Types.TIMESTAMP;
		if ("Data".equals(valueType)) return Types.BINARY;
		if ("Boolean".equals(valueType)) return Types.BOOLEAN;
		return Types.VARCHAR;
	}

	/** Sets the parameter to the value as a value of the model type. */
	private static void _bind(PreparedStatement statement, int index, Object value, String valueType) throws SQLException {
		if (value == null) {
			statement.setNull(index, _jdbcType(valueType));
		} else if ("Integer".equals(valueType)) {
			statement.setInt(index, (value instanceof Boolean) ? (((Boolean)value).booleanValue() ? 1 : 0)
					: (value instanceof Number) ? ((Number)value).intValue() : Integer.parseInt(value.toString().trim()));
		} else if ("BigDecimal".equals(valueType)) {
			statement.setBigDecimal(index, new BigDecimal(value.toString().trim()));
		} else if ("Double".equals(valueType)) {
			statement.setDouble(index, (value instanceof Number) ? ((Number)value).doubleValue() : Double.parseDouble(value.toString()));
		} else if ("Timestamp".equals(valueType)) {
			Timestamp timestamp = new Timestamp(((java.util.Date)value).getTime());
			if (value instanceof Timestamp) timestamp.setNanos(((Timestamp)value).getNanos());
			statement.setTimestamp(index, timestamp);
		} else if ("Data".equals(valueType)) {
			statement.setBytes(index, (value instanceof NSData) ? ((NSData)value).bytes() : (byte[])value);
		} else if ("Boolean".equals(valueType)) {
			statement.setBoolean(index, (value instanceof Number) ? ((Number)value).intValue() != 0 : Boolean.TRUE.equals(value));
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			statement.setString(index, value.toString());
		} else {
			throw new IllegalArgumentException("Cannot store a " + value.getClass().getName() + " in a String column");
		}
	}

	/** The value of the column as the model type: Integer, BigDecimal, Double, NSTimestamp, NSData, Boolean or String. */
	private static Object _read(ResultSet rows, int index, String valueType) throws SQLException {
		Object value;
		if ("Integer".equals(valueType)) {
			value = Integer.valueOf(rows.getInt(index));
		} else if ("BigDecimal".equals(valueType)) {
			BigDecimal decimal = rows.getBigDecimal(index);
			value = (decimal == null || decimal.signum() == 0) ? decimal : decimal.stripTrailingZeros();
			if (value != null && ((BigDecimal)value).scale() < 0) value = ((BigDecimal)value).setScale(0);
		} else if ("Double".equals(valueType)) {
			value = Double.valueOf(rows.getDouble(index));
		} else if ("Timestamp".equals(valueType)) {
			Timestamp timestamp = rows.getTimestamp(index);
			value = (timestamp == null) ? null : new NSTimestamp(timestamp);
		} else if ("Data".equals(valueType)) {
			byte[] bytes = rows.getBytes(index);
			value = (bytes == null) ? null : new NSData(bytes);
		} else if ("Boolean".equals(valueType)) {
			value = Boolean.valueOf(rows.getBoolean(index));
		} else {
			value = rows.getString(index);
		}
		return rows.wasNull() ? null : value;
	}

	private static PreparedStatement _prepare(Connection connection, String sql, Object[] values, String[] types) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) _bind(statement, i + 1, values[i], types[i]);
		return statement;
	}

	private static int _update(Connection connection, String sql, Object[] values, String[] types) throws SQLException {
		PreparedStatement statement = _prepare(connection, sql, values, types);
		try {
			return statement.executeUpdate();
		} finally {
			statement.close();
		}
	}

	/** The global ID of the destination record with the key: of the entity, or of the sub-entity whose table holds the key. */
	private static EOGlobalID _globalID(Connection connection, EOEntity destination, Object key) throws SQLException {
		List<EOEntity> tree = destination._entityAndSubEntities();
		for (int i = 0; tree.size() > 1 && i < tree.size(); i++) {
			EOEntity member = tree.get(i);
			PreparedStatement statement = _prepare(connection, "SELECT 1 FROM " + _q(member.name()) + " WHERE " + _q(_primaryKey(member)) + " = ?",
					new Object[] { key }, new String[] { _primaryKeyType(member) });
			try {
				if (statement.executeQuery().next()) return new EOGlobalID(member.name(), key);
			} finally {
				statement.close();
			}
		}
		return new EOGlobalID(destination.name(), key);
	}

	/**
	 * The snapshots of the entity's rows (all, or the one with the key), in key order: attributes,
	 * to-one relationships as global IDs and to-many relationships as GIDLists.
	 */
	private static Map<Object, Map<String, Object>> _readRows(Connection connection, EOEntity entity, Object key) throws SQLException {
		List<String[]> columns = _columns(entity);
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) sql.append((i == 0) ? "" : ", ").append(_q(columns.get(i)[0]));
		String pk = _primaryKey(entity);
		String pkType = _primaryKeyType(entity);
		sql.append(" FROM ").append(_q(entity.name()));
		if (key != null) sql.append(" WHERE ").append(_q(pk)).append(" = ?");
		sql.append(" ORDER BY ").append(_q(pk));
		Map<Object, Map<String, Object>> snapshots = new LinkedHashMap<Object, Map<String, Object>>();
		List<Map<String, Object>> rowValues = new ArrayList<Map<String, Object>>();
		PreparedStatement statement = _prepare(connection, sql.toString(), (key == null) ? new Object[0] : new Object[] { key },
				new String[] { pkType });
		try {
			ResultSet rows = statement.executeQuery();
			List<String> attributes = _keys(entity._attributeKeys());
			while (rows.next()) {
				Map<String, Object> snapshot = new HashMap<String, Object>();
				Map<String, Object> values = new HashMap<String, Object>();
				for (int i = 0; i < columns.size(); i++) values.put(columns.get(i)[0], _read(rows, i + 1, columns.get(i)[1]));
				for (String attribute : attributes) snapshot.put(attribute, values.get(attribute));
				snapshots.put(new EOGlobalID(entity.name(), values.get(pk)).keyValue(), snapshot);
				rowValues.add(values);
			}
		} finally {
			statement.close();
		}
		for (String relationship : _keys(entity._toOneRelationshipKeys())) {
			String column = _keyColumn(entity, relationship);
			EOEntity destination = _destination(entity, relationship);
			int i = 0;
			for (Map<String, Object> snapshot : snapshots.values()) {
				Object destinationKey = rowValues.get(i++).get(column);
				snapshot.put(relationship, (destinationKey == null) ? null : _globalID(connection, destination, destinationKey));
			}
		}
		for (String relationship : _keys(entity._toManyRelationshipKeys())) {
			for (Map<String, Object> snapshot : snapshots.values()) snapshot.put(relationship, new GIDList());
			_readToMany(connection, entity, relationship, key, snapshots);
		}
		return snapshots;
	}

	/** Adds the destinations of the to-many relationship to the snapshots (by the key of their record). */
	private static void _readToMany(Connection connection, EOEntity entity, String relationship, Object key,
			Map<Object, Map<String, Object>> snapshots) throws SQLException {
		if (snapshots.isEmpty()) return;
		EOEntity destination = _destination(entity, relationship);
		String inverse = _inverseToOne(entity, relationship);
		String ownerType = _primaryKeyType(entity);
		List<EOEntity> tables = new ArrayList<EOEntity>();
		if (inverse == null) {
			tables.add(entity);
		} else {
			for (EOEntity member : destination._entityAndSubEntities()) if (member._isRelationship(inverse)) tables.add(member);
		}
		for (EOEntity table : tables) {
			String owner = (inverse == null) ? SOURCE_COLUMN : _keyColumn(table, inverse);
			String member = (inverse == null) ? DESTINATION_COLUMN : _primaryKey(table);
			String sql = "SELECT " + _q(owner) + ", " + _q(member) + " FROM " + _q((inverse == null) ? _joinTable(entity, relationship) : table.name())
					+ " WHERE " + _q(owner) + ((key == null) ? " IS NOT NULL" : " = ?") + " ORDER BY " + _q(member);
			PreparedStatement statement = _prepare(connection, sql, (key == null) ? new Object[0] : new Object[] { key }, new String[] { ownerType });
			List<Object[]> pairs = new ArrayList<Object[]>();
			try {
				ResultSet rows = statement.executeQuery();
				String memberType = _primaryKeyType((inverse == null) ? destination : table);
				while (rows.next()) pairs.add(new Object[] { _read(rows, 1, ownerType), _read(rows, 2, memberType) });
			} finally {
				statement.close();
			}
			for (Object[] pair : pairs) {
				Map<String, Object> snapshot = snapshots.get(new EOGlobalID(entity.name(), pair[0]).keyValue());
				if (snapshot == null) continue;
				EOGlobalID gid = (inverse == null) ? _globalID(connection, destination, pair[1]) : new EOGlobalID(table.name(), pair[1]);
				((GIDList)snapshot.get(relationship)).add(gid);
			}
		}
	}

	private static Map<String, Object> _storedRow(Connection connection, EOGlobalID gid) throws SQLException {
		EOEntity entity = _entity(gid.entityName());
		if (entity == null || gid.isTemporary()) return null;
		return _readRows(connection, entity, gid.keyValue()).get(gid.keyValue());
	}

	// ---- store protocol -----------------------------------------------------------------------------

	Map<String, Object> _snapshotForGlobalID(EOGlobalID gid) {
		synchronized (_storeLock) {
			try {
				return _storedRow(_connection(), gid);
			} catch (SQLException e) {
				throw _failure("Reading " + gid, e);
			}
		}
	}

	Map<EOGlobalID, Map<String, Object>> _snapshotsForEntities(Set<String> entityNames) {
		Map<EOGlobalID, Map<String, Object>> snapshots = new LinkedHashMap<EOGlobalID, Map<String, Object>>();
		synchronized (_storeLock) {
			try {
				Connection connection = _connection();
				for (String name : entityNames) {
					for (Map.Entry<Object, Map<String, Object>> row : _readRows(connection, _entity(name), null).entrySet()) {
						snapshots.put(new EOGlobalID(name, row.getKey()), row.getValue());
					}
				}
			} catch (SQLException e) {
				throw _failure("Reading the records of " + entityNames, e);
			}
		}
		return snapshots;
	}

	/** The next key of the root entity's counter in EO_PK_TABLE (started above the highest key stored). */
	Object _newPrimaryKey(String rootEntityName) {
		synchronized (_storeLock) {
			try {
				Connection connection = _connection();
				connection.setAutoCommit(false);
				try {
					String[] types = { "String" };
					Object[] name = { rootEntityName };
					if (_update(connection, "UPDATE " + _q(PK_TABLE) + " SET " + _q("pk") + " = " + _q("pk") + " + 1 WHERE " + _q("name") + " = ?", name, types) == 0) {
						int highest = 0;
						for (EOEntity member : _entity(rootEntityName)._entityAndSubEntities()) {
							Statement statement = connection.createStatement();
							try {
								ResultSet rows = statement.executeQuery("SELECT MAX(" + _q(_primaryKey(member)) + ") FROM " + _q(member.name()));
								if (rows.next()) highest = Math.max(highest, rows.getInt(1));
							} finally {
								statement.close();
							}
						}
						_update(connection, "INSERT INTO " + _q(PK_TABLE) + " (" + _q("name") + ", " + _q("pk") + ") VALUES (?, ?)",
								new Object[] { rootEntityName, Integer.valueOf(highest + 1) }, new String[] { "String", "Integer" });
					}
					PreparedStatement statement = _prepare(connection, "SELECT " + _q("pk") + " FROM " + _q(PK_TABLE) + " WHERE " + _q("name") + " = ?", name, types);
					try {
						ResultSet rows = statement.executeQuery();
						rows.next();
						Integer key = Integer.valueOf(rows.getInt(1));
						connection.commit();
						return key;
					} finally {
						statement.close();
					}
				} catch (SQLException e) {
					connection.rollback();
					throw e;
				} finally {
					connection.setAutoCommit(true);
				}
			} catch (SQLException e) {
				throw _failure("Allocating a key for " + rootEntityName, e);
			}
		}
	}

	/**
	 * Makes the tables of the model's entities, their join tables and EO_PK_TABLE where the
	 * database lacks them.
	 */
	public void _createMissingTables() {
		synchronized (_storeLock) {
			try {
				Statement statement = _connection().createStatement();
				try {
					statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + _q(PK_TABLE) + " (" + _q("name") + " VARCHAR(255) PRIMARY KEY, " + _q("pk") + " INTEGER)");
					for (EOEntity entity : EOModelGroup.defaultGroup()._allEntities()) {
						StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + _q(entity.name()) + " (");
						for (String[] column : _columns(entity)) {
							sql.append(_q(column[0])).append(' ').append(_sqlType(column[1], column[0].equals(_primaryKey(entity)))).append(", ");
						}
						statement.executeUpdate(sql.append("PRIMARY KEY (").append(_q(_primaryKey(entity))).append("))").toString());
						for (String relationship : _keys(entity._toManyRelationshipKeys())) {
							if (_inverseToOne(entity, relationship) != null) continue;
							statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + _q(_joinTable(entity, relationship)) + " ("
									+ _q(SOURCE_COLUMN) + " " + _sqlType(_primaryKeyType(entity), true) + ", "
									+ _q(DESTINATION_COLUMN) + " " + _sqlType(_primaryKeyType(_destination(entity, relationship)), true) + ")");
						}
					}
				} finally {
					statement.close();
				}
			} catch (SQLException e) {
				throw _failure("Creating the tables", e);
			}
		}
	}

	/**
	 * This method does in one JDBC transaction what WebObjects spreads over its cooperating stores
	 * when saveChangesInEditingContext runs. Keeping inverse relationships in step is done here by
	 * the store. In WebObjects that is left to the enterprise objects, for example through
	 * addObjectToBothSidesOfRelationshipWithKey.
	 */
	Map<EOGlobalID, EOGlobalID> _commitChanges(Map<EOGlobalID, Map<String, Object>> inserted,
			Map<EOGlobalID, Map<String, Object>> updated, Set<EOGlobalID> deleted, EOEditingContext child) {
		Map<EOGlobalID, EOGlobalID> remap = new HashMap<EOGlobalID, EOGlobalID>();
		Map<EOGlobalID, Map<String, Object>> pending = new LinkedHashMap<EOGlobalID, Map<String, Object>>();
		Set<EOGlobalID> deletedGIDs = new HashSet<EOGlobalID>(deleted);
		synchronized (_storeLock) {
			try {
				Connection connection = _connection();
				connection.setAutoCommit(false);
				try {
					Commit commit = new Commit(connection, pending, deletedGIDs);
					commit.run(inserted, updated, remap);
					connection.commit();
				} catch (SQLException e) {
					connection.rollback();
					throw e;
				} catch (RuntimeException e) {
					connection.rollback();
					throw e;
				} finally {
					connection.setAutoCommit(true);
				}
			} catch (SQLException e) {
				throw _failure("Saving changes", e);
			}
		}

		// Tell the editing contexts.
		List<EOEditingContext> contexts;
		synchronized (_contexts) {
			contexts = new ArrayList<EOEditingContext>(_contexts.keySet());
		}
		// The changes go straight to each registered editing context. WebObjects instead posts
		// ObjectsChangedInStoreNotification, which editing contexts observe.
		for (EOEditingContext ec : contexts) {
			Map<EOGlobalID, Map<String, Object>> changes = new HashMap<EOGlobalID, Map<String, Object>>();
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : pending.entrySet()) {
				changes.put(entry.getKey(), _copySnapshot(entry.getValue()));
			}
			ec._enqueueStoreChanges(changes, new HashSet<EOGlobalID>(deletedGIDs));
		}
		return remap;
	}

	/** One commit: the new snapshots of the records it writes, and their rows as they were before. */
	private static final class Commit {
		private final Connection _db;
		private final Map<EOGlobalID, Map<String, Object>> _pending;
		private final Set<EOGlobalID> _deleted;
		/** the stored rows of the records read by this commit (the updated, touched and deleted ones) */
		private final Map<EOGlobalID, Map<String, Object>> _stored = new HashMap<EOGlobalID, Map<String, Object>>();

		Commit(Connection db, Map<EOGlobalID, Map<String, Object>> pending, Set<EOGlobalID> deleted) {
			_db = db;
			_pending = pending;
			_deleted = deleted;
		}

		void run(Map<EOGlobalID, Map<String, Object>> inserted, Map<EOGlobalID, Map<String, Object>> updated,
				Map<EOGlobalID, EOGlobalID> remap) throws SQLException {
			// 1. Inserted records are stored under the value of their primary key attribute.
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : inserted.entrySet()) {
				EOGlobalID gid = entry.getKey();
				EOEntity entity = _entity(gid.entityName());
				if (entity == null) throw new IllegalStateException("No entity named " + gid.entityName() + " in the model");
				Object key = entry.getValue().get(_primaryKey(entity));
				if (key == null && !gid.isTemporary()) key = gid.keyValue();
				if (key == null) {
					throw new IllegalStateException("Cannot save a new " + gid.entityName() + " without a value for its primary key " + _primaryKey(entity));
				}
				EOGlobalID permanent = new EOGlobalID(gid.entityName(), key);
				if (!permanent.equals(gid)) remap.put(gid, permanent);
			}
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : inserted.entrySet()) {
				EOGlobalID gid = _remapped(entry.getKey(), remap);
				Map<String, Object> snapshot = _remapSnapshot(entry.getValue(), remap);
				_matchForeignKeys(gid, snapshot, null);
				_pending.put(gid, snapshot);
			}
			// 2. Updated records take their changed values over the stored row.
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : updated.entrySet()) {
				Map<String, Object> snapshot = _working(entry.getKey());
				if (snapshot == null) continue;   // deleted meanwhile
				Map<String, Object> changes = _remapSnapshot(entry.getValue(), remap);
				snapshot.putAll(changes);
				_matchForeignKeys(entry.getKey(), snapshot, changes.keySet());
			}

			// 3. Inverse relationships follow the changed and deleted records.
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : new ArrayList<Map.Entry<EOGlobalID, Map<String, Object>>>(_pending.entrySet())) {
				_syncInverses(entry.getKey(), _stored.get(entry.getKey()), entry.getValue());
			}
			for (EOGlobalID gid : _deleted) {
				Map<String, Object> old = _stored(gid);
				if (old != null) _syncInverses(gid, old, null);
			}

			// 4. Write.
			for (EOGlobalID gid : _deleted) _delete(gid);
			for (Map.Entry<EOGlobalID, Map<String, Object>> entry : _pending.entrySet()) {
				_write(entry.getKey(), _stored.get(entry.getKey()), entry.getValue());
			}
		}

		/** The stored row of the record, read once per commit; null when it has none. */
		private Map<String, Object> _stored(EOGlobalID gid) throws SQLException {
			if (!_stored.containsKey(gid)) _stored.put(gid, _storedRow(_db, gid));
			return _stored.get(gid);
		}

		/** The snapshot the commit writes for the record: the pending one, else a copy of the stored one. */
		private Map<String, Object> _working(EOGlobalID gid) throws SQLException {
			if (_deleted.contains(gid)) return null;
			Map<String, Object> snapshot = _pending.get(gid);
			if (snapshot == null) {
				snapshot = _copySnapshot(_stored(gid));
				if (snapshot == null) return null;
				_pending.put(gid, snapshot);
			}
			return snapshot;
		}

		/**
		 * Keeps each to-one relationship and its foreign key attribute in step: the one that changed
		 * (for a new record, the relationship when it is set) gives its value to the other.
		 */
		private void _matchForeignKeys(EOGlobalID gid, Map<String, Object> snapshot, Set<String> changed) throws SQLException {
			EOEntity entity = _entity(gid.entityName());
			for (String relationship : _keys(entity._toOneRelationshipKeys())) {
				String attribute = _foreignKeyAttribute(entity, relationship);
				if (attribute == null || attribute.equals(_primaryKey(entity))) continue;
				Object destination = snapshot.get(relationship);
				boolean fromRelationship = (changed == null) ? destination != null : changed.contains(relationship);
				if (fromRelationship) {
					snapshot.put(attribute, (destination instanceof EOGlobalID) ? ((EOGlobalID)destination).keyValue() : null);
				} else if (changed == null || changed.contains(attribute)) {
					Object key = snapshot.get(attribute);
					snapshot.put(relationship, (key == null) ? null : _globalID(_db, _destination(entity, relationship), key));
				}
			}
		}

		private void _syncInverses(EOGlobalID gid, Map<String, Object> oldSnapshot, Map<String, Object> newSnapshot) throws SQLException {
			EOEntity entity = _entity(gid.entityName());
			if (entity == null) return;
			List<String> keys = _keys(entity._toOneRelationshipKeys());
			keys.addAll(_keys(entity._toManyRelationshipKeys()));
			for (String key : keys) {
				String inverse = entity._inverseRelationshipKey(key);
				if (inverse == null) continue;
				List<EOGlobalID> before = _destinations(oldSnapshot, key);
				List<EOGlobalID> after = _destinations(newSnapshot, key);
				for (EOGlobalID dest : before) {
					if (!after.contains(dest)) _unlink(dest, inverse, gid);
				}
				for (EOGlobalID dest : after) {
					if (!before.contains(dest)) _link(dest, inverse, gid);
				}
			}
		}

		private void _link(EOGlobalID dest, String inverse, EOGlobalID source) throws SQLException {
			Map<String, Object> snapshot = _working(dest);
			if (snapshot == null) return;
			if (_isToMany(dest, inverse)) {
				Object value = snapshot.get(inverse);
				GIDList list = (value instanceof GIDList) ? (GIDList)value : new GIDList();
				if (!list.contains(source)) list.add(source);
				snapshot.put(inverse, list);
			} else {
				snapshot.put(inverse, source);
				_matchForeignKeys(dest, snapshot, java.util.Collections.singleton(inverse));
			}
		}

		private void _unlink(EOGlobalID dest, String inverse, EOGlobalID source) throws SQLException {
			Map<String, Object> snapshot = _working(dest);
			if (snapshot == null) return;
			Object value = snapshot.get(inverse);
			if (value instanceof GIDList) {
				((GIDList)value).remove(source);
			} else if (source.equals(value)) {
				snapshot.put(inverse, null);
				_matchForeignKeys(dest, snapshot, java.util.Collections.singleton(inverse));
			}
		}

		private void _delete(EOGlobalID gid) throws SQLException {
			EOEntity entity = _entity(gid.entityName());
			if (entity == null || gid.isTemporary()) return;
			String[] types = { _primaryKeyType(entity) };
			Object[] key = { gid.keyValue() };
			_update(_db, "DELETE FROM " + _q(entity.name()) + " WHERE " + _q(_primaryKey(entity)) + " = ?", key, types);
			for (String relationship : _keys(entity._toManyRelationshipKeys())) {
				if (_inverseToOne(entity, relationship) == null) {
					_update(_db, "DELETE FROM " + _q(_joinTable(entity, relationship)) + " WHERE " + _q(SOURCE_COLUMN) + " = ?", key, types);
				}
			}
		}

		/** Inserts the record (no old row) or updates the columns and join rows that changed. */
		private void _write(EOGlobalID gid, Map<String, Object> oldSnapshot, Map<String, Object> newSnapshot) throws SQLException {
			EOEntity entity = _entity(gid.entityName());
			List<String> names = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			List<String> types = new ArrayList<String>();
			for (String[] column : _columns(entity)) {
				Object value = _columnValue(entity, newSnapshot, column[0]);
				if (oldSnapshot != null && EOEditingContext._storeValuesEqual(value, _columnValue(entity, oldSnapshot, column[0]))) continue;
				names.add(column[0]);
				values.add(value);
				types.add(column[1]);
			}
			if (oldSnapshot == null) {
				StringBuilder sql = new StringBuilder("INSERT INTO " + _q(entity.name()) + " (");
				for (int i = 0; i < names.size(); i++) sql.append((i == 0) ? "" : ", ").append(_q(names.get(i)));
				sql.append(") VALUES (");
				for (int i = 0; i < names.size(); i++) sql.append((i == 0) ? "?" : ", ?");
				_update(_db, sql.append(")").toString(), values.toArray(), types.toArray(new String[0]));
			} else if (!names.isEmpty()) {
				StringBuilder sql = new StringBuilder("UPDATE " + _q(entity.name()) + " SET ");
				for (int i = 0; i < names.size(); i++) sql.append((i == 0) ? "" : ", ").append(_q(names.get(i))).append(" = ?");
				sql.append(" WHERE ").append(_q(_primaryKey(entity))).append(" = ?");
				values.add(gid.keyValue());
				types.add(_primaryKeyType(entity));
				_update(_db, sql.toString(), values.toArray(), types.toArray(new String[0]));
			}
			for (String relationship : _keys(entity._toManyRelationshipKeys())) {
				if (_inverseToOne(entity, relationship) != null) continue;
				List<EOGlobalID> after = _destinations(newSnapshot, relationship);
				if (oldSnapshot != null && new HashSet<EOGlobalID>(after).equals(new HashSet<EOGlobalID>(_destinations(oldSnapshot, relationship)))) continue;
				String table = _q(_joinTable(entity, relationship));
				String[] keyTypes = { _primaryKeyType(entity), _primaryKeyType(_destination(entity, relationship)) };
				_update(_db, "DELETE FROM " + table + " WHERE " + _q(SOURCE_COLUMN) + " = ?", new Object[] { gid.keyValue() }, keyTypes);
				for (EOGlobalID dest : after) {
					_update(_db, "INSERT INTO " + table + " (" + _q(SOURCE_COLUMN) + ", " + _q(DESTINATION_COLUMN) + ") VALUES (?, ?)",
							new Object[] { gid.keyValue(), dest.keyValue() }, keyTypes);
				}
			}
		}

		/** The value of the column in the snapshot: the attribute's value, or the key of the to-one relationship's destination. */
		private static Object _columnValue(EOEntity entity, Map<String, Object> snapshot, String column) {
			if (entity.attributeNamed(column) != null) return snapshot.get(column);
			Object destination = snapshot.get(column.substring(0, column.length() - "_id".length()));
			return (destination instanceof EOGlobalID) ? ((EOGlobalID)destination).keyValue() : null;
		}
	}

	private static EOGlobalID _remapped(EOGlobalID gid, Map<EOGlobalID, EOGlobalID> remap) {
		EOGlobalID to = remap.get(gid);
		return (to == null) ? gid : to;
	}

	private static Map<String, Object> _remapSnapshot(Map<String, Object> snapshot, Map<EOGlobalID, EOGlobalID> remap) {
		Map<String, Object> copy = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof EOGlobalID) {
				value = _remapped((EOGlobalID)value, remap);
			} else if (value instanceof GIDList) {
				GIDList list = new GIDList();
				for (Object element : (GIDList)value) list.add((element instanceof EOGlobalID) ? _remapped((EOGlobalID)element, remap) : element);
				value = list;
			}
			copy.put(entry.getKey(), value);
		}
		return copy;
	}

	private static List<EOGlobalID> _destinations(Map<String, Object> snapshot, String key) {
		List<EOGlobalID> gids = new ArrayList<EOGlobalID>();
		Object value = (snapshot == null) ? null : snapshot.get(key);
		if (value instanceof EOGlobalID) {
			gids.add((EOGlobalID)value);
		} else if (value instanceof GIDList) {
			for (Object element : (GIDList)value) if (element instanceof EOGlobalID) gids.add((EOGlobalID)element);
		}
		return gids;
	}

	private static boolean _isToMany(EOGlobalID gid, String key) {
		EOEntity entity = _entity(gid.entityName());
		return entity != null && entity._isToManyRelationship(key);
	}

	public String toString() {
		return "<EOObjectStoreCoordinator " + Integer.toHexString(System.identityHashCode(this)) + ">";
	}
}
