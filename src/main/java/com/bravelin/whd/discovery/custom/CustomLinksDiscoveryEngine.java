package com.bravelin.whd.discovery.custom;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.NonSynchronizingDiscoveryEngine;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
*
* Discovery plugin which, when enabled, provides links to one or
* more custom-defined URLs in the Tools column of asset displays.
* The links are enabled on a per-technician basis.
* <p>
* Per-subscriber configuration data is stored in plist arguments
* of the discovery engine.  A list of link descriptors is stored
* under key "linkDescriptors".  Each descriptor carries a unique
* ID number, by which a technician enables a tool, generated from
* the "lastLinkId" argument of this plugin's configuration.
* <p>
* The per-tech discovery configuration data is a simple list of
* IDs of tools that are enabled for the given tech, stored in an
* argument named "enabledToolIds".
*/
public class CustomLinksDiscoveryEngine extends NonSynchronizingDiscoveryEngine {
  private static Logger _logger = LoggerUtils.getLogger(CustomLinksDiscoveryEngine.class);

  /** Tag representing the network address or name of an asset */
  public static final String IP_ADDRESS_TAG="ip_address";
  /** Tag representing the MAC Address of an asset */
  public static final String MAC_ADDRESS_TAG="mac_address";
  /** Tag representing the asset number of an asset */
  public static final String ASSET_NUMBER_TAG="asset_number";
  /** Tag representing the serial number of an asset */
  public static final String SERIAL_NUMBER_TAG="serial_number";

