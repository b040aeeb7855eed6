/*
 * Builds the password reset menu for a preference page and maps the chosen menu entry back onto
 * the Preference. Each appendToResponse rebuilds parallel value and label arrays: keys 1 to 3 are
 * the built-in reset attributes, and keys from 4 up stand for the preference's client custom field
 * definitions, one key each. selectedResetAttribute turns the preference's stored attribute, and
 * its custom field if any, into a menu key by reverse lookup, and setSelectedResetAttribute does
 * the opposite. Both therefore depend on the maps built by the latest render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailDomainFilter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

public class AccountPrefs
	extends LoginPref
{
	private NSArray 	_passwordAttributeSelectionValues;				// <	Numbers > 								values for menu
	private NSArray		_passwordAttributeSelectionLabels;				// <	Strings > 								labels for menu
	private NSMutableDictionary _resetAttributesValues;					// < Number, Number >	key = menu value, value = reset attribute
	private NSMutableDictionary _resetAttributesLabels;					// < Number, String >	key = menu value, value = label
	private NSDictionary _resetAttributesValuesForCustomFields;			// < Number, Number >	key = menu value, value = reset attribute for custom fields
	private NSDictionary _resetAttributesLabelsForCustomFields; 		// < Number, String >	key = menu value, value = label for custom fields
	private NSDictionary _customFieldDefsForSelectionValues;			// < Number,  CustomFieldDefinition >	custom field selection
	
	
	public AccountPrefs( WOContext context )
	{
		super( context );
	}

	public String acceptedLocationDomains()
	{
		return EmailDomainFilter.acceptedLocationDomainsString( aPreference );
	}
	
	public NSArray passwordAttributeSelectionValues()
	{
		return _passwordAttributeSelectionValues;
	}
	
	public NSArray passwordAttributeSelectionLabels()
	{
		return _passwordAttributeSelectionLabels;
	}
	
	/**
	 * Reverse lookup from the stored attribute to a menu key. Every custom field key maps to the
	 * same PASSWORD_RESET_CUSTOM_FIELD value, so that attribute cannot be resolved through
	 * _resetAttributesValues and is resolved through its field definition instead.
	 */
	public Number selectedResetAttribute()
	{
		Number selectionValue;
		if ( !Preference.PASSWORD_RESET_CUSTOM_FIELD.equals( aPreference.passwordResetAttribute() ) )
			selectionValue = ( Number )_resetAttributesValues.allKeysForObject( aPreference.passwordResetAttribute() ).objectAtIndex( 0 );
		else
		{
			NSArray fieldDefs = _customFieldDefsForSelectionValues.allKeysForObject( aPreference.passwordResetCustomFieldDef() );
			// The stored definition is not among the current client custom fields, so the menu
			// shows the Random entry, key 1.
			if ( fieldDefs.count() == 0 )
				selectionValue = ( Number )_resetAttributesValues.allKeysForObject( Preference.PASSWORD_RESET_RANDOM ).objectAtIndex( 0 );
			else
				selectionValue = ( Number )fieldDefs.objectAtIndex( 0 );
		}
		return selectionValue;
	}
	
	/**
	 * Example: value 5 with two client custom fields maps to PASSWORD_RESET_CUSTOM_FIELD and
	 * stores the second definition; value 2 stores the E-Mail attribute and clears the custom
	 * field definition to null.
	 */
	public void setSelectedResetAttribute( Number value )
	{
		aPreference.setPasswordResetAttribute( ( Number )_resetAttributesValues.objectForKey( value ) );
		if ( Preference.PASSWORD_RESET_CUSTOM_FIELD.equals( aPreference.passwordResetAttribute() ) )
			aPreference.setPasswordResetCustomFieldDef( ( CustomFieldDefinition )_customFieldDefsForSelectionValues.objectForKey( value ) );
		else
			aPreference.setPasswordResetCustomFieldDef( null );
	}
	
	private void _initLabelsAndValues( Preference preference )
	{
		// Init selection values
		_resetAttributesValues = new NSMutableDictionary();
		_resetAttributesValues.setObjectForKey( Preference.PASSWORD_RESET_RANDOM, new Integer( 1 ) );
		_resetAttributesValues.setObjectForKey( Preference.PASSWORD_RESET_EMAIL, new Integer( 2 ) );
		_resetAttributesValues.setObjectForKey( Preference.PASSWORD_RESET_USERNAME, new Integer( 3 ) );
		// Must run before the merge below, since it fills the custom field dictionaries that are
		// copied in.
		_initResetSelectionsForCustomFieldsUsingBaseIndex( preference, 4 );
		_resetAttributesValues.addEntriesFromDictionary( _resetAttributesValuesForCustomFields );
		// Dictionary keys come back in no set order, so they are sorted by intValue to give the
		// menu order 1, 2, 3, then 4 and up.
		_passwordAttributeSelectionValues = EOSortOrdering.sortedArrayUsingKeyOrderArray(
			_resetAttributesValues.allKeys(),
			new NSArray( new EOSortOrdering(
				"intValue", EOSortOrdering.CompareAscending ) ) );

		// Init selection labels
		_resetAttributesLabels = new NSMutableDictionary();
		_resetAttributesLabels.setObjectForKey( "Random", new Integer( 1 ) );
		_resetAttributesLabels.setObjectForKey( "E-Mail", new Integer( 2 ) );
		_resetAttributesLabels.setObjectForKey( "User Name", new Integer( 3 ) );
		_resetAttributesLabels.addEntriesFromDictionary( _resetAttributesLabelsForCustomFields );
		// Labels are read in the sorted key order, so index i of the label array names index i of
		// the value array.
		NSMutableArray selectionLabels = new NSMutableArray();
		Enumeration objEnum = _passwordAttributeSelectionValues.objectEnumerator();
		while ( objEnum.hasMoreElements() )
		{
			Number value = ( Number )objEnum.nextElement();
			selectionLabels.addObject( _resetAttributesLabels.objectForKey( value ) );
		}
		_passwordAttributeSelectionLabels = selectionLabels;
	}
	
	private void _initResetSelectionsForCustomFieldsUsingBaseIndex( Preference preference, int baseIdx )
	{
		NSMutableDictionary defsForSelections = new NSMutableDictionary();
		NSMutableDictionary resetAttributesValuesForSelections = new NSMutableDictionary();
		NSMutableDictionary resetAttributesLabelsForSelections = new NSMutableDictionary();
		NSArray clientFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType( aPreference(), CustomField.CLIENT_TYPE );
		// Keys run consecutively from baseIdx in the order the definitions are returned; with no
		// client custom fields all three dictionaries stay empty.
		int idx = baseIdx;
		Enumeration objEnum = clientFieldDefs.objectEnumerator();
		while ( objEnum.hasMoreElements() )
		{
			CustomFieldDefinition def = ( CustomFieldDefinition )objEnum.nextElement();
			// Each definition is resolved against the preference's editing context before it is
			// stored, since setSelectedResetAttribute hands it to the preference and
			// selectedResetAttribute matches it against the preference's stored definition.
			def = MDSUtils.localInstanceOfObject( aPreference().editingContext(), def );
			defsForSelections.setObjectForKey( def, new Integer( idx ) );
			resetAttributesValuesForSelections.setObjectForKey( Preference.PASSWORD_RESET_CUSTOM_FIELD, new Integer( idx ) );
			resetAttributesLabelsForSelections.setObjectForKey( def.label(), new Integer( idx ) );
			idx++;
		}
		_customFieldDefsForSelectionValues = defsForSelections;
		_resetAttributesValuesForCustomFields = resetAttributesValuesForSelections;
		_resetAttributesLabelsForCustomFields = resetAttributesLabelsForSelections;
	}
	
	public void appendToResponse( WOResponse aResponse, WOContext aContext )
	{
		// Rebuilt on every render so the menu follows the current custom field definitions, and
		// done before super so the template reads the new arrays.
		_initLabelsAndValues( aPreference );
		super.appendToResponse( aResponse, aContext );
	}

	public boolean userNameRequired()
	{
		// Reads the login attribute from the session's preference, not from aPreference.
		return new Integer( 2 ).equals( ( ( Session )session() ).aPreference().loginAttribute() );
	}
}
