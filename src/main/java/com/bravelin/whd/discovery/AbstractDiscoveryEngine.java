package com.bravelin.whd.discovery;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.PluginRegistry;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * <p>A base implementation of the DiscoveryEngine interface. Custom
 *  engines should subclass this base implementation.</p>
 */
public abstract class AbstractDiscoveryEngine implements DiscoveryEngine
{
    
    // Preference instance fields
    /////////////////////////////
    
    /**
     * <p>This is the DiscoveryDescriptor for the plugin that
     *  is implemented by this DiscoveryEngine</p>
     */
    private DiscoveryRegistry.DiscoveryDescriptor _descriptor;
    
    /**
     * <p>The DiscoveryConnection for which this engine was intialized
     *  during its initialization phase.</p>
     */
    private DiscoveryConnection _connection;
    
    /**
     * <p>The SubscriberPluginPreference that was loaded
     *  during this engine's initialization phase.</p>
     *
     * @see #init( DiscoveryConnection )
     */
    private SubscriberPluginPreference _pluginPreference;

    
    /**
     * <p>A subclass calls super's init(...) method
     *  before returning from it's own init(...) method.</p>
     */
    public void init( DiscoveryConnection connection )
    {
        
        // _connection has to be set before loadPluginPreference() runs, because that method reads
        // it. setDescriptor() has to come before init() for the same reason.
        _connection       = connection;
        _pluginPreference = loadPluginPreference();

    }

    
    /**
     * <p>Sets the DiscoveryConnection used by this engine.</p>
     */
    public void setConnection( DiscoveryConnection connection )
    {

        // Only replaces the connection; the plugin preference loaded by init() stays as it was.
        _connection = connection;

    }

    public DiscoveryConnection discoveryConnection()
    {
        
        return _connection;
        
    }
    
    /**
     * <p>Sets the DiscoveryDescriptor for the plugin
     *  that is implemented by this DiscoveryEngine.</p>
     */
    public void setDescriptor( PluginRegistry.PluginDescriptor descriptor )
    {
        
        // The descriptor must be a DiscoveryDescriptor; any other PluginDescriptor throws
        // ClassCastException here.
        _descriptor = (DiscoveryRegistry.DiscoveryDescriptor)descriptor;
        
    }

    
    /**
     * <p>Returns the descriptor set by setDescriptor( ... ).</p>
     */
    public PluginRegistry.PluginDescriptor descriptor()
    {
        
        return _descriptor;
        
    }

    
    /**
     * <p>Subclasses can override this method to hide the plugin
     *  for some preferences.</p>
     *
     * <p><b>NOTE:</b> The implementation in this class always
     *  returns {@code true}.</p>
     *
     * @return {@code true} if the plugin should be visible for the
     *         specified preference, {@code false} otherwise
     *
     * @param preference  The Preference to check.
     */
    public boolean isVisibleForPreference( Preference preference )
    {
      return true;
    }

    /**
     * <p>Subclasses are expected to override this method and set
     *  their own default values on the DiscoveryConnection.</p>
     */
    public void initDiscoveryConnection( DiscoveryConnection connection )
    {
    	// nothing to do here, subclasses should override
    }

    /**
     * <p>Subclasses are expected to override this method and set
     *  default values for the properties they support.</p>
     *
     * <p>The implementation in this abstract class is limited to setting
     *  the {@link SubscriberPluginPreference#enabled enabled} property
     *  to {@code false}.</p>
     *
     * @param aPluginPreference The SubscriberPluginPreference object that will be
     *        initialized.
     */
    public void initSubscriberPluginPreference(SubscriberPluginPreference aPluginPreference )
    {

        // By default, a plugin is not enabled
        aPluginPreference.setEnabledBoolean( false );

    }


    /**
     * <p>This is the subclass' chance to access the Tech object and
     *  set up its plugin preference. The implementation in this class
     *  only enables native tool links.</p>
     *
     * @param aPluginPreference  The PluginPreference to initialize.
     * @param aTech       The Tech associated with this call.
     * @param properties  The per-subscriber properties for this call.
     *
     * @see #initSubscriberPluginPreference(SubscriberPluginPreference)
     */
    public void initPluginPreferenceForTechAndSubscriberProperties( PluginPreference aPluginPreference
                                                                   , Tech aTech
                                                                   , PerSubscriberProperties properties )
    {

      aPluginPreference.setNativeToolLinksEnabledBoolean( true );

    }


