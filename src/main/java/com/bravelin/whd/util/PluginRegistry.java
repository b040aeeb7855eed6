package com.bravelin.whd.util;

/**
 * <p>Common ground of the plug-in registries (asset discovery engines, reports): what every
 *  plug-in a subscriber can choose is known by.</p>
 */
public class PluginRegistry
{

    /**
     * <p>Describes one plug-in: the id that connections, reports and preferences store, its
     *  display name and the class loader its classes (and stored arguments) come from.</p>
     */
    public static class PluginDescriptor
    {
        /** Id of the plug-in, as stored by the records that use it. */
        public Number pluginId;

        /** Name shown to the user. */
        public String pluginName;

        /** Class loader of the plug-in's classes. */
        public ClassLoader classLoader;
    }

}