  /**
  * Per-tech property implementation which provides
  * nativeToolButtonsForAsset() and nativeToolButtonsForIpAddress()
  * for the links enabled for the technician.
  */
  public static class CustomLinksTechProperties extends DiscoveryEngine.PerTechProperties {
    public CustomLinksTechProperties(Tech aTech,CustomLinksSubscriberProperties 
     subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor){ 
      super(aTech,subscriberProps, descriptor);
    }
    private static String _helpDesc="\n(Requires browser to support vnc:// URLs)";
    /**
    * Hyperlink page tools parameterized by a given asset.  URL
    * tokens such as "%ip_address%" will be expanded into the
    * values for the given asset.
    *@param asset Discovered asset instance to be parsed into links
    *@return Array of buttons for the enabled links that are valid for the asset
    */
    public NSArray nativeToolButtonsForAsset(Asset asset) {
      NSMutableDictionary tagValues=new NSMutableDictionary();
     // NSMutableDictionary refuses null values, so a missing asset field is stored as NullValue
     // and converted back to null when the tags are replaced.
     tagValues.setObjectForKey((asset.networkAddressOrName()==null) ? NSKeyValueCoding.NullValue : (Object)asset.networkAddressOrName(),
      IP_ADDRESS_TAG);
     tagValues.setObjectForKey((asset.macAddress()==null) ? NSKeyValueCoding.NullValue : (Object)asset.macAddress(),
      MAC_ADDRESS_TAG);
     tagValues.setObjectForKey((asset.assetNumber()==null) ? NSKeyValueCoding.NullValue : (Object)asset.assetNumber(),
      ASSET_NUMBER_TAG);
     tagValues.setObjectForKey((asset.serialNumber()==null) ? NSKeyValueCoding.NullValue : (Object)asset.serialNumber(),
      SERIAL_NUMBER_TAG);
      return validButtonsForAssetValues(enabledLinkDescriptors(),tagValues);
    }
    /**
    * Hyperlink page tools supplied for unmanaged IP addresses.
    * Only enabled link descriptions are interpreted; the IP address
    * tag is expanded with the given address and the other tags
    * are replaced by empty strings.
    *@param ipAddress IP address of technician-discovered device
    *@return Array of buttons for the enabled links that are valid for the address
    */
    public NSArray nativeToolButtonsForIpAddress(String ipAddress) {
      NSMutableDictionary tagValues=new NSMutableDictionary();
      tagValues.setObjectForKey((ipAddress==null) ? NSKeyValueCoding.NullValue : (Object)ipAddress,
       IP_ADDRESS_TAG);
     // Unmanaged addresses have no MAC, asset or serial number, so these tags expand to empty
     // strings instead of null.
     tagValues.setObjectForKey("",
      MAC_ADDRESS_TAG);
     tagValues.setObjectForKey("",
      ASSET_NUMBER_TAG);
     tagValues.setObjectForKey("",
      SERIAL_NUMBER_TAG);
      return validButtonsForAssetValues(enabledLinkDescriptors(),tagValues);
    }
    // Builds a button for each descriptor whose URL tags could all be replaced;
    // descriptors rejected by the tag replacement are skipped.
    private NSArray validButtonsForAssetValues(NSArray linkDescriptors,NSDictionary tagValuesDict){
      NSMutableArray buttons=new NSMutableArray();
      for(Enumeration linkDescriptorsEnum=linkDescriptors.objectEnumerator();linkDescriptorsEnum.hasMoreElements();){
        LinkDescriptor aDescriptor=(LinkDescriptor)linkDescriptorsEnum.nextElement();
        String url=aDescriptor.url();
        boolean isValidAssetForButton=true;
        try{
          // Every tag in the dictionary is applied to the same url in turn, so each descriptor's
          // URL sees all four tags.
          for(Enumeration tagsEnum=tagValuesDict.allKeys().objectEnumerator();tagsEnum.hasMoreElements();){
            String tag=(String)tagsEnum.nextElement();
            Object value=tagValuesDict.objectForKey(tag);
            // NSDictionary cannot hold Java null, so absent values travel as NullValue and are
            // turned back into null before tag replacement.
            if(value==NSKeyValueCoding.NullValue)value=null;
            url=TagReplacementUtils.replaceTag(url,tag,(value==null) ? null : value.toString(),true);
            }
        }catch(IllegalArgumentException e){
          isValidAssetForButton=false;
          }
        if(isValidAssetForButton){
          // "WHDAssetTool" is a named browser window that all such links share; "_self" opens the
          // link in the current frame.
          String target=(aDescriptor.openInNewWindow()) ? "WHDAssetTool" : "_self";
          buttons.addObject(new DiscoveryEngine.NativeToolButton(aDescriptor.iconUrl(),aDescriptor.toolName(),url,
          target
          ));
          }
        }
      return buttons;
      }
    /**
    * Returns the array of all enabled tool IDs for this particular
    * technician, as stored in the plugin preference.
    */
    public NSMutableArray enabledToolIds(){
      pluginPreference().willRead();
      NSMutableArray value=(NSMutableArray)pluginPreference().argForKey("enabledToolIds");
      if(value==null){
        value=new NSMutableArray();
        // The new empty array is stored in the preference, so later edits to the returned array
        // are kept with the preference.
        pluginPreference().setArgForKey(value, "enabledToolIds");
        }
      return value;
      }
    public void addToEnabledToolIds(Number value){
      NSMutableArray toolIds=enabledToolIds();
      if(!toolIds.containsObject(value)){
        toolIds.addObject(value);
        // willChange is signalled only when the list actually changed, so adding an ID that is
        // already present does nothing.
        pluginPreference().willChange();
        }
      }
    public void removeFromEnabledToolIds(Number value){
      NSMutableArray toolIds=enabledToolIds();
      if(toolIds.containsObject(value)){
        toolIds.removeObject(value);
        pluginPreference().willChange();
        }
      }
    public void setEnabledToolIds(NSArray toolIds){
      // A mutable copy is stored, so later changes to the caller's array do not reach the
      // preference; storing null makes the next enabledToolIds() call create an empty list.
      pluginPreference().willChange();
      pluginPreference().setArgForKey((toolIds==null) ? null :
       ((NSMutableArray)toolIds.mutableClone()),"enabledToolIds");
      }
    /**
    * Returns array of link descriptor objects which are currently
    * enabled for this tech, combining the per-tech enabled tool IDs
    * with the per-subscriber link descriptors.  The returned array
    * is newly built, so changing it does not change the
    * subscriber's properties.
    */
    public NSArray enabledLinkDescriptors(){
      NSMutableArray enabledDescriptors=new NSMutableArray();
      NSArray enabledToolIds=enabledToolIds();
      Collection linkDescriptors=((CustomLinksSubscriberProperties)
                                  subscriberProperties()).linkDescriptors();
      for(Iterator linkDescIt=linkDescriptors.iterator();linkDescIt.hasNext();){
        LinkDescriptor aDescriptor=(LinkDescriptor)linkDescIt.next();
        // Tool IDs are matched by equals() against an Integer, so an ID stored as another Number
        // type would never enable its descriptor.
        if(enabledToolIds.containsObject(new Integer(aDescriptor.id())))
          enabledDescriptors.addObject(aDescriptor);
        }
      return enabledDescriptors;
      }

    }
  /**
  * Per-subscriber property implementation which enables the
  * plugin and provides accessors for the link descriptors
  * configuration data, each with a sequential ID.
  */
  public static class CustomLinksSubscriberProperties extends DiscoveryEngine.PerSubscriberProperties {
    public CustomLinksSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
      super(aPluginPreference, descriptor);
      // Building the subscriber properties always marks this plugin as enabled for the subscriber.
      subscriberPluginPreference().setEnabledBoolean(true);
    }

