package com.bravelin.whd.report;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.util.PluginRegistry;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * <p>The report plug-ins the programs have loaded. A plug-in is a jar archive in the report
 *  plug-ins folder whose manifest names it with the main attributes</p>
 * <pre>
 *   Report-Plugin-Id: 12
 *   Report-Plugin-Name: Tickets by Category
 *   Report-Engine-Class: com.example.TicketsByCategoryEngine
 * </pre>
 * <p>Each archive gets its own class loader, on top of the program's classes; the engine
 *  class implements ReportEngine and has a public no-argument constructor.</p>
 */
public class ReportRegistry extends PluginRegistry
{

    private static Logger _logger = LoggerUtils.getLogger( ReportRegistry.class );

    public static final String PLUGIN_ID_ATTRIBUTE    = "Report-Plugin-Id";
    public static final String PLUGIN_NAME_ATTRIBUTE  = "Report-Plugin-Name";
    public static final String ENGINE_CLASS_ATTRIBUTE = "Report-Engine-Class";

    private static ReportRegistry _defaultInstance = null;

    private NSMutableArray _descriptors = new NSMutableArray();


    public static synchronized ReportRegistry getDefaultInstance()
    {
        if ( _defaultInstance == null ) {
            _defaultInstance = new ReportRegistry();
        }
        return _defaultInstance;
    }


    /**
     * <p>Loads every plug-in archive (*.jar) of the folder, in name order. A missing folder
     *  loads none; an archive that cannot be loaded is logged and skipped. A plug-in whose id
     *  is already loaded replaces the earlier one.</p>
     */
    public synchronized void loadPlugins( File dir )
    {
        if ( dir == null || !dir.isDirectory() ) {
            _logger.info( "Report plug-ins folder '" + dir + "' does not exist; no report plug-ins loaded." );
            return;
        }
        File[] files = dir.listFiles();
        Arrays.sort( files );
        for ( int i = 0; i < files.length; i++ ) {
            if ( files[i].isFile() && files[i].getName().toLowerCase().endsWith( ".jar" ) ) {
                try {
                    _addDescriptor( _loadPlugin( files[i] ) );
                } catch ( Exception e ) {
                    _logger.error( "Unable to load report plug-in '" + files[i] + "': " + e, e );
                } catch ( LinkageError e ) {
                    _logger.error( "Unable to load report plug-in '" + files[i] + "': " + e, e );
                }
            }
        }
    }


    private ReportDescriptor _loadPlugin( File jar ) throws Exception
    {
        Attributes attributes;
        JarFile jarFile = new JarFile( jar );
        try {
            Manifest manifest = jarFile.getManifest();
            if ( manifest == null ) throw new IllegalArgumentException( "the archive has no manifest" );
            attributes = manifest.getMainAttributes();
        } finally {
            jarFile.close();
        }

        String idString   = attributes.getValue( PLUGIN_ID_ATTRIBUTE );
        String name       = attributes.getValue( PLUGIN_NAME_ATTRIBUTE );
        String engineName = attributes.getValue( ENGINE_CLASS_ATTRIBUTE );
        if ( idString == null || engineName == null ) {
            throw new IllegalArgumentException( "the manifest lacks " + PLUGIN_ID_ATTRIBUTE + " or " + ENGINE_CLASS_ATTRIBUTE );
        }
        Integer pluginId = Integer.valueOf( idString.trim() );

        URLClassLoader loader = new URLClassLoader( new URL[] { jar.toURI().toURL() }, ReportRegistry.class.getClassLoader() );
        Class engineClass;
        boolean loaded = false;
        try {
            engineClass = Class.forName( engineName.trim(), true, loader );
            if ( !ReportEngine.class.isAssignableFrom( engineClass ) ) {
                throw new IllegalArgumentException( "class " + engineName + " is no ReportEngine" );
            }
            loaded = true;
        } finally {
            if ( !loaded ) {
                try {
                    loader.close();
                } catch ( java.io.IOException e ) {
                    _logger.warn( "Unable to close class loader of '" + jar + "': " + e );
                }
            }
        }

        ReportDescriptor descriptor = new ReportDescriptor( pluginId, ( name == null ) ? engineName : name.trim(), loader, engineClass );
        _logger.info( "Loaded report plug-in " + descriptor + " from " + jar );
        return descriptor;
    }


    private void _addDescriptor( ReportDescriptor descriptor )
    {
        ReportDescriptor previous = getDescriptor( descriptor.pluginId );
        if ( previous != null ) {
            _logger.warn( "Report plug-in " + descriptor + " replaces " + previous );
            _descriptors.removeObject( previous );
        }
        _descriptors.addObject( descriptor );
    }


    /**
     * <p>The descriptors of the loaded plug-ins, in load order.</p>
     */
    public synchronized NSArray getDescriptors()
    {
        return _descriptors.immutableClone();
    }


    /**
     * <p>The descriptor of the plug-in with the given id, or null if none is loaded.</p>
     */
    public synchronized ReportDescriptor getDescriptor( Number pluginId )
    {
        if ( pluginId == null ) return null;
        Enumeration descEnum = _descriptors.objectEnumerator();
        while ( descEnum.hasMoreElements() ) {
            ReportDescriptor descriptor = (ReportDescriptor) descEnum.nextElement();
            if ( descriptor.pluginId.intValue() == pluginId.intValue() ) return descriptor;
        }
        return null;
    }


    /**
     * <p>A new engine of the plug-in with the given id; null when none is loaded or its engine
     *  cannot be made.</p>
     */
    public ReportEngine pluginEngineForPluginId( Number pluginId )
    {
        ReportDescriptor descriptor = getDescriptor( pluginId );
        if ( descriptor == null ) {
            _logger.error( "No report plug-in with id " + pluginId );
            return null;
        }
        try {
            return (ReportEngine) descriptor.engineClass.getDeclaredConstructor().newInstance();
        } catch ( Exception e ) {
            _logger.error( "Unable to create engine for report plug-in " + descriptor + ": " + e, e );
            return null;
        }
    }

}
