package com.bravelin.whd.discovery;

import com.webobjects.foundation.NSArray;

/**
 * <p>Base of the plugins that only add tool buttons to assets and synchronize no assets:
 *  they have no source to connect to, no attributes and no assets.</p>
 */
public abstract class NonSynchronizingDiscoveryEngine extends AbstractDiscoveryEngine
{

    /**
     * <p>There is nothing to connect to, so any settings are valid.</p>
     */
    public void validateConnectionSettings() throws MDSDiscoveryException
    {
    }

    /**
     * <p>No port is used.</p>
     */
    public Number defaultPort()
    {
        return null;
    }

    public NSArray supportedAttributes()
    {
        return NSArray.EmptyArray;
    }

    public int getAssetCount()
    {
        return 0;
    }

    public AssetDescriptor nextAsset() throws MDSDiscoveryException
    {
        return null;
    }

}