    /**
     * <p>Fetches the SubscriberPluginPreference for this engine's plugin and
     *  the connection's subscriber. If none exists, a new one is created and
     *  saved in a temporary editing context, then returned as a local instance
     *  in the connection's editing context.</p>
     */
    public final SubscriberPluginPreference loadPluginPreference()
    {

        SubscriberPluginPreference pluginPref = null;

        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey( _connection.subscriberId(), "subscriberId" );
        bindings.setObjectForKey( _descriptor.pluginId, "pluginId" );
        // Looks up the preference row matching this connection's subscriber and this engine's
        // plugin id.
        NSArray pluginPreferences = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings( _connection.editingContext()
                                                                                             , "SubscriberPluginPreference"
                                                                                             , "SubscriberPluginPreferences"
                                                                                             , bindings );

        if ( pluginPreferences.count() == 0 ) {

            // The anonymous client cannot assign the local pluginPref, so the wrapper carries the
            // new object out of it.
            final ObjectWrapper objWrapper = new ObjectWrapper();
            try {

                // Creating and saving in a separate editing context on the same coordinator
                // commits only the new preference. Unsaved edits in the connection's editing
                // context are left out of this save.
                TemporaryEditingContext.execute( (EOObjectStoreCoordinator) _connection.editingContext().rootObjectStore()
                                               , new TemporaryEditingContext.Client() {
                    @Override
                    public void executeWithEditingContext( EOEditingContext ec ) throws Throwable
                    {
                        SubscriberPluginPreference newPluginPref = DiscoveryRegistry.getDefaultInstance()
                            .createSubscriberPluginPreferenceObjectForDescriptorAndSubscriber( ec
                                                                                              , _descriptor
                                                                                              , _connection.subscriber() );
                        // Saved before localInstanceOfObject so the new row has a permanent key
                        // that the connection's editing context can fault in.
                        ec.saveChanges();
                        objWrapper.setObject( MDSUtils.localInstanceOfObject( _connection.editingContext(), newPluginPref ) );
                    }
                } );
                pluginPref = (SubscriberPluginPreference) objWrapper.object();

            } catch ( Throwable t ) {

                String msg = "Error while attempting to create new plugin preference object '"
                             + _descriptor.pluginName + "' (" + _descriptor.pluginId + "): " + t;
                _logger.error( msg, t );
                // Rethrown unchecked, so a missing preference that cannot be created makes init()
                // fail instead of leaving _pluginPreference null.
                throw new RuntimeException( msg, t );

            }

        } else {

            // If several rows match, the first one returned is used.
            pluginPref = (SubscriberPluginPreference) pluginPreferences.objectAtIndex( 0 );

        }

        return( pluginPref );

    }


    public SubscriberPluginPreference subscriberPluginPreference()
    {

        // Null means init() has not run for this engine.
        if ( _pluginPreference == null ) {
            throw new RuntimeException( "INTERNAL ERROR: Attempt to call JdbcDiscoveryEngine.pluginPreference() without first calling init( DiscoveryConnection connection )." );
        }
        return _pluginPreference;

    }


      /**
       * Copies each mapped value into the asset's custom fields as a string. For example, the
       * mapping {"12" → "ramSize"} with values {"ramSize" → 8192} puts {"12" → "8192"} on the
       * asset. A missing or null value leaves that custom field untouched; no existing entry is
       * removed.
       */
      public void setAssetDescriptorCustomFieldsFromValuesDictionary( AssetDescriptor asset, NSDictionary<String, Object> values ) {

          NSDictionary<String, String> filteredCustomFieldAttributes = discoveryConnection().filteredCustomFieldAttributes();
          NSArray<String> mappedCustomFieldIds = filteredCustomFieldAttributes.allKeys();

          // set custom field values
           for ( String id : mappedCustomFieldIds ) {

                String attribute = filteredCustomFieldAttributes.objectForKey( id );
                Object value = values.objectForKey( attribute );
                _logger.debug( "AbstractDiscoveryEngine.nextAsset(): setting "
                               + attribute + " '" + value + "' for custom field id '" + id + "'" );

                if ( value != null ) {
                  // Non-String values are stored by their toString() form.
                  asset.customFieldValuesKeyedByDefId.setObjectForKey( ( ( value instanceof String ) ? ( String ) value : value.toString() ), id );
                }

            }
      }

}
