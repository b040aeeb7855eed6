package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.PluginRegistry;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * <p>An asset discovery plugin. The DiscoveryRegistry makes one engine per use, hands it its
 *  descriptor, and the DiscoveryConnection calls init(...) before anything else.</p>
 *
 * <p>An engine reports the assets of its source one by one (getAssetCount(), nextAsset()),
 *  and offers per-subscriber and per-technician settings through the nested
 *  PerSubscriberProperties and PerTechProperties classes, which also build the native tool
 *  buttons shown beside assets.</p>
 */
public interface DiscoveryEngine
{

    /** Logger of the engines that do not declare their own. */
    public static Logger _logger = LoggerUtils.getLogger( DiscoveryEngine.class );


    /**
     * <p>Prepares the engine for the given connection.</p>
     */
    public void init( DiscoveryConnection connection );

    /**
     * <p>Set by the registry when it makes the engine, before init(...).</p>
     */
    public void setDescriptor( PluginRegistry.PluginDescriptor descriptor );

    public PluginRegistry.PluginDescriptor descriptor();

    /**
     * <p>Checks that the connection's settings are complete and that its source can be
     *  reached; the exception's message tells the user what is wrong.</p>
     */
    public void validateConnectionSettings() throws MDSDiscoveryException;

    /**
     * <p>The port used when the connection has none.</p>
     */
    public Number defaultPort();

    /**
     * <p>Sets the engine's defaults (database name, user name...) on a new connection.</p>
     */
    public void initDiscoveryConnection( DiscoveryConnection connection );

    /**
     * <p>Sets the engine's defaults on a new subscriber preference of this plugin.</p>
     */
    public void initSubscriberPluginPreference( SubscriberPluginPreference aPluginPreference );

    /**
     * <p>Sets the engine's defaults on a technician's new preference of this plugin.</p>
     */
    public void initPluginPreferenceForTechAndSubscriberProperties( PluginPreference aPluginPreference
                                                                   , Tech aTech
                                                                   , PerSubscriberProperties properties );

    /**
     * <p>The names of the source attributes that can be mapped to asset custom fields.</p>
     */
    public NSArray supportedAttributes();

    /**
     * <p>The number of assets the source holds.</p>
     */
    public int getAssetCount();

    /**
     * <p>The next asset of the source, or null when there are no more.</p>
     */
    public AssetDescriptor nextAsset() throws MDSDiscoveryException;

    public PerSubscriberProperties perSubscriberProperties( SubscriberPluginPreference aPluginPreference );

    public PerTechProperties perTechProperties( Tech aTech, PerSubscriberProperties perSubscriberProperties );


    /**
     * <p>A button in the tools column of an asset: an icon that opens a URL in a
     *  browser window (target).</p>
     */
    public static class NativeToolButton
    {
        private String _imageUrl;
        private String _label;
        private String _url;
        private String _target;

        /**
         * The link opens in the current frame.
         */
        public NativeToolButton( String imageUrl, String label, String url )
        {
            this( imageUrl, label, url, "_self" );
        }

        public NativeToolButton( String imageUrl, String label, String url, String target )
        {
            _imageUrl = imageUrl;
            _label    = label;
            _url      = url;
            _target   = target;
        }

        public String imageUrl() { return _imageUrl; }
        public String label()    { return _label; }
        public String url()      { return _url; }
        public String target()   { return _target; }

        public String toString()
        {
            return "<NativeToolButton " + _label + ": " + _url + ">";
        }
    }


    /**
     * <p>The settings one subscriber has for the plugin, kept in its
     *  SubscriberPluginPreference.</p>
     */
    public static abstract class PerSubscriberProperties
    {
        private SubscriberPluginPreference _subscriberPluginPreference;
        private DiscoveryRegistry.DiscoveryDescriptor _descriptor;

        public PerSubscriberProperties( SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor )
        {
            _subscriberPluginPreference = aPluginPreference;
            _descriptor = descriptor;
        }

        public SubscriberPluginPreference subscriberPluginPreference() { return _subscriberPluginPreference; }

        public DiscoveryRegistry.DiscoveryDescriptor descriptor() { return _descriptor; }
    }


    /**
     * <p>The settings one technician has for the plugin, kept in the technician's
     *  PluginPreference, together with the subscriber's settings. Subclasses build the tool
     *  buttons of an asset or of a bare network address.</p>
     */
    public static abstract class PerTechProperties
    {
        private Tech _tech;
        private PerSubscriberProperties _subscriberProperties;
        private DiscoveryRegistry.DiscoveryDescriptor _descriptor;
        private PluginPreference _pluginPreference;

        public PerTechProperties( Tech aTech, PerSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor )
        {
            _tech = aTech;
            _subscriberProperties = subscriberProps;
            _descriptor = descriptor;
        }

        public Tech tech() { return _tech; }

        public PerSubscriberProperties subscriberProperties() { return _subscriberProperties; }

        public DiscoveryRegistry.DiscoveryDescriptor descriptor() { return _descriptor; }

        /**
         * The technician's preference for this plugin, fetched (or created) on first use.
         */
        public PluginPreference pluginPreference()
        {
            if ( _pluginPreference == null ) {
                _pluginPreference = _tech.pluginPreferenceForPluginIdCreatedIfNecessary( _descriptor.pluginId );
            }
            return _pluginPreference;
        }

        public abstract NSArray nativeToolButtonsForAsset( Asset anAsset );

        public abstract NSArray nativeToolButtonsForIpAddress( String ipAddress );
    }

}
