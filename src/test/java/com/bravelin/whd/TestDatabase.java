package com.bravelin.whd;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * The tests' database: before the tests a new PostgreSQL database on this machine, named in a copy
 * of the settings file that WHDconfig then names; after them it is dropped.
 */
public class TestDatabase implements LauncherSessionListener {
    public static final String NAME = "whd_test_" + ProcessHandle.current().pid();

    /** Runs SQL on the machine's PostgreSQL server (user postgres), outside any database of the tests. */
    public static void postgres(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "");
                Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            postgres("drop database if exists " + NAME);
            postgres("create database " + NAME);
            String settings = System.getProperty("WHDconfig", "target/classes/Helpdesk.woa.properties");
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(settings)) {
                p.load(in);
            }
            p.setProperty("whd.db.name", NAME);
            String copy = "target/" + NAME + ".properties";
            try (OutputStream out = new FileOutputStream(copy)) {
                p.store(out, "settings of the tests");
            }
            System.setProperty("WHDconfig", copy);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make the tests' database " + NAME, e);
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        try {
            postgres("drop database if exists " + NAME + " with (force)");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot drop the tests' database " + NAME, e);
        }
    }
}
