/*
 * Runs both backup agents against real processes. A small shell script named sql92 records the SQL
 * that the FrontBase agent pipes into it. Plain shell commands show how the shell agent handles
 * success, failure and an empty command. The FrontBase case needs an application instance and the
 * WOApplicationPath property, which the test points at a directory tree it builds under root and
 * then restores.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOApplication;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** The FrontBase agent pipes its backup SQL into sql92; the shell agent runs the configured command. */
public class BackupAgentTest {

    /**
     * The agent is checked to resolve sql92 from the application path, then its statement, backup
     * file name and credentials are compared.
     */
    @Test
    void frontBaseBackupPipesSqlNamingTimestampedFileToSql92(@TempDir File root) throws Exception {
        // install layout: <root>/FrontBase4/bin/sql92 and the application five levels below root
        File bin = new File(root, "FrontBase4/bin");
        bin.mkdirs();
        File received = new File(root, "received.sql");
        File sql92 = new File(bin, "sql92");
        // The script copies its standard input to a temporary file and renames it only when done,
        // so the received file is either complete or absent; the wait loop below relies on that.
        Files.write(sql92.toPath(), ("#!/bin/sh\ncat > '" + received + ".tmp' && mv '" + received + ".tmp' '" + received + "'\n").getBytes());
        sql92.setExecutable(true);
        File app = new File(root, "a/b/c/d/Helpdesk.woa");
        app.mkdirs();
        File folder = new File(root, "backups");
        folder.mkdirs();

        // An instance is made only when none exists yet, so the test also runs after other tests
        // that created one.
        if (WOApplication.application() == null) new WOApplication();
        // The previous value is saved here and put back in finally, or the property is cleared if
        // there was none, so later tests are not affected.
        String oldPath = System.getProperty("WOApplicationPath");
        System.setProperty("WOApplicationPath", app.getPath());
        try {
            MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor db =
                new MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor(MDSDatabaseConnectionDescriptors.VENDOR_FRONTBASE);
            db.username = "whd";
            db.password = "s3cret";
            FrontBaseBackupAgent agent = new FrontBaseBackupAgent(db);
            agent.setBackupFolder(folder.getPath());
            // Canonical forms are compared so that relative segments in either path do not make
            // equal files look different.
            assertEquals(sql92.getCanonicalFile(), agent.sql92File().getCanonicalFile());
            agent.performBackup();
        } finally {
            if (oldPath == null) System.clearProperty("WOApplicationPath"); else System.setProperty("WOApplicationPath", oldPath);
        }
        String[] files = folder.list();
        assertEquals(1, files.length);
        // Exactly one backup file is created, named B_ followed by a YYYY_MM_DD-hh_mm_ss
        // timestamp.
        assertTrue(files[0].matches("B_\\d{4}_\\d{2}_\\d{2}-\\d{2}_\\d{2}_\\d{2}"), files[0]);
        // This polls up to 100 times at 50 ms, about five seconds, because the SQL may reach the
        // script only after performBackup has returned.
        for (int i = 0; i < 100 && !received.exists(); i++) Thread.sleep(50);
        String sql = new String(Files.readAllBytes(received.toPath())).trim();
        assertEquals("connect to 20292 on localhost user whd password s3cret; write backup to '"
            + new File(folder, files[0]).getCanonicalPath() + "' compressed;", sql);
    }

    @Test
    void shellCommandBackupRunsCommandAndReportsFailure(@TempDir File dir) throws Exception {
        File out = new File(dir, "dump.sql");
        // A successful command leaves its output file; the single quotes keep the temporary path
        // intact.
        new ShellCommandBackupAgent("echo 'create table t;' > '" + out + "'").performBackup();
        assertEquals("create table t;", new String(Files.readAllBytes(out.toPath())).trim());

        // A nonzero exit becomes an IOException whose message carries both the exit status and
        // what the command wrote to standard error.
        IOException e = assertThrows(IOException.class, () -> new ShellCommandBackupAgent("echo no database >&2; exit 3").performBackup());
        assertTrue(e.getMessage().contains("exit status 3") && e.getMessage().contains("no database"), e.getMessage());
        // An empty command fails as well.
        assertThrows(IOException.class, () -> new ShellCommandBackupAgent("").performBackup());
    }
}
