package com.bravelin.whd;

import com.bravelin.whd.util.PluginRegistry;

/**
 * A record configured by a plugin chosen from a plugin registry (discovery connections, reports):
 * it stores the plugin id and answers the plugin's descriptor.
 */
public interface PluginSelector {

    /** Id of the selected plugin. */
    public Number pluginId();

    public void setPluginId(Number value);

    /** Descriptor of the selected plugin, or null when none is selected or known. */
    public PluginRegistry.PluginDescriptor descriptor();
}
