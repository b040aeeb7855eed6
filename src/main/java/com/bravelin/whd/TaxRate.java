/*
 * Persistent tax rate record for a subscriber whose accessors read and write attributes through
 * key-value storage. New records get starting values on insertion. Two static lookups run named
 * fetch specifications bound to a subscriberId. The unsaved _isNew flag is set by
 * awakeFromInsertion and cleared by validateForSave, and a TaxRateHandler is built on demand for
 * editing.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class TaxRate extends MDSGenericRecord implements TaxRateProvider {
  
  private static transient Logger _logger = LoggerUtils.getLogger(TaxRate.class);  
  /**
   * Kept only in memory: true from awakeFromInsertion until validateForSave or setIsNew changes
   * it, and false for records that were fetched.
   */
  private boolean _isNew=false;
  
  /**
   * Created on the first handler() call and then reused, so every caller edits through the same
   * handler instance.
   */
  private TaxRateHandler _handler;
  
  public void awakeFromInsertion( EOEditingContext ec ) {
    super.awakeFromInsertion( ec );
    // A new rate starts not deleted, not default and with a placeholder name, so none of these
    // attributes is null before the first save.
    setDeleted(new Integer(0));
    setIsDefault(new Integer(0));
    setName("New Rate");
    _isNew=true;
  }

  public void validateForSave() {
    super.validateForSave();
    // A name cleared after insertion is replaced with "Undefined", so a record that passes
    // validation always has a name.
    if (name()==null)
      setName("Undefined");
    _isNew=false;
  }
  
  public boolean isNew(){
    return _isNew;
  }
  
  public void setIsNew(boolean isNew){
    _isNew=isNew;
  }
  
  /**
     * @return A Tax Rate Handler that will be used to edit the current tax rate record.
     */
  public TaxRateHandler handler(){
    // Built on first use, with this record passed to the handler's constructor.
    if (_handler==null){
    _handler=new TaxRateHandler(this);
      }
    return _handler;
  }

  public Number displayOrder() {
    return (Number)storedValueForKey("displayOrder");
  }
  public void setDisplayOrder(Number value) {
    takeStoredValueForKey(value, "displayOrder");
  }

  public BigDecimal rate() {
    return (BigDecimal)storedValueForKey("rate");
  }
  public void setRate(BigDecimal value) {
    takeStoredValueForKey(value, "rate");
  }

  public String name() {
    return (String)storedValueForKey("name");
  }
  
  public void setName(String value) {
    takeStoredValueForKey(value, "name");
  }

  public Number applyToLabor() {
    return (Number)storedValueForKey("applyToLabor");
  }
  public void setApplyToLabor(Number value) {
    takeStoredValueForKey(value, "applyToLabor");
  }

  public Number applyToParts() {
    return (Number)storedValueForKey("applyToParts");
  }
  public void setApplyToParts(Number value) {
    takeStoredValueForKey(value, "applyToParts");
  }

  public Number applyToShipping() {
    return (Number)storedValueForKey("applyToShipping");
  }
  public void setApplyToShipping(Number value) {
    takeStoredValueForKey(value, "applyToShipping");
  }

  public Number subscriberId() {
    return (Number)storedValueForKey("subscriberId");
  }
  public void setSubscriberId(Number value) {
    takeStoredValueForKey(value, "subscriberId");
  }

  public Number deleted() {
    return (Number)storedValueForKey("deleted");
  }
  public void setDeleted(Number value) {
    takeStoredValueForKey(value, "deleted");
  }
  
  public Subscriber subscriber() {
    return (Subscriber)storedValueForKey("subscriber");
  }
  public void setSubscriber(Subscriber value) {
    takeStoredValueForKey(value, "subscriber");
  }
  
  public static NSArray fetchTaxRatesForSubscriberId(EOEditingContext ec, Number subscriberId)
  {
	NSMutableDictionary bindings = new NSMutableDictionary();
	bindings.setObjectForKey(subscriberId,"subscriberId");
	// Runs the "TaxRates" fetch specification of the TaxRate entity, with subscriberId substituted
	// for the binding of the same name.
	return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,"TaxRate","TaxRates",bindings);
  }

  // Fetch the subscriber's tax rates using the DefaultTaxRates fetch specification
  public static NSArray defaultTaxRatesForSubscriberId(EOEditingContext ec, Number subscriberId)
  {
	NSMutableDictionary bindings = new NSMutableDictionary();
	bindings.setObjectForKey(subscriberId,"subscriberId");
	return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,"TaxRate","DefaultTaxRates",bindings);
  }

  public Number isDefault() {
    // A null stored value reads as 1, meaning default. New records store 0 on insertion, so only a
    // record whose isDefault is null reports itself as default this way.
    return (Number)storedValueForKey("isDefault")==null ? new Integer(1):(Number) storedValueForKey("isDefault");
  }
  public void setIsDefault(Number value) {
    takeStoredValueForKey(value, "isDefault");
  }

}
