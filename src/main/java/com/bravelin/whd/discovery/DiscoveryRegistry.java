package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.discovery.ard.ARDDiscoveryEngine;
import com.bravelin.whd.discovery.casper.CasperDiscoveryEngine;
import com.bravelin.whd.discovery.custom.CustomLinksDiscoveryEngine;
import com.bravelin.whd.discovery.lanrev.LANrevDiscoveryEngine;
import com.bravelin.whd.util.PluginRegistry;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * <p>The asset discovery plugins a subscriber can pick: Apple Remote Desktop, Casper,
 *  LANrev and custom tool links. Each is known by its plugin id, which the discovery
 *  connections and plugin preferences store. The registry makes a new engine for each use.</p>
 */
public class DiscoveryRegistry extends PluginRegistry
{

    private static Logger _logger = LoggerUtils.getLogger( DiscoveryRegistry.class );

    // Plugin ids, as stored in DiscoveryConnection.pluginId and the plugin preferences.
    public static final Integer ARD_PLUGIN_ID          = new Integer( 1 );
    public static final Integer CASPER_PLUGIN_ID       = new Integer( 2 );
    public static final Integer LANREV_PLUGIN_ID       = new Integer( 3 );
    public static final Integer CUSTOM_LINKS_PLUGIN_ID = new Integer( 4 );

    private static DiscoveryRegistry _defaultInstance = null;

    /**
     * <p>Describes one discovery plugin: its engine class and what the editor and the asset
     *  synchronizer need to know about it.</p>
     */
    public static class DiscoveryDescriptor extends PluginRegistry.PluginDescriptor
    {
        /** The engine class, made anew for each use. */
        public Class engineClass;

        /** True for plugins that only add tool links and have no assets to synchronize. */
        public boolean synchronizationDisabled;

        /** True when the engine reports the client user names of its assets. */
        public boolean clientRelationshipsSupported;

        /** Name of the component with the plugin's own connection settings, or null. */
        public String configPanelExtensionComponentName;

        public DiscoveryDescriptor( Number pluginId, String pluginName, Class engineClass, boolean synchronizationDisabled
                                  , boolean clientRelationshipsSupported, String configPanelExtensionComponentName )
        {
            this.pluginId = pluginId;
            this.pluginName = pluginName;
            this.classLoader = engineClass.getClassLoader();
            this.engineClass = engineClass;
            this.synchronizationDisabled = synchronizationDisabled;
            this.clientRelationshipsSupported = clientRelationshipsSupported;
            this.configPanelExtensionComponentName = configPanelExtensionComponentName;
        }

        public String toString()
        {
            return pluginName + " (" + pluginId + ")";
        }
    }


    private NSMutableArray _descriptors = new NSMutableArray();


    public static synchronized DiscoveryRegistry getDefaultInstance()
    {
        if ( _defaultInstance == null ) {
            _defaultInstance = new DiscoveryRegistry();
        }
        return _defaultInstance;
    }


    private DiscoveryRegistry()
    {
        _descriptors.addObject( new DiscoveryDescriptor( ARD_PLUGIN_ID, "Apple Remote Desktop", ARDDiscoveryEngine.class
                                                       , false, false, "ARDConfigPanelExtensions" ) );
        _descriptors.addObject( new DiscoveryDescriptor( CASPER_PLUGIN_ID, "Casper", CasperDiscoveryEngine.class
                                                       , false, true, null ) );
        _descriptors.addObject( new DiscoveryDescriptor( LANREV_PLUGIN_ID, "LANrev", LANrevDiscoveryEngine.class
                                                       , false, true, null ) );
        _descriptors.addObject( new DiscoveryDescriptor( CUSTOM_LINKS_PLUGIN_ID, "Custom Tool Links", CustomLinksDiscoveryEngine.class
                                                       , true, false, null ) );
    }


    /**
     * <p>All descriptors, in the order the plugins are offered.</p>
     */
    public NSArray getDescriptors()
    {
        return _descriptors.immutableClone();
    }


    /**
     * <p>The descriptor of the plugin with the given id, or null if there is none.</p>
     */
    public DiscoveryDescriptor getDescriptor( Number pluginId )
    {
        if ( pluginId == null ) return null;
        Enumeration descEnum = _descriptors.objectEnumerator();
        while ( descEnum.hasMoreElements() ) {
            DiscoveryDescriptor descriptor = (DiscoveryDescriptor) descEnum.nextElement();
            if ( descriptor.pluginId.intValue() == pluginId.intValue() ) return descriptor;
        }
        return null;
    }


    /**
     * <p>The descriptors of the plugins whose engine is visible for the given preference.</p>
     */
    public NSArray<DiscoveryDescriptor> getDescriptorsForPreference( Preference preference )
    {
        NSMutableArray<DiscoveryDescriptor> result = new NSMutableArray<DiscoveryDescriptor>();
        Enumeration descEnum = _descriptors.objectEnumerator();
        while ( descEnum.hasMoreElements() ) {
            DiscoveryDescriptor descriptor = (DiscoveryDescriptor) descEnum.nextElement();
            AbstractDiscoveryEngine engine = (AbstractDiscoveryEngine) _newEngine( descriptor );
            if ( engine != null && engine.isVisibleForPreference( preference ) ) result.addObject( descriptor );
        }
        return result;
    }


    /**
     * <p>A new engine of the plugin with the given id, its descriptor set; null when no such
     *  plugin exists or its engine cannot be made.</p>
     */
    public DiscoveryEngine pluginEngineForPluginId( Number pluginId )
    {
        DiscoveryDescriptor descriptor = getDescriptor( pluginId );
        if ( descriptor == null ) {
            _logger.error( "No discovery plugin with id " + pluginId );
            return null;
        }
        return _newEngine( descriptor );
    }


    private DiscoveryEngine _newEngine( DiscoveryDescriptor descriptor )
    {
        try {
            DiscoveryEngine engine = (DiscoveryEngine) descriptor.engineClass.getDeclaredConstructor().newInstance();
            engine.setDescriptor( descriptor );
            return engine;
        } catch ( Exception e ) {
            _logger.error( "Unable to create engine for discovery plugin " + descriptor + ": " + e, e );
            return null;
        }
    }


    /**
     * <p>Inserts into ec a new SubscriberPluginPreference of the plugin for the subscriber,
     *  with the engine's defaults. The caller saves ec.</p>
     */
    public SubscriberPluginPreference createSubscriberPluginPreferenceObjectForDescriptorAndSubscriber( EOEditingContext ec
                                                                                                     , DiscoveryDescriptor descriptor
                                                                                                     , Subscriber subscriber )
    {
        Subscriber localSubscriber = MDSUtils.localInstanceOfObject( ec, subscriber );
        SubscriberPluginPreference pref = (SubscriberPluginPreference) EOUtilities.createAndInsertInstance( ec, "SubscriberPluginPreference" );
        pref.setPluginId( descriptor.pluginId );
        pref.setSubscriber( localSubscriber );
        pref.setSubscriberId( localSubscriber.id() );
        _newEngine( descriptor ).initSubscriberPluginPreference( pref );
        return pref;
    }

}
