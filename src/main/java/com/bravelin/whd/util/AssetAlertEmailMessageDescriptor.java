/*
 * Turns one asset and an expiry kind into a single alert for the preference's asset-alert tech.
 * messages picks the label and date by kind, formats the date in the preference's default business
 * zone, and addresses the message to that tech. With no such tech it returns an empty array.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.Asset;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Alert to the preference's asset-alert technician that an asset's service contract (kind 1),
 * lease (kind 2) or warranty (kind 3) is about to expire.
 */
public class AssetAlertEmailMessageDescriptor extends EmailMessageDescriptor
{
	public static final int CONTRACT_EXPIRATION = 1;
	public static final int LEASE_EXPIRATION = 2;
	public static final int WARRANTY_EXPIRATION = 3;

	private Asset _asset;
	/**
	 * Must be one of the three constants above; any other value makes messages throw
	 * IllegalArgumentException.
	 */
	private int _kind;

	public AssetAlertEmailMessageDescriptor(Asset asset, int kind)
	{
		_asset = asset;
		_kind = kind;
	}

	protected NSArray messages(Preference aPreference)
	{
		Tech tech = aPreference.assetAlertTech();
		if (tech == null) return NSArray.EmptyArray;
		String what;
		NSTimestamp date;
		switch (_kind) {
			case CONTRACT_EXPIRATION: what = "Service contract"; date = _asset.contractExpiration(); break;
			case LEASE_EXPIRATION: what = "Lease"; date = _asset.leaseExpirationDate(); break;
			case WARRANTY_EXPIRATION: what = "Warranty"; date = _asset.warrantyExpirationDate(); break;
			default: throw new IllegalArgumentException("Unknown asset alert kind " + _kind);
		}
		// A missing date only drops the " on <date>" part; for example, kind 2 with no lease date
		// and asset number A1 gives "Lease of asset A1 expires."
		String dateString = (date == null) ? "" : " on " + aPreference.defaultBusinessZone().dateTimeFormatter().format(date);
		// The serial number appears in parentheses only when the asset has one.
		String text = what + " of asset " + _asset.assetNumber()
			+ (_asset.serialNumber() == null ? "" : " (serial number " + _asset.serialNumber() + ")")
			+ " expires" + dateString + ".\n";
		Message message = newMessage(aPreference, what + " Expiration Alert - Asset " + _asset.assetNumber(), text, "AssetAlertMessage");
		addAddress(message.toAddresses, tech.email(), tech.fullName(), aPreference);
		return new NSArray(message);
	}
}
