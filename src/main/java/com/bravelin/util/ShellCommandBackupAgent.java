package com.bravelin.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Backs up an external database by running the backup command the administrator configured
 * (e.g. a pg_dump or mysqldump line) through the system shell.
 */
public class ShellCommandBackupAgent {
    private static Logger _logger = LoggerUtils.getLogger(ShellCommandBackupAgent.class);

    private final String _command;

    public ShellCommandBackupAgent(String command) {
        _command = command;
    }

    /**
     * Runs the command and waits for it to end. Its output goes to the log; an exit status other
     * than 0 throws IOException with that output.
     */
    public void performBackup() throws IOException {
        if (MDSUtils.isEmptyOrNullString(_command)) {
            throw new IOException("No backup command provided.");
        }
        boolean isWindows = File.separatorChar == '\\';
        ProcessBuilder builder = isWindows
            ? new ProcessBuilder("cmd.exe", "/c", _command)
            : new ProcessBuilder("/bin/sh", "-c", _command);
        builder.redirectErrorStream(true);
        _logger.info("Running backup command: " + _command);
        Process process = builder.start();
        process.getOutputStream().close();
        String output = _readAll(process.getInputStream());
        int status;
        try {
            status = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Backup command was interrupted: " + _command);
        }
        if (output.length() > 0) {
            _logger.info("Backup command output:\n" + output);
        }
        if (status != 0) {
            throw new IOException("Backup command failed with exit status " + status + ": " + _command
                                  + (output.length() > 0 ? "\n" + output : ""));
        }
        _logger.info("Backup command finished.");
    }

    private static String _readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString().trim();
    }
}
