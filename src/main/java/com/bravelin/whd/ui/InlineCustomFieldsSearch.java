/*
 * Builds one search field for each custom field definition that the bound tech may see for the
 * bound entity type. On each request it turns the entered values into a qualifier and pushes it
 * back to the parent, along with the field list. That qualifier ORs one clause per filled field,
 * so a fetch returns rows that match any field. The static filter later parses that OR back out of
 * an enclosing AND qualifier and keeps only objects that match every searched field. Field objects
 * are carried from one render to the next through _prevCustomSearchFields, so typed values survive
 * a redisplay. The running _count, shared by isStartingRow, isEndingRow and numEmptyCells, tracks
 * the column layout.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.qualifiers.ERXKeyValueQualifier;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class InlineCustomFieldsSearch extends WOComponent {

  protected static Logger _logger = LoggerUtils.getLogger( InlineCustomFieldsSearch.class );
  
  private static final String _TECH_KEY = "tech";
  private static final String _ENTITY_TYPE_KEY = "entityType";
  private static final String _QUALIFIER_KEY    = "qualifier";
  private static final String _NUM_COLUMNS_KEY = "numColumns";
  private static final String _CUSTOM_SEARCH_FIELDS_KEY  = "customSearchFields";
  private static final String _CLEAR_FIELDS_KEY   = "clearFields";  // calling page can clear the fields by setting
                                                   // this to 'true'
  private static final String _LABEL_WIDTH_KEY = "labelWidth";
  
  
  /**
   * Narrows a fetched array so each object must match all filled search fields, not just one of
   * them. It rebuilds search fields from the qualifier and keys them by definition id. It returns
   * the input unchanged when the input is empty or fewer than two distinct definitions are
   * searched. For each object it walks the handler's padded field list and stops at the first
   * searched field that is blank or fails a case-insensitive like test. Example: searching Dept
   * 'sales*' and Floor '3*', an object with Dept 'Sales' and Floor '2' passes the first test,
   * fails the second and is left out.
   */
  public static NSArray objectsFilteredForMultipleCustomSearchFields( NSArray enterpriseObjects, EOQualifier qualifier ) {
    boolean objectMatches;
    CustomFieldHandler handler;
    NSArray customFields;
    CustomField aCustomField;
    EOEnterpriseObject eo;
    if ( enterpriseObjects.count() == 0 ) {
      return enterpriseObjects;
    } 
    
    // Only the first object's editing context is used to resolve definition ids found in the
    // qualifier.
    EOEditingContext ec = ((EOEnterpriseObject)enterpriseObjects.objectAtIndex(0)).editingContext();
    NSArray customSearchFields =
      _getCustomSearchFieldsFromQualifier( ec, qualifier );
    NSMutableArray filteredObjects = new NSMutableArray();
    NSDictionary searchFieldsDict =
      _customSearchFieldsKeyedByCustomFieldDefId( ec, customSearchFields );
    // With zero or one searched definition, the OR in the fetch qualifier already holds a single
    // clause at most, so nothing is narrowed here.
    if ( searchFieldsDict.allKeys().count() < 2 ) {
      _logger.debug("Qualifier does not include multiple search fields; returning all objects.");
      return enterpriseObjects;
    }
      
    _logger.debug( "InlineCustomFieldsSearch: search field dict from qualifier: " + searchFieldsDict );
    
    InlineCustomFieldsSearch.CustomSearchField searchField;
    Enumeration objEnum = enterpriseObjects.objectEnumerator();
    while ( objEnum.hasMoreElements() ) {
      eo = (EOEnterpriseObject)objEnum.nextElement();
      objectMatches = true;
      handler = (CustomFieldHandler) eo.valueForKey( "customFieldHandler" );
      customFields = handler.customFieldsPaddedHeavy();
      Enumeration fieldEnum = customFields.objectEnumerator();
      while ( objectMatches && fieldEnum.hasMoreElements() ) {
        aCustomField = (CustomField)fieldEnum.nextElement();
        // Padded lists can hold null slots; these are skipped and never cause an object to fail.
        if ( aCustomField == null ) {
          continue;
        }
        _logger.debug("Looking up search field entry for custom field def " + 
                      aCustomField.definition().label() + "...");
        
        searchField = (InlineCustomFieldsSearch.CustomSearchField)
                      searchFieldsDict.objectForKey(aCustomField.definition().id());
        // A definition with no entry, or with a blank search value, places no constraint, so
        // objectMatches keeps its current value.
        if ( (searchField == null)  || MDSUtils.isEmptyOrNullString(searchField.value) ) {
          _logger.debug("  No search field for this def.");
        } else {
          // make sure value string is trimmed
          searchField.value = searchField.value.trim();
          _logger.debug("  Checking whether " + searchField.fieldDef.label() + " value '" + aCustomField.stringValue()
                        + "' matches '" + searchField.value + "' ...");
          // A blank stored value never matches a filled search value. Otherwise the value is
          // tested against the search text as it came from the qualifier, wildcards included. The
          // trim above changes the shared CustomSearchField, so later objects see the trimmed
          // text.
          if ( MDSUtils.isEmptyOrNullString(aCustomField.stringValue()) ) {
            objectMatches = false;
          } else {
            EOQualifier fieldQual =
              EOQualifier.qualifierWithQualifierFormat("stringValue caseInsensitiveLike %@",
                                                       new NSArray(searchField.value));
            objectMatches = fieldQual.evaluateWithObject(aCustomField);
            _logger.debug("    Matches? " + objectMatches );
          }
        }
      }
      if ( objectMatches ) {
        _logger.debug("  Object matches!");
        filteredObjects.addObject(eo);
      } else {
        _logger.debug("  Object doesn't match.");
      }
    }
    return filteredObjects;
  }
  
  
    public InlineCustomFieldsSearch(WOContext context) {
        super(context);
    }
    
    /**
     * Bindings are read and written explicitly through valueForBinding and setValueForBinding, and
     * some accessors cache what they read.
     */
    public boolean synchronizesVariablesWithBindings() {
      return false;
    }
    
    /**
     * Clears the per-render caches so this response reads bindings afresh. It moves the current
     * list to _prevCustomSearchFields, so customSearchFields() can reuse those objects, and the
     * values typed into them, when it rebuilds during this render. _count restarts so the layout
     * begins at the first cell.
     */
    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
      _tech = null;
      _numColumns = null;
      _prevCustomSearchFields = _customSearchFields;
      _customSearchFields = null;
      _count = 0;
      _clearFields = null;
      super.appendToResponse( aResponse, aContext );
    }
    
    /**
     * The form values are written into the CustomSearchField objects first. The qualifier built
     * from those values, and the list itself, then go to the parent; reversing the order would
     * push a qualifier built from stale values.
     */
    public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
      super.takeValuesFromRequest(aRequest, aContext);
      setValueForBinding( _searchQualifier(), _QUALIFIER_KEY );
      setValueForBinding( customSearchFields(), _CUSTOM_SEARCH_FIELDS_KEY );
    }

  // accessors
  
    private Tech _tech;
    /**
     * Cached until the next appendToResponse clears it.
     */
    public Tech tech() {
      if ( _tech == null ) {
        _tech = (Tech)valueForBinding(_TECH_KEY);
      }
      return _tech;
    }
    
    private Number _entityType;
    /**
     * Unlike _tech, _entityType is never cleared, so the first value read stays for the life of
     * this component instance.
     */
    public Number entityType() {
      if ( _entityType == null ) {
        _entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
      }
      return _entityType;
    }
    
    private Number _numColumns;
    /**
     * Unbound or null gives one column. The value must be positive, because the row methods take
     * _count modulo it.
     */
    public int numColumns() {
      if ( _numColumns == null ) {
        _numColumns = (Number)valueForBinding(_NUM_COLUMNS_KEY);
      }
      if ( _numColumns == null ) {
        _numColumns = new Integer(1);
      }
      return _numColumns.intValue();
    }
    
    // if calling component sets/resets this binding to 'true',
    // fields will be cleared during customSearchFields()
    public Boolean _clearFields;
    /**
     * Reads the binding once per render, treating unbound or null as FALSE. When the binding is
     * settable it writes FALSE back to the parent at once, so a TRUE set by the caller clears the
     * fields for one rebuild only.
     */
    public Boolean clearFields() {
      if ( _clearFields == null ) {
        _clearFields = (Boolean)valueForBinding(_CLEAR_FIELDS_KEY);
        _logger.debug( "InlineCustomFieldsSearch.clearFields() has binding? " + hasBinding(_CLEAR_FIELDS_KEY) );
        _logger.debug( "InlineCustomFieldsSearch.clearFields() = " + valueForBinding(_CLEAR_FIELDS_KEY));
        if ( _clearFields == null ) {
          _clearFields = Boolean.FALSE;
        }
        if ( this.canSetValueForBinding(_CLEAR_FIELDS_KEY) ) {
          this.setValueForBinding( Boolean.FALSE, _CLEAR_FIELDS_KEY );
        }
      }
      return _clearFields;
    }
    
    
    private String _labelWidth;
    /**
     * Stays null when unbound. Once non-null it is not cleared by appendToResponse, so the first
     * value is kept.
     */
    public String labelWidth() {
      if ( _labelWidth == null ) {
        Object binding = valueForBinding( _LABEL_WIDTH_KEY );
        if ( binding != null ) {
          _labelWidth = binding.toString();
        }
      }
      return _labelWidth;
    }


  // state
    public static class CustomSearchField {
      /**
       * Pairs a definition with the text entered for it. Instances come from customSearchFields()
       * or from a parsed qualifier, and their value is changed in place by form input, clearing
       * and trimming.
       */
      public CustomFieldDefinition fieldDef;
      public String value;
      
      public String toString() {
        return fieldDef.label() + " = '" + value + "'";
      }
    }
    public CustomSearchField aCustomSearchField;
    
    private NSArray _prevCustomSearchFields = null;
    private NSArray _customSearchFields = null;
    /**
     * Builds the list once per render from the definitions for the tech's preference and entity
     * type, filtered to those this tech may use. An earlier field object is reused only when the
     * previous list has the same length and holds the same definition at the same index. Any
     * change in length discards every earlier value: adding one definition to four gives five
     * fresh, empty fields. Reused fields are emptied when clearFields() is TRUE.
     */
    public NSArray customSearchFields() {
      if ( _customSearchFields == null ) {
        NSMutableArray searchFields = new NSMutableArray();
        
        // CustomFieldDefinition array
        NSArray customFields = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(tech().preference(), entityType());
        customFields = CustomFieldUtils.customFieldDefsFilteredForUser( customFields, tech() );
        
        Enumeration customFieldEnum = customFields.objectEnumerator();
        CustomSearchField searchField;
        CustomSearchField prevSearchField;
        if ( _prevCustomSearchFields == null ) { _prevCustomSearchFields = new NSArray(); }
        int prevCount = _prevCustomSearchFields.count();
        int curCount = customFields.count();
        for ( int i=0; i < customFields.count(); i++ ) {
          boolean needNew = true;
          // The equal-count test is evaluated first because it keeps the index into
          // _prevCustomSearchFields in range.
          if ( (prevCount == curCount) &&
               MDSUtils.eoEqualsEo((CustomFieldDefinition)customFields.objectAtIndex(i),
                                   ((CustomSearchField)_prevCustomSearchFields.objectAtIndex(i)).fieldDef ) ) {
            prevSearchField = (CustomSearchField)_prevCustomSearchFields.objectAtIndex(i);
            // if we're supposed to clear the fields, don't add the old value. Otherwise,
            // we know we have values unless a new assignment has invalidated this array.
            if ( Boolean.TRUE.equals(clearFields()) ) {
              prevSearchField.value = null;
            }
            searchFields.addObject( prevSearchField );
          } else {
            searchField = new CustomSearchField();
            searchField.fieldDef = (CustomFieldDefinition)customFields.objectAtIndex(i);
            searchFields.addObject( searchField );
          }
        }
        _customSearchFields = searchFields;
      }
      return _customSearchFields;
    }
    
    private int _count = 0;
    
    /**
     * Advances _count as a side effect, so each call counts one more cell. With three columns,
     * successive calls return true, false, false, true.
     */
    public boolean isStartingRow() {
      return ( _count++ % numColumns() == 0) ? true : false;
    }
    
    // false for starting row
    public boolean isEndingRow() {
      // Looks one past the count already advanced by isStartingRow. With three columns, after the
      // second isStartingRow call _count is 2, and this returns true because 3 % 3 is 0.
      return ( (_count+1) % numColumns() == 0) ? true : false;
    }
    
    // to help us display empty cells after last search field
    public int numEmptyCells() {
      // After isStartingRow has run five times with three columns, this returns 2; it returns zero
      // when the last row is exactly full.
      return _count % numColumns();
    }
    
    public String labelOtherTagString() {
      // Produces 'width="120" class="label"' for a label width of 120, or ' class="label"' with a
      // leading space when no width is bound.
      return labelWidthString() + " class=\"label\"";
    }
    
    public String labelWidthString() {
      String str = "";
      if ( !MDSUtils.isEmptyOrNullString(labelWidth()) ) {
        str = "width=\"" + labelWidth() + "\"";
      }
      return str;
    }
    
  // API
    private EOQualifier _searchQualifier() {
        // select all the fields that have corresponding search values
        NSMutableArray unlimitedCustomFieldQuals = new NSMutableArray();
        
        // Adds one clause per filled field: the custom field has this definition and its string
        // value is like the entered text after MDSUtils.appendAsterisk. The clauses are then ORed,
        // and with no filled fields the OR has no children.
        Enumeration objEnum = customSearchFields().objectEnumerator();
        CustomSearchField aSearchField;
        while ( objEnum.hasMoreElements() ) {
          aSearchField = (CustomSearchField)objEnum.nextElement();
          if (!MDSUtils.isEmptyOrNullString(aSearchField.value)) {
            unlimitedCustomFieldQuals.addObject( EOQualifier.qualifierWithQualifierFormat( "(customFields.definition = %@) and (customFields.stringValue caseInsensitiveLike %@)",
                                                                                          new NSArray(new Object[]{aSearchField.fieldDef,MDSUtils.appendAsterisk(aSearchField.value)}) ) );
          }
        }
        boolean multipleFields = (unlimitedCustomFieldQuals.count() > 1) ? true : false ;
        EOQualifier qualifier = new EOOrQualifier( unlimitedCustomFieldQuals );
          
        _logger.debug( "Qualifier: " + qualifier );
        return qualifier;
    }

    // transforms fetch spec qualifier into an array of custom search fields containing values
    // greatest security concern is user affecting other custome fields when manipulating URLs;
    // we check that the field def id is for a valid entry
    private static NSArray _getCustomSearchFieldsFromQualifier( EOEditingContext ec, EOQualifier qualifier ) {
      // Expects the top-level qualifier to be an AND. Children that are not OR qualifiers are
      // skipped, as are OR qualifiers with fewer than two children. Each OR child must be
      // an AND of two key-value qualifiers, one of them keyed on the definition. A child that
      // breaks this, or that names an unknown id, ends the scan of that OR, keeping fields already
      // read from it.
      NSMutableArray customSearchFields = new NSMutableArray();
      
      EOAndQualifier fetchQual = (EOAndQualifier)qualifier;
      EOOrQualifier orQual;
      EOAndQualifier fieldQualifier;
      ERXKeyValueQualifier defQual;
      ERXKeyValueQualifier valueQual;
      ERXKeyValueQualifier tempQual;
      CustomSearchField aSearchField;
      Enumeration fetchQualEnum = fetchQual.qualifiers().objectEnumerator();
      
      while ( fetchQualEnum.hasMoreElements() ) {
        EOQualifier aQual = (EOQualifier)fetchQualEnum.nextElement();
        try {
          orQual = (EOOrQualifier)aQual;
          _logger.debug("InlineCustomFieldsSearch._getCustomSearchFieldsFromQualifier(): orQual is " + orQual);
        } catch (ClassCastException e) { continue; }
        
        // we only care about the OR that combines the field def entries
        if ( orQual.qualifiers().count() < 2 ) {
          continue;
        }
        
        // OR qual contains AND quals that pair def qual with value qual
        Enumeration fieldQualifierEnum = orQual.qualifiers().objectEnumerator();
        while ( fieldQualifierEnum.hasMoreElements() ) {
          try {
            fieldQualifier = (EOAndQualifier)fieldQualifierEnum.nextElement();
            defQual = null;
            valueQual = null;
          } catch (ClassCastException e) { break; }
          
          try {
            if ( fieldQualifier.qualifiers().count() != 2 ) {
              break;
            }
            // The definition qualifier may come second. Keys are tested with startsWith, so
            // definition and definitionId keys are both recognised, and the pair is swapped when
            // only the second one qualifies.
            defQual = (ERXKeyValueQualifier)fieldQualifier.qualifiers().objectAtIndex(0);
            valueQual = (ERXKeyValueQualifier)fieldQualifier.qualifiers().objectAtIndex(1);
            // make sure def qual really is def qual; order shouldn't matter
            if ( (defQual != null) && (!defQual.key().startsWith("customFields.definition")) ) {
              if ( !valueQual.key().startsWith("customFields.definition") ) {
                break;
              } else {
                tempQual = valueQual;
                valueQual = defQual;
                defQual = tempQual;
              }
            }
            
          } catch (ClassCastException e) { break; }
          
          aSearchField = new CustomSearchField();
          
          // def qual could be either def id (if during client fetch) or an eo (if during server fetch)
          // make sure there is a CustomFieldDefinition that matches the id qualifier
          _logger.debug("defQual: " + defQual.key() + " = " + defQual.value() );
          // The definition key carries the object itself, while the definitionId key carries an id
          // that must resolve to a CustomFieldDefinition in ec. Any other key ends this OR.
          if ( "customFields.definition".equals(defQual.key()) ) {
            aSearchField.fieldDef = (CustomFieldDefinition)defQual.value();
          } else if ( "customFields.definitionId".equals(defQual.key()) ) {
            Object defId = defQual.value();
            NSArray objects = 
              EOUtilities.objectsMatchingKeyAndValue(
                ec, "CustomFieldDefinition", "id", defId );
            if ( objects.count() == 0 ) {
              _logger.warn("Qualifier refers to non-existent custom field definition id " + defId + ". Ignoring...");
              break;
            }
            aSearchField.fieldDef = (CustomFieldDefinition)objects.objectAtIndex(0);
          } else {
            break;
          }
          
          // Taken as given, including any wildcard added when the qualifier was built.
          aSearchField.value = (String)valueQual.value();
          
          
          _logger.debug("Created CustomSearchField " + aSearchField + " from qualifier...");
          
          customSearchFields.addObject(aSearchField);
        }
      }
      return customSearchFields;
    }
    
    private static NSDictionary _customSearchFieldsKeyedByCustomFieldDefId( EOEditingContext ec,
                                                                           NSArray customSearchFields ) {
      // Each field is keyed by its definition id, so when two fields share a definition the later
      // replaces the earlier and the map has fewer keys than the input has fields.
      NSMutableDictionary dict = new NSMutableDictionary();
      CustomSearchField searchField;
      Enumeration objEnum = customSearchFields.objectEnumerator();
      while ( objEnum.hasMoreElements() ) {
        searchField = (CustomSearchField)objEnum.nextElement();
        dict.setObjectForKey( searchField, searchField.fieldDef.id() );
      }
      return dict;
    }

}
