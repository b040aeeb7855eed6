package com.bravelin.whd.report;

import com.bravelin.whd.util.PluginRegistry;

/**
 * <p>Describes one report plug-in: its id (the Report's reportTypeId), its name, the class
 *  loader of its archive (used to read and write the report's stored arguments) and its engine
 *  class.</p>
 */
public class ReportDescriptor extends PluginRegistry.PluginDescriptor
{

    /** The engine class, made anew for each use. */
    public Class engineClass;

    public ReportDescriptor( Number pluginId, String pluginName, ClassLoader classLoader, Class engineClass )
    {
        this.pluginId = pluginId;
        this.pluginName = pluginName;
        this.classLoader = classLoader;
        this.engineClass = engineClass;
    }

    public String toString()
    {
        return pluginName + " (" + pluginId + ")";
    }

}
