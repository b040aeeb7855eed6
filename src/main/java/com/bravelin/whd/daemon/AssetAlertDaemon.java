/*
 * Runs as a timer task that emails alerts for assets whose service contract, warranty or lease
 * expiration is near, for every active subscriber. run() takes the shared lock, checks the
 * database through DaemonDBManager, and locks and refreshes the shared editing context. It then
 * calls sendAlerts, which walks the active subscribers and runs the three alert checks against
 * each subscriber's preference. Each check reads the preference's alert time period and fetches
 * that subscriber's matching assets. It derives a reminder time from each expiration date on the
 * business-zone calendar, then sends the alert and flags the asset once that time has arrived. The
 * checks read the editing context from a field, so they rely on run() having set and locked it
 * first.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.AssetAlertEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptor;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class AssetAlertDaemon extends TimerTask {
  protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.assetalert");
  
  /**
   * Set by each run() to the daemon manager's default editing context and read by every alert
   * check, so fetches see the objects run() refreshed and saves go through the context run()
   * locked.
   */
  private EOEditingContext ec;
  /**
   * Fixed value returned by interval(); the constructor logs it as a number of seconds.
   */
  private static final int _DAEMON_INTERVAL = 3600;
  protected static final int DEFAULT_INTERVAL = 1;
  protected static final int MIN_INTERVAL = 1;
  
  /**
   * Monitor supplied by the caller; run() holds it for its whole body, so tasks built with the
   * same object never run at the same time.
   */
  private Object _lock;
  
  public AssetAlertDaemon(Object lock) {
    super();
    
    _lock = lock;
    
    _logger.info("Asset alert interval is " + interval() + " seconds. (Set using -D" 
          + "WHDAssetAlertCheckInterval" + "=<hours>)");
  }
  
  public static int interval() {
      return _DAEMON_INTERVAL;
  }
  
  public void run()  { 
    _logger.info("Running the Asset Alert Daemon . . .");
    
    synchronized (_lock) {
      try {
        ec = null;
        if (DaemonDBManager.mgr.isOkayToUseDatabase()) {
          ec = DaemonDBManager.mgr.defaultEditingContext();
          ec.lock();
          // Discards cached object state so the fetches below reflect the database as it is now,
          // not as an earlier run left it.
          ec.invalidateAllObjects();
         
          LoggerUtils.initNdcIfNecessary();
 
          sendAlerts();
        }
        else {
          _logger.info("Invalid database connection...");
        }
      }
      catch (Throwable t) {
      // Catching Throwable keeps any failure, even an Error, from propagating out of run(); it is
      // only logged.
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
  
  /**
   * Each of the three checks sits in its own try, so a failure in contract alerts still lets
   * warranty and lease alerts run, and one subscriber's failure never stops the loop over the
   * rest. A null fetch result sends nothing.
   */
  public synchronized void sendAlerts() {
    
    NSArray subscribersArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Subscriber", "ActiveSubscribers", null);
    
    if (subscribersArray != null) {
      for (Enumeration subscribersEnumerator = subscribersArray.objectEnumerator(); subscribersEnumerator.hasMoreElements(); ) {
        Subscriber aSubscriber = (Subscriber) subscribersEnumerator.nextElement();
        
        try {
          sendContractExpirationAlerts(aSubscriber.preference());
        }
        catch (Throwable t) {
          _logger.error("An error occurred while sending contract expiration alerts for " + aSubscriber.preference().licenseName() + ": " + t, t);
        }
        
        try {
          sendWarrantyExpirationAlerts(aSubscriber.preference());
        }
        catch (Throwable t) {
          _logger.error("An error occurred while sending warranty expiration alerts for " + aSubscriber.preference().licenseName() + ": " + t, t);
        }

        try {
          sendLeaseExpirationAlerts(aSubscriber.preference());
        }
        catch (Throwable t) {
          _logger.error("An error occurred while sending lease expiration alerts for " + aSubscriber.preference().licenseName() + ": " + t, t);
        }
      }
    }
  }

  /**
   * Sends every message the controller builds for the descriptor under the preference's settings
   * and logs the returned results.
   */
  private void _sendEmail(EmailMessageDescriptor descriptor, Asset aAsset, Preference aPreference) {
    EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, aPreference);
    EmailUtils.logEmailResults(emailResults);    
  }
  
  /**
   * Fetches this subscriber's assets that have a service contract; for each one whose reminder
   * time has arrived, it emails a contract alert and sets the asset's contract-alerted value to 1.
   */
  public void sendContractExpirationAlerts(Preference aPreference) {
    _logger.info("Checking for assets with alertable service contract expiration...");
    
    // Calendar in the preference's default business zone, reused for every asset by resetting its
    // time.
    WorkCalendar cal = aPreference.defaultBusinessZone().newWorkCalendar();
    
    MDSTimePeriod intervalPeriod = aPreference.assetAlertTimePeriod();
    
    // A missing alert period, or one set to never, turns these alerts off, so nothing is fetched.
    if (intervalPeriod == null || intervalPeriod.isNever()) return;
    
    NSArray assetsWithServiceContract = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Asset", "HasServiceContract", new NSDictionary(aPreference.subscriber(), "subscriber"));
    
    for (Enumeration objectEnum = assetsWithServiceContract.objectEnumerator(); objectEnum.hasMoreElements(); ) {
      Asset aAsset = (Asset) objectEnum.nextElement();
      try {
        cal.setTime(aAsset.contractExpiration());
        // The reminder time is derived from the expiration date now held in cal, using the
        // preference's alert period.
        NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);
     
        // alert once the reminder time has been reached
        if (!(new NSTimestamp()).before(nextReminderTime)) {
          // The test sends when now is equal to or later than the reminder time: with a reminder
          // of 09:00, a run at 09:00 sends and a run at 08:59 skips the asset until a later run.
          _logger.info("Sending service contract expiration email for " + aAsset.assetNumber());
          AssetAlertEmailMessageDescriptor descriptor = new AssetAlertEmailMessageDescriptor(aAsset, 1);
          
          
          _sendEmail(descriptor, aAsset, aPreference);
          // Only marks the object; the change is stored by the save that follows.
          aAsset.setContractExpirationAlerted(new Integer(1));
          
        }
        // Saves after every asset, alerted or not, so an exception on one asset is logged by the
        // catch below and the loop goes on with the next.
        ec.saveChanges();
      } catch (Exception ex) {
      	_logger.error("Caught exception in contract expiration alert: " + ex, ex);
      	ec.revert();
      }
      
    }
  }
  
  /**
   * Same flow as the contract check, run over assets with a purchase date and keyed on the
   * warranty expiration date; assets without that date are skipped before any calendar work.
   */
  public void sendWarrantyExpirationAlerts(Preference aPreference) {
    _logger.info("Checking for assets with alertable warranty expiration...");
    
    WorkCalendar cal = aPreference.defaultBusinessZone().newWorkCalendar();
    
    MDSTimePeriod intervalPeriod = aPreference.assetAlertTimePeriod();
    
    if (intervalPeriod == null || intervalPeriod.isNever()) return;
    
    NSArray assetsWithPurchaseDate = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Asset", "HasPurchaseDate",  new NSDictionary(aPreference.subscriber(), "subscriber"));
    
    _logger.info("FOUND " + assetsWithPurchaseDate.count() + " ASSETS WITH PURCHASE DATE");
    
    for (Enumeration objectEnum = assetsWithPurchaseDate.objectEnumerator(); objectEnum.hasMoreElements(); ) {
      Asset aAsset = (Asset) objectEnum.nextElement();
      
      
      if (aAsset.warrantyExpirationDate() == null) continue;
          
      try { 
    
        cal.setTime(aAsset.warrantyExpirationDate());
        NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);
     
    
        // alert once the reminder time has been reached
        if (!(new NSTimestamp()).before(nextReminderTime)) {
          AssetAlertEmailMessageDescriptor descriptor = new AssetAlertEmailMessageDescriptor(aAsset, 3);
 
          _sendEmail(descriptor, aAsset, aPreference);
 
          _logger.info("WARRANTY EXPIRATION ALERT FOR ASSET: " + aAsset.assetNumber());    
 
          // Stored by the saveChanges call after the if.
          aAsset.setWarrantytExpirationAlerted(new Integer(1));
        }
        ec.saveChanges();
      }
      catch (Exception ex) {
        System.err.println("Exception in warranty expiration alert: " + ex);
      	_logger.error("Caught exception in warranty expiration alert: " + ex, ex);
      	ec.revert();
      }
     
      
    }
  }

  /**
   * Same flow again, run over assets with a purchase order. Only assets whose purchase order has a
   * lease type and that have a lease expiration date are checked, and each alerted asset gets its
   * lease value set to 1.
   */
  public void sendLeaseExpirationAlerts(Preference aPreference) {
    _logger.info("Checking for assets with alertable lease expiration...");
    
    WorkCalendar cal = aPreference.defaultBusinessZone().newWorkCalendar();
    
    MDSTimePeriod intervalPeriod = aPreference.assetAlertTimePeriod();
    
    if (intervalPeriod == null || intervalPeriod.isNever()) return;
    
    NSArray assetsWithPurchaseOrder = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Asset", "HasPurchaseOrder",  new NSDictionary(aPreference.subscriber(), "subscriber"));
    
    _logger.info("FOUND " + assetsWithPurchaseOrder.count() + " ASSETS WITH PO");
    
    for (Enumeration objectEnum = assetsWithPurchaseOrder.objectEnumerator(); objectEnum.hasMoreElements(); ) {
      Asset aAsset = (Asset) objectEnum.nextElement();
      // Runs outside the try, so an exception here ends this subscriber's lease check and is
      // logged by sendAlerts instead.
      if (aAsset.purchaseorder().leasetype() == null) continue;
          
      if (aAsset.leaseExpirationDate() == null) continue;
      try {
          
        cal.setTime(aAsset.leaseExpirationDate());
        NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);

    
        // alert once the reminder time has been reached
        if (!(new NSTimestamp()).before(nextReminderTime)) {
          AssetAlertEmailMessageDescriptor descriptor = new AssetAlertEmailMessageDescriptor(aAsset, 2);
                    
          _sendEmail(descriptor, aAsset, aPreference);
     
          _logger.info("LEASE EXPIRATION ALERT FOR ASSET: " + aAsset.assetNumber());
        
          aAsset.setLeaseExpirationAlerted(new Integer(1));
        }
        ec.saveChanges();

      } catch (Exception ex) {
      	_logger.error("Caught exception in lease expiration alert: " + ex, ex);
      	ec.revert();
      }
 
    }
  }
      
}
