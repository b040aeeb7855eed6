/*
 * Holds the data for one discovered asset: a mutable bag of public fields that discovery code
 * fills and other code reads. Every collection starts empty, so callers can add to it without a
 * null check. Model, Warranty and AssetStatus are inner (non-static) classes, so each instance
 * belongs to an enclosing descriptor. A Model and a Warranty are created with every descriptor,
 * while AssetStatus is only declared here.
 */
package com.bravelin.whd.discovery;

import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

public class AssetDescriptor {

    static final long serialVersionUID = 1;

    // Attribute keys
    public static final String NETWORK_ADDRESS_KEY   = "networkAddress";
    public static final String MAC_ADDRESS_KEY       = "macAddress";
    public static final String SYNC_ID_KEY           = "syncId";
    public static final String SERIAL_NUMBER_KEY     = "serialNumber";

    // Asset types
    public static final String ASSET_TYPE_HARDWARE   = "Hardware";
    public static final String ASSET_TYPE_SOFTWARE   = "Software";
    public static final String ASSET_TYPE_PRINTER    = "Printer";

    public String syncId;

    public String assetNumber;



	public class Model {

        public String name;
		public String manufacturerName;
		public String manufacturerShortName;
		public String assetType;

		public String toString() {
			// Fields that are not set print as "null", e.g. "null null (null)" for a new Model.
			return( manufacturerName + " " + name + " ("+ assetType + ")" );
		}

	}

    public Model model = new Model();

	public class Warranty {
		public String name;

		public String toString() {
			return( name );
		}

	}

    public NSMutableArray<String> clientUsernames = new NSMutableArray();

	public class AssetStatus {
		public String name;

		public String toString() {
			return( name );
		}

	}

	public String status;
	public String networkName;
	public String serialNumber;
	public String ipAddress;
	public String macAddress;
	public String version;
	public String locationName;
	public String roomName;
	public String departmentName;
	public NSTimestamp purchaseDate;
    /**
     * Keys are custom field definition ids. Values are always strings, since the discovery engine
     * converts other values with toString() before storing them.
     */
    public NSMutableDictionary<String, String> customFieldValuesKeyedByDefId = new NSMutableDictionary();
    public Warranty warranty = new Warranty();
    public String notes;
    public NSMutableArray<String> linkedPeripherals = new NSMutableArray();
    public NSMutableArray<String> installedSoftware = new NSMutableArray();
    
    public String toString() {

      // Shows only syncId, the model and the MAC address, which is enough to tell assets apart in
      // log output.
      return( "syncId = " + syncId + " model = " + model + " macAddress = " + macAddress );

    }
	
}
