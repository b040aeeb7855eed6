/*
 * Creates a MariaDB database and a password user, both named from a prefix and the process id,
 * then loads a script from the test resources into it. sql runs further scripts in that database,
 * and connection saves a discovery connection of subscriber 1 that points at it. drop removes the
 * database and both user entries; callers must call it, since nothing else removes them.
 */
package com.bravelin.whd.discovery;

import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.Subscriber;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test support: a throw-away MariaDB database filled from a script, a user with a password for it
 * (the engines require one), and a discovery connection to it.
 */
public class DiscoveryTestDb {
	private static final String MARIA = "jdbc:mariadb://localhost:3306/";
	public final String name;

	public DiscoveryTestDb(String prefix, String script) throws Exception {
		// The process id suffix keeps databases from separate test JVMs apart on the same server.
		name = prefix + "_" + ProcessHandle.current().pid();
		try (Connection c = DriverManager.getConnection(MARIA, "root", "")) {
			Statement s = c.createStatement();
			s.execute("create database " + name);
			// MariaDB matches an account by the host the client connects from, so the user is
			// created and granted for both the name and the loopback address.
			for (String host : new String[] { "localhost", "127.0.0.1" }) {
				s.execute("create user '" + name + "'@'" + host + "' identified by 'pw'");
				s.execute("grant all on " + name + ".* to '" + name + "'@'" + host + "'");
			}
		}
		sql(new String(Files.readAllBytes(Paths.get("src/test/resources/discovery/" + script))));
	}

	public void sql(String script) throws Exception {
		try (Connection c = DriverManager.getConnection(MARIA + name, "root", ""); Statement s = c.createStatement()) {
			// Removes whole lines that start with "--" and splits on semicolons, skipping blank
			// pieces. A script's semicolons must therefore appear only at the ends of statements.
			for (String stmt : script.replaceAll("(?m)^--.*$", "").split(";"))
				if (stmt.trim().length() > 0) s.execute(stmt);
		}
	}

	public void drop() throws Exception {
		try (Connection c = DriverManager.getConnection(MARIA, "root", "")) {
			Statement s = c.createStatement();
			s.execute("drop database if exists " + name);
			// Both host entries created in the constructor are dropped; "if exists" lets drop run
			// even after a failed set-up.
			s.execute("drop user if exists '" + name + "'@'localhost', '" + name + "'@'127.0.0.1'");
		}
	}

	/** A saved connection of subscriber 1 to this database with the plugin. */
	public DiscoveryConnection connection(EOEditingContext ec, Number pluginId) {
		DiscoveryConnection conn = (DiscoveryConnection) EOUtilities.createAndInsertInstance(ec, "DiscoveryConnection");
		conn.setName(name);
		conn.setPluginId(pluginId);
		conn.setHost("localhost");
		conn.setPort(Integer.valueOf(3306));
		conn.setDatabaseName(name);
		conn.setUserName(name);
		conn.setPassword("pw");
		conn.setOnRemovalAction(DiscoveryConnection.DELETE);
		Subscriber sub = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", Integer.valueOf(1));
		conn.setSubscriberId(sub.id());
		// Sets the subscriber both as subscriberId and as the relationship on both sides, then
		// saves before returning, so the caller gets a stored connection.
		conn.addObjectToBothSidesOfRelationshipWithKey(sub, "subscriber");
		ec.saveChanges();
		return conn;
	}
}
