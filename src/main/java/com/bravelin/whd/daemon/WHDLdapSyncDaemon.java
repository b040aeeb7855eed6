/*
 * Runs as a timer task that refreshes each active subscriber's client list from its LDAP
 * connections, holding a lock object shared with whoever built it. run() checks the daemon
 * database, then locks and invalidates the default editing context and hands over to sync(), which
 * reads that context through the shared field and relies on run() having set and locked it. sync()
 * handles each active connection of each active subscriber. When timeout counters are on, a
 * connection whose counter is above zero is skipped and its counter lowered by one, and a failed
 * sync sets the counter to 6.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Subscriber;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Ldap refresher thread to update the client list
 * from the Ldap servers.
 */
public class WHDLdapSyncDaemon extends TimerTask {
  
  protected static Logger _logger = Logger.getLogger( "whd.daemon.daemons.ldapsync" );
  private EOEditingContext ec;
  /**
   * The caller supplies this object, and run() holds it for the whole pass, so a pass never
   * overlaps other code synchronized on the same object.
   */
  private Object _lock;
  /**
   * Read once when the instance is created, so a later change to the property does not affect an
   * existing daemon.
   */
  private boolean _useTimeoutCounters = AppProperties.getBooleanProperty( "WHDtimeouts" );
  
  public WHDLdapSyncDaemon( Object lock ) {
    _lock = lock;
    if ( _useTimeoutCounters ) {
      _logger.info( "Using timeout counters for invalid ldap connections."
                   + " (Set using -DWHDtimeouts=true)" );
    }
  }


  /**
   * Overide of parent method to actually do the refreshing.
   */
  public void run() {
    _logger.info( "Running the LDAP Sync Daemon . . ." );
    synchronized ( _lock ) {
      try {

        // Cleared first so the finally block unlocks only a context locked in this pass; the early
        // return below leaves it null and nothing is unlocked.
        this.ec = null;
        if ( !DaemonDBManager.mgr.isOkayToUseDatabase() ) {
          _logger.warn( "Invalid database connection..." );
          return;
        }
        this.ec = DaemonDBManager.mgr.defaultEditingContext();
        this.ec.lock();
        // Discards cached object state so connection settings and counters changed elsewhere since
        // the last pass are read fresh.
        this.ec.invalidateAllObjects();
        this.sync();

      } catch ( Throwable t ) {
        _logger.error( "A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: "
                       + t.toString(), t );

      } finally {
        // make sure we clean up
        try {
          // Unlocking in finally keeps the context from staying locked after any failure in
          // sync().
          if ( ec != null ) ec.unlock();
        } catch ( Throwable t ) {
            _logger.error( "ERROR while unlocking editing context: " + t.toString(), t );
        }
      }
    }

  }


  /**
   * <p>Connects to each subscriber's LDAP servers and send users
   *  to each subscriber's client list.</p>
   */
  public void sync() {

    // Fetches through the "ActiveSubscribers" specification with no bindings; a null result ends
    // the pass with nothing done.
    NSArray subscribersArray = MDSDatabaseUtils.
                      objectsWithFetchSpecificationAndBindings( ec, "Subscriber",
                                                                "ActiveSubscribers",
                                                                null );
    if ( subscribersArray == null ) return;
    
    // for each subscriber
    Enumeration subscribersEnumerator = subscribersArray.objectEnumerator();
    while ( subscribersEnumerator.hasMoreElements() ) {
  
      Subscriber aSubscriber = ( Subscriber ) subscribersEnumerator.nextElement();
      NSArray ldapConnections = aSubscriber.activeLdapConnections();

      if ( ldapConnections == null ) continue;

      // for each ldap connection
      Enumeration objectEnum = ldapConnections.objectEnumerator();
      while ( objectEnum.hasMoreElements() ) {

        LdapConnection lc = ( LdapConnection ) objectEnum.nextElement();

        // Anything thrown for one connection is caught at the bottom of this loop, so one bad
        // connection does not stop the others or the remaining subscribers.
        try {

          int timeoutCounter = lc.daemonTimeoutCounter().intValue();
          
          // Example: a failure sets the counter to 6, and the next six passes take this branch,
          // lowering it 6 to 5 and on down to 0; on the seventh pass the counter is 0 and the
          // usual due-for-sync check applies.
          if ( _useTimeoutCounters && timeoutCounter > 0 ) {

            // displayName() and url() can throw the LDAP connection exception; it is only logged,
            // so the counter is still lowered.
            try {
              _logger.warn( "A previous attempt to connect to " + lc.displayName() + " (" + lc.url() + ")" + " failed. " );
            } catch ( MDSLdapClient.MDSLdapConnectionException e ) {
              _logger.error( e );
            }

            lc.setDaemonTimeoutCounter( new Integer( timeoutCounter-1 ) );
            // Saved at once so the lowered counter is kept even if a later connection in the same
            // pass fails.
            ec.saveChanges();
            _logger.info( (timeoutCounter-1) + " interval(s) remaining until retry." );

          // if it's not time to sync, just continue to the next ldap connection
          } else if ( !lc.isDueForSync() ) {
            continue;

          } else try {

            _logger.info( "Syncing LDAP records with " + lc.url() + " ("
                          + aSubscriber.preference().licenseName() + ")" );

              // The stop flag is always false; the daemon never stops a sync manually
              com.bravelin.util.MDSProgressStatus status = new com.bravelin.util.MDSProgressStatus();
              
              HelpDeskLdapSynchronizer theLdapSyncher = new HelpDeskLdapSynchronizer();
              com.bravelin.util.ObjectWrapper stopFlagWrapper = new com.bravelin.util.ObjectWrapper( Boolean.FALSE );

              // Does the actual refresh in the daemon's editing context; any exception it throws
              // goes to the catch below.
              HelpDeskLdapSynchronizer.refreshClientListWithLdapConnection( lc, ec, status, stopFlagWrapper );

          } catch ( Exception e ) {

              _logger.error( e.toString(), e );

              // With counters off, a failed connection is tried again on the next pass on which it
              // is due.
              if ( _useTimeoutCounters ) {
                // let's not try to connect again for a while :-)
                lc.setDaemonTimeoutCounter( new Integer( 6 ) );
                ec.saveChanges();
                _logger.info( "Will attempt connection to '"+ lc.displayName() + "' again in 60"
                              + " minutes, or when its settings have been changed. LDAP settings are"
                              + " specified in the \"Prefences --> Database & LDAP\" tab of the"
                              + " Web Help Desk." );
              }
          }

        } catch ( Throwable t ) {
             // The account name is read through the connection's own subscriber rather than the
             // loop variable.
             _logger.error( "An error occurred while checking ldap connection '"
                            + lc.displayName() + "' of account "
                            + lc.subscriber().preference().licenseName() + ": " + t, t );
        }
      }
    }
  }
    
}
