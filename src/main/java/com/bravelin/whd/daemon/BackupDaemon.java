/*
 * Runs as a timer task that backs up the database when the stored backup schedule says a backup is
 * due. run() skips hosted installs, takes the shared lock, checks the database, locks and
 * refreshes the default editing context, and calls sync(). sync() reads the first Preference
 * record and picks either the embedded FrontBase agent or the configured shell command. It asks
 * ScheduleCalculator whether the days, minute of day, last backup date and business time zone in
 * that preference make a backup due.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.FrontBaseBackupAgent;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ScheduleCalculator;
import com.bravelin.util.ShellCommandBackupAgent;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import java.io.IOException;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class BackupDaemon  extends TimerTask {
  protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.backup");
  
  private EOEditingContext ec;
  
  private Object _lock;
  
  public BackupDaemon(Object lock) {
    super();
    
    _lock = lock;
        
  }
  
  public void run()  { 
    synchronized (_lock) {
      
      try {
        ec = null;
        
        _logger.info("Running backup daemon...");
        
        // Returns before touching the database; the lock is already held and is released on
        // return.
        if (AppProperties.isHosted()) {
        	_logger.warn("No backup on hosted app.");
        	return;
        }
        
        if (DaemonDBManager.mgr.isOkayToUseDatabase()) {       
          ec = DaemonDBManager.mgr.defaultEditingContext();
          ec.lock();
          ec.invalidateAllObjects();
          sync();
        }
        else {
          _logger.warn("Invalid database connection...");
        }  
      }
      catch (Throwable t) {
      _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
      }
      finally {
        try {
          if (ec!=null) ec.unlock();
        }
        catch (Throwable t) {
          _logger.error("ERROR while unlocking editing context: " + t.toString(), t);
        }
      }
    }
    
  }
  
  public void sync() {
    try {
      // Uses the first Preference found; if there is none, objectAtIndex throws and the outer
      // catch logs it.
      Preference aPreference = (Preference) EOUtilities.objectsForEntityNamed(ec, "Preference").objectAtIndex(0);
      boolean isEmbedded = new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor().isEmbedded;
      
      // With an external database and no backup command there is nothing to run, so the schedule
      // is not checked at all.
      if (!isEmbedded && MDSUtils.isEmptyOrNullString(aPreference.dbBackupCommand())) {
        _logger.info("Database is not embedded and no backup command was provided.");
        return;
      }
      // 1. is it time to run?  if so: 
      
      // 2. backup the database
      if (ScheduleCalculator.isTriggerDue(aPreference.dbBackupDaysFlags(), aPreference.dbBackupMinuteOfDay(), aPreference.lastDbBackupDate(), aPreference.defaultBusinessZone().timeZoneObject())) {

        _logger.info("Backing up database...");
        
        // remembered so the previous backup date can be restored if the backup fails
        NSTimestamp lastSuccessfulBackup = aPreference.lastDbBackupDate();
        
        try {
          // The new backup date is stamped and saved before the backup starts, so the next run's
          // due check already counts this attempt, even if the backup fails with something other
          // than an IOException.
          aPreference.setLastDbBackupDate(new NSTimestamp());
          ec.saveChanges();

          if (isEmbedded) {
            FrontBaseBackupAgent backupAgent = new FrontBaseBackupAgent();
            backupAgent.setBackupFolder(aPreference.dbBackupFolder());
            backupAgent.performBackup();
          }
          else {
            ShellCommandBackupAgent backupAgent = new ShellCommandBackupAgent(aPreference.dbBackupCommand());
            backupAgent.performBackup();
          }
        }
        catch (IOException e) {
          // Only an IOException puts the remembered date back on the preference object; other
          // throwables reach the outer catch with the new date kept.
          aPreference.setLastDbBackupDate(lastSuccessfulBackup);
          ec.saveChanges();
          _logger.error("Error while attempting to execute backup: " + e, e);
        }
      }
    }
    catch (Throwable t) {
      _logger.error("An error occurred while backing up the database: " + t, t);
    }
  }
}
