/*
 * Backs up a FrontBase database by launching the sql92 command line tool and writing a
 * connect-and-backup statement to its standard input. The connection comes from a descriptor,
 * either passed in or the currently saved one. An optional folder and time zone, set through the
 * setters before performBackup, decide whether the backup goes to a new timestamped file or to the
 * tool's default location. performBackup logs the command and statement with the password masked,
 * then starts the process.
 */
package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOApplication;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimeZone;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class FrontBaseBackupAgent {
    private static Logger _logger = LoggerUtils.getLogger(FrontBaseBackupAgent.class);
    private MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor _descriptor;
    public String _backupFolder;
    public TimeZone _timeZone;
    
    public FrontBaseBackupAgent() {
        this(new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor());
    }
    
    public FrontBaseBackupAgent(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor) {
        _descriptor = descriptor;
    }
    
    public void setBackupFolder(String backupFolder) {
        _backupFolder = backupFolder;
    }

    public void setTimeZone(NSTimeZone timeZone) {
        // The zone only affects the timestamp in the backup file name; when unset,
        // SimpleDateFormat uses the JVM default zone.
        _timeZone = MDSCalendarUtils.calendarSafeTimeZone(timeZone);
    }

    private String backupSqlFromDescriptorAndBackupFolder(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor db, String backupFolder) throws IOException {
        // Stays empty unless a writable file was made, leaving "write backup compressed;" so the
        // tool picks its default location.
        String backupFolderString = "";
        if (! MDSUtils.isEmptyOrNullString(backupFolder)) {
            try {
                File aFile = new File(backupFolder);
                // Yields "B_" then year, month, day, hour, minute and second; kk counts hours 1 to
                // 24, so midnight shows as 24.
                SimpleDateFormat formatter = new SimpleDateFormat("'B_'yyyy_MM_dd-kk_mm_ss");
                if (_timeZone != null) {
                    formatter.setTimeZone(_timeZone);
                }
                String filename = formatter.format(new Date());
                //now create the backup file
                File backupFile = new File(aFile, filename);
                backupFile.createNewFile();
                // Single quotes in the path are doubled to stay inside the SQL string literal, so
                // a folder named it's becomes 'it''s'.
                if (backupFile.canWrite()) {
                    //we can write to the file, so back up into it
                    backupFolderString = " to '" + backupFile.getCanonicalPath().replace("'", "''") + "'";
                }
                else {
                    _logger.error("ERROR: Could not get write permission to backup file '" + backupFile.getCanonicalPath() + "'. Using default folder instead.");
                }
            }
            catch (IOException e) {
                // Folder failures are logged and swallowed, so the backup still runs to the
                // default location.
                _logger.error("ERROR: Unable to backup to non-default folder '" + backupFolder + "' (using default folder instead): " + e, e);
            }
        }
        String backupSql = "connect to 20292 on " + db.host
                            + " user " + db.username + " password " + db.password
                            + "; write backup" + backupFolderString + " compressed;";
        return backupSql;
    }

    /**
     * The command array holds only the tool's path; connection details reach the tool through
     * standard input, not as arguments.
     */
    private String[] backupCommandFromDescriptorAndBackupFolder(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor db, String backupFolder) throws IOException {
        // the SQL is written to the standard input of the sql92 command line tool
        String[] cmd = new String[] { sql92File().getCanonicalPath() };

        if (_logger.isDebugEnabled()) {
            //print out the command array
            System.out.print("cmd: ");
            for (int i = 0; i < cmd.length; i++) {
                System.out.print(maskedForLog(cmd[i], db.password) + " ");
            }
            System.out.println();
            return cmd;
        }
        else {
            return cmd;
        }
    }

    // hides the database password in text that is written to the log
    private static String maskedForLog(String text, String password) {
        if (text == null || MDSUtils.isEmptyOrNullString(password)) {
            return text;
        }
        // Replaces every literal occurrence of the password; with no password the text passes
        // through unchanged.
        return text.replace(password, "********");
    }

    public File sql92File() throws java.io.IOException {
        String path = WOApplication.application().path();
        File appFile = new File(path);
        appFile = new File(appFile.getCanonicalPath());
        // Walks five levels up from the application's canonical path and expects
        // FrontBase4/bin/sql92 below that directory.
        String whdDir = appFile.getParentFile().getParentFile().getParentFile().getParentFile().getParent();
        return new File(whdDir + File.separator + "FrontBase4" + File.separator + "bin" + File.separator + "sql92");
    }

    public void performBackup() throws IOException {
        String backupSql = backupSqlFromDescriptorAndBackupFolder(_descriptor, _backupFolder);
        String[] command = backupCommandFromDescriptorAndBackupFolder(_descriptor, _backupFolder);
        _logger.debug("Performing backup with command: " + maskedForLog(new NSArray(command).toString(), _descriptor.password)
                + " input: " + maskedForLog(backupSql, _descriptor.password));
        Process process = Runtime.getRuntime().exec(command);
        Writer writer = new OutputStreamWriter(process.getOutputStream());
        try {
            writer.write(backupSql);
            // The trailing line separator ends the statement line the tool reads.
            writer.write(System.getProperty("line.separator"));
            writer.flush();
        }
        finally {
            // Closing in finally ends the tool's input even when writing fails.
            writer.close();
        }
    }

}