    /**
    * Returns the array of link descriptors stored under the
    * argument key "linkDescriptors".
    */ 
    public NSMutableArray linkDescriptors(){
      subscriberPluginPreference().willRead();
      NSMutableArray value=(NSMutableArray)subscriberPluginPreference().argForKey("linkDescriptors");
      if(value==null){
        value=new NSMutableArray();
        subscriberPluginPreference().setArgForKey(value, "linkDescriptors");
        }
      return value;
      }

    // Generates a new link ID for the current per-subscriber
    // configuration, synchronized for serial behavior.
    private synchronized int nextLinkId(){
      subscriberPluginPreference().willRead();
      Number lastIdNumber=(Number)subscriberPluginPreference().argForKey("lastLinkId");
      // With no stored "lastLinkId" the count starts at 0, so the first link gets ID 1, then 2,
      // and so on.
      if(lastIdNumber==null)lastIdNumber=new Integer(0);
      int nextLinkId=lastIdNumber.intValue()+1;
      // lastLinkId only ever increases, so the ID of a removed link is never given to a new one.
      subscriberPluginPreference().setArgForKey(new Integer(nextLinkId), "lastLinkId");
      subscriberPluginPreference().willChange();
      return nextLinkId;
      }
    public void addToLinkDescriptors(LinkDescriptor value){
      // Use subscriber-unique sequential ID numbering.
      value.setId(nextLinkId());
      linkDescriptors().addObject(value);
      subscriberPluginPreference().willChange();
      }
    public void removeFromLinkDescriptors(LinkDescriptor value){
      // IDs of the removed descriptor stay in technicians' "enabledToolIds" lists; they no longer
      // match any descriptor and so produce no button.
      linkDescriptors().removeObject(value);
      subscriberPluginPreference().willChange();
      }
    public NSArray linkDescriptorIds(){
     // Key-value coding on an array collects the "id" of every descriptor, in the same order as
     // the descriptors.
     return (NSArray)linkDescriptors().valueForKey("id");
     }
    }
  public DiscoveryEngine.PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference) {
    // descriptor() is cast through Object to reach the DiscoveryRegistry.DiscoveryDescriptor type
    // the properties constructors take.
    return new CustomLinksSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor)(Object)descriptor());
  }
  public DiscoveryEngine.PerTechProperties perTechProperties(Tech aTech,DiscoveryEngine.PerSubscriberProperties perSubscriberProperties) {
    return new CustomLinksTechProperties(aTech,(CustomLinksSubscriberProperties)perSubscriberProperties, (DiscoveryRegistry.DiscoveryDescriptor)(Object)descriptor());
  }
}
