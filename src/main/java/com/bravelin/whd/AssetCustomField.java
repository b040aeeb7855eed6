package com.bravelin.whd;


/**
 * Custom field value of an asset.
 */
public class AssetCustomField extends CustomField {

    protected Integer _entityType() {
        return CustomField.ASSET_TYPE;
    }

}
