package com.bravelin.whd;

import java.math.BigDecimal;

/**
 * A tax rate: a percentage and the kinds of charges it applies to (implemented by TaxRate).
 */
public interface TaxRateProvider {

    public BigDecimal rate();

    public Number applyToLabor();

    public Number applyToParts();

    public Number applyToShipping();
}
