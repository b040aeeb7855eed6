/*
 * Runs as a timer task that synchronizes assets from every active discovery connection of every
 * active subscriber. run() takes the shared lock, checks the database through DaemonDBManager,
 * refreshes and locks the default editing context, and calls sync(). sync() asks each connection
 * whether it is due and, if it is, drives an AssetSynchronizer over it with a fresh progress
 * status. With the WHDtimeouts property on, a failed sync starts a countdown, stored on the
 * connection, that skips it for a number of runs.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.discovery.AssetSynchronizer;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class AssetDiscoveryDaemon  extends TimerTask {
  protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.assetdiscovery");
  
  private EOEditingContext ec;
  
  /**
   * Monitor from the caller; run() holds it throughout, so daemons built with the same object run
   * one at a time.
   */
  private Object _lock;
  /**
   * Read once when the task is built; every run of this instance uses that value.
   */
  private boolean _useTimeoutCounters = AppProperties.getBooleanProperty("WHDtimeouts");

  
  public AssetDiscoveryDaemon(Object lock) {
    super();
    
    _lock = lock;
    
    if (_useTimeoutCounters) {
      _logger.info("Using timeout counters for invalid ldap connections. (Set using -DWHDtimeouts=true)");    
    }

  }
  
  public void run()  { 
    _logger.info("Running the Asest Discovery Daemon . . .");
    
    synchronized (_lock) {
      try {
        ec = null;
        if (DaemonDBManager.mgr.isOkayToUseDatabase()) {
         
          EOEditingContext context = DaemonDBManager.mgr.defaultEditingContext();
          context.lock();
          ec = context;
          // Drops cached object state so sync() fetches current connection settings and counters.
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
    _logger.info("Checking for scheduled asset discovery synchronizations...");
    
    NSArray<Subscriber> subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Subscriber", "ActiveSubscribers", null);
    for (Subscriber aSubscriber : subscribersArray) {
      NSArray<DiscoveryConnection> discoveryConnections = aSubscriber.activeDiscoveryConnections();
      if (discoveryConnections != null) {
        for (DiscoveryConnection connection : discoveryConnections) {
          try {
            // A failure here is caught by the outer catch, which logs it and moves on to the next
            // connection.
            int timeoutCounter = connection.daemonTimeoutCounter().intValue();
            // Countdown example: a counter of 3 is saved as 2 and the connection is skipped; once
            // it reaches 0, the due check runs again.
            if (_useTimeoutCounters && timeoutCounter > 0) {
              _logger.warn("A previous attempt to connect to " + connection.displayName() + " failed. ");
              connection.setDaemonTimeoutCounter(new Integer(timeoutCounter-1));
              // Saved at once so the lowered count carries over to the next run.
              ec.saveChanges();
              _logger.info((timeoutCounter-1) + " interval(s) remaining until retry.");
              continue;
            }
            
            if (connection.isDueForSync()) {
              try {
                
                _logger.info("Syncing assets with " + connection.displayName() + " (" + aSubscriber.preference().licenseName() + ")");
                MDSProgressStatus status = new MDSProgressStatus();
                ObjectWrapper stopFlagWrapper = new ObjectWrapper(Boolean.FALSE); // the daemon never stops a sync, so the flag stays false
                
                AssetSynchronizer sync = new AssetSynchronizer(connection, status, stopFlagWrapper);

                sync.synchronize();
              }             
              catch (java.lang.Exception e) {
                _logger.error(e.toString(), e);
                if (_useTimeoutCounters) {
                  // After a failure with counters on, the next six runs only count down from 6 to
                  // 0 and the seventh tries again; with counters off, the connection is retried on
                  // any run where it is due.
                  connection.setDaemonTimeoutCounter(new Integer(6));
                  ec.saveChanges();
                  _logger.info("Will attempt connection to '" + connection.displayName() + "' again in 60 minutes, or when its settings have been changed. Asset Discovery settings are specified in the \"Prefences > Assets > Discover Assets \" tab of the Web Help Desk.");                            

                }
              }
            } 
          }
          catch (Throwable t) {
            // Catching per connection means one bad connection never ends the loop for the rest.
            _logger.error("An error occurred while checking discovery connection '" + connection.displayName() + "' of account " + connection.subscriber().preference().licenseName() + ": " + t, t);
            
          }
        }
      }
    }
  }
      
}
