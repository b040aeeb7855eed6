/*
 * Provides the web editor for one DiscoveryConnection, which is the object selected in the parent
 * component. Before each render it clears the item handler's caches and rebuilds the selected
 * plugin's optional configuration panel and the flags the template reads. A plugin change drops
 * the cached panel and attribute list and lets the new plugin's engine put its defaults on the
 * connection. Saving runs the parent save, then checks the connection, keeps edit mode on any
 * error, saves the editing context in every case and updates the refresh flag.
 */
package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.ui.PluginSelectionComponent;
import com.bravelin.whd.util.PluginRegistry;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class AssetDiscoveryEditor extends PluginSelectionComponent
{

    protected static Logger _logger = LoggerUtils.getLogger( AssetDiscoveryEditor.class );

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    // Private instance fields
    //////////////////////////
    
    private DiscoveryRegistry.DiscoveryDescriptor _prevReportDescriptor = null;

    // Public instance fields
    /////////////////////////

    public boolean isPluginDescriptorSelected;
    public AssetStatus anAssetStatus;


    public AssetDiscoveryEditor( WOContext context ) {

        super( context );

    }


    @Override
    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {

        _logger.debug( "AssetDiscoveryEditor.appendToResponse(): selectedObject.ec = " + discoveryConnection().editingContext() );

        displayGroupItemHandler().clearCaches();

        checkFirstView();
        
        // prepare to render the plugin tab
        _configExtensionComponent = null;
        // The panel is dropped and rebuilt on every render so it always matches the connection's
        // current descriptor; the result is kept in a flag for the template.
        _hasConfigExtensionsComponent = ( configExtensionComponent() != null );
        isPluginDescriptorSelected = ( selectedPluginDescriptor() != null );
        super.appendToResponse( aResponse, aContext );

    }


    protected void checkFirstView() {

        boolean isFirstView = Boolean.TRUE.equals( valueForBinding("firstView") );

        super.checkFirstView();

        // On a first view the cached panel is thrown away so it is built again for the connection
        // now being shown.
        if ( isFirstView ) _configExtensionComponent = null;

    }


    // Overrides
    ////////////

    protected String requiredValuesMissingMessage() {

        String msg = null;

        // Always null, so this editor adds no check of its own for missing required values.
        return( msg );

    }


    // Tab configuration
    ////////////////////

    public DiscoveryConnection discoveryConnection() { return (DiscoveryConnection) selectedObject(); }

    
    public String pluginSelectionTabName() { return( "Connection Basics" ); }


    public Number defaultTabIndex() { return( new Integer( 1 ) ); }


    /**
     * Tab names form one semicolon-separated string, and this appends a final tab after the
     * parent's tabs.
     */
    public String tabNames() { return( super.tabNames() + ";" + "Attribute Mapping" ); }
    

    public void deleteObject( Object object ) {

        DiscoveryConnection connection = (DiscoveryConnection)object;
        // Marks the connection deleted with a flag of 1 rather than removing it from the editing
        // context; saving is left to the caller.
        connection.setDeleted( new Integer( 1 ) );

          _logger.debug( "AssetDiscoveryEditor.deleteObject(): object's ec is " + connection.editingContext() );

    }
    

    public NSArray getPluginDescriptors() {

        NSArray<DiscoveryRegistry.DiscoveryDescriptor> descriptors = DiscoveryRegistry.getDefaultInstance().getDescriptorsForPreference( discoveryConnection().subscriber().preference() );

        NSMutableArray synchronizableDescriptors = new NSMutableArray();
        for ( DiscoveryRegistry.DiscoveryDescriptor descriptor : descriptors ) {

            // Plugins whose descriptor has synchronizationDisabled set are not offered for
            // selection.
            if ( !descriptor.synchronizationDisabled ) synchronizableDescriptors.addObject( descriptor );

        }

        return synchronizableDescriptors;

    }


    public void onPluginDescriptorChange( PluginRegistry.PluginDescriptor newDescriptor )
    {
        super.onPluginDescriptorChange( newDescriptor );
        
        _logger.debug( "AssetDiscoveryDescriptor.onPluginDescriptorChange()" );
        
        // Both caches are cleared even when the new descriptor is null, so nothing from the
        // previous plugin is still shown.
        _configExtensionComponent = null;
        _supportedAttributes = null;
        
        if ( newDescriptor == null ) return;

        _logger.debug( "  Initializing discoveryConnection for plugin " + newDescriptor );
        DiscoveryEngine engine = DiscoveryRegistry.getDefaultInstance().pluginEngineForPluginId( newDescriptor.pluginId );
        // The newly selected plugin's engine sets its default values on the connection being
        // edited.
        engine.initDiscoveryConnection( discoveryConnection() );
        
    }


    private boolean _hasConfigExtensionsComponent = false;

    public boolean hasConfigExtensionsComponent() {
        return( _hasConfigExtensionsComponent );
    }
    
    
    private WOComponent _configExtensionComponent = null;
    
    public WOComponent configExtensionComponent() {

        _logger.debug( "In AssetDiscoveryEditor.configExtensionComponent()" );

        // Built only when no panel is cached; with no descriptor or no component name it stays
        // null, and the next call tries again.
        if ( _configExtensionComponent == null ) {

            if ( discoveryConnection() != null && discoveryConnection().descriptor() != null ) {

                String componentName = discoveryConnection().descriptor().configPanelExtensionComponentName;

                if ( componentName != null ) {


                    _configExtensionComponent = pageWithName( componentName );
                    _logger.debug( "Created component instance of type '" + _configExtensionComponent.getClass().getName() );

                    // The panel gets the connection and the item handler as bindings, so its edits
                    // go to the same object and editing state as this editor.
                    NSMutableDictionary bindings = new NSMutableDictionary();
                    bindings.setObjectForKey( discoveryConnection(), "discoveryConnection" );
                    bindings.setObjectForKey( displayGroupItemHandler(), "displayGroupItemHandler" );
                    MDSUtils.setComponentAssociations( _configExtensionComponent, bindings );

                }
            }

        }

        return( _configExtensionComponent );

    }


    // The attribute mapping tab is the last tab, added in tabNames() above.
    public int attributeMappingTabNumber() { return( numTabs() ); }


    private NSArray _supportedAttributes;
    
    public NSArray supportedAttributes() {
      
      // Computed on first use and recomputed after a plugin change clears it.
      if ( _supportedAttributes == null ) _supportedAttributes = discoveryConnection().createDiscoveryEngine().supportedAttributes();
        
      return _supportedAttributes;

    }


    // Actions
    //////////
    
    // Saves, then validates the connection.
    public WOComponent saveAction()
    {

        // The parent save runs first, and any error it reports shows up in the dialog message
        // checked below.
        WOComponent nextPage = super.saveAction();

        // if there is no error, then we should verify the connection
        String newMessage = null;
        // The connection is checked only when the parent save showed no error; a non-empty failure
        // message is added as an error.
        if ( !dialogMessageObject().isShowingErrorMessage() ) {
        
            String failureMessage = discoveryConnection().validateConnectionAndReturnFailureMessage();
            if ( !MDSUtils.isEmptyOrNullString( failureMessage ) ) dialogMessageObject().appendErrorMessage( failureMessage );

        }

        if ( dialogMessageObject().isShowingErrorMessage() ) {
             // On any error the editor stays in edit mode so the user can correct the settings.
             displayGroupItemHandler().setEditMode( Boolean.TRUE );
        }

        // save changes with ec, even if in edit mode; failures are ignored
        try {
            displayGroupItemHandler().ec().saveChanges();
        } catch ( Exception e ) {
        }

        // The refresh flag is updated for the subscriber of the session's preference, whether or
        // not the save succeeded.
        RefreshFlagHandler.updateRefreshFlagForSubscriber( ( (Session) session() ).aPreference().subscriber() );

        return nextPage;

    }
    
}
