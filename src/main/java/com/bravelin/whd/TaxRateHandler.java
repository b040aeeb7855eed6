package com.bravelin.whd;

/**
 * Edits one tax rate on behalf of the editing screens; made once per rate by TaxRate.handler().
 */
public class TaxRateHandler {

    private TaxRateProvider _provider;

    public TaxRateHandler(TaxRateProvider provider) {
        _provider = provider;
    }

    /** The tax rate being edited. */
    public TaxRateProvider provider() {
        return _provider;
    }
}
