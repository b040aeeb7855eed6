/*
 * Currency input that shows the currency symbol as fixed text beside the field, so the user types
 * only the number. On render it reads the BigDecimal value binding. It then finds the symbol and
 * its side from the bound formatter, first unwrapping an MDSCurrencyFormatter to its delegate.
 * numberFormatter() derives a DecimalFormat without the currency sign for the field itself. On
 * submit the parsed value is written back to the value binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCurrencyFormatter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;

import org.apache.log4j.Logger;

/**
*
* This class allows the entry of a currency value without the use of the currency symbol
*
*/
public class MDSCurrencyField extends WOComponent {
    private static Logger _logger = LoggerUtils.getLogger(MDSCurrencyField.class);

    private String FORMATTER_KEY = "formatter";
    private String VALUE_KEY     = "value";

    public MDSCurrencyField(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * The cached formatters are cleared so each render picks up the current formatter binding.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        this.formatter = null;
        this.numberFormatter = null;
        
        this.value = (BigDecimal)this.valueForBinding(VALUE_KEY);
        _logger.debug("value = " + this.value);
        this.initializeValues();
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * super fills value from the form first. Only then is value written back to the binding, since
     * synchronization is off.
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);

        _logger.debug("value = " + this.value);
        this.setValueForBinding(this.value, VALUE_KEY);
    }

    public String currencySymbolPre() {
        return isSymbolFirst ? currencySymbol : "";
    }

    public String currencySymbolPost() {
        // A trailing symbol gets a leading space, while a leading symbol is returned without one.
        return isSymbolFirst ? "" : (" " + currencySymbol);
    }

    private String currencySymbol() {
        return currencySymbol;
    }

    private Format formatter = null;
    public Format formatter() {
        if (formatter == null) {
            formatter = (Format)valueForBinding(FORMATTER_KEY);
        }

        return formatter;
    }

    /**
     * Returns the delegate of an MDSCurrencyFormatter and any other formatter as it is.
     */
    private Format currencyFormatter() {
        Format currencyFormatter = formatter();
        // we have to go through at least one layer of indirection to get the
        // formatter that defines the characteristics of the currency
        if (currencyFormatter instanceof MDSCurrencyFormatter) {
            currencyFormatter = ((MDSCurrencyFormatter)currencyFormatter).delegate();
        }

        return currencyFormatter;
    }

    private Format numberFormatter = null;
    public Format numberFormatter() {
        // Formatters that are not DecimalFormat are used unchanged. Example: pattern "¤#,##0.00"
        // becomes "#,##0.00", and "#,##0.00 ¤" loses both the space and the sign. The original
        // format symbols are kept, so the grouping and decimal separators stay the same.
        if (numberFormatter == null) {
            Format currencyFormatter = currencyFormatter();
            numberFormatter = currencyFormatter;

            if (currencyFormatter instanceof DecimalFormat) {
                DecimalFormat decimalFormatter = (DecimalFormat)currencyFormatter;
                
                _logger.debug("pattern before replacing symbol = " + decimalFormatter.toPattern());
                // strip the currency sign and an optional space on either side of it
                String pattern = decimalFormatter.toPattern().replaceAll(" ?\u00a4 ?", "");
                _logger.debug("pattern after replacing symbol = " + decimalFormatter.toPattern());
                
                DecimalFormat newNumberFormatter = new DecimalFormat(pattern, decimalFormatter.getDecimalFormatSymbols());
                numberFormatter = newNumberFormatter;
            }
        }
        
        return numberFormatter;
    }

    public BigDecimal value;

    private String currencySymbol;
    private boolean isSymbolFirst;
    /**
     * Defaults to no symbol, placed first, when the formatter is not a DecimalFormat.
     */
    private void initializeValues() {
        this.currencySymbol = "";
        this.isSymbolFirst = true;

        Format formatter = this.currencyFormatter();
        if (formatter instanceof DecimalFormat) {
            DecimalFormatSymbols dfs = ((DecimalFormat)formatter).getDecimalFormatSymbols();
            currencySymbol = dfs.getCurrencySymbol();

            // find where the currency sign placeholder is located in the pattern
            String pattern = ((DecimalFormat)formatter).toLocalizedPattern();
            // Index 0 and -1 (sign not found) both count as symbol-first. Any later position puts
            // the symbol after the number.
            int idx = pattern.indexOf('\u00A4');
            isSymbolFirst = (idx <= 0);
        }
    }

    public static void main(String[] args) throws ParseException {
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        String strValue = "$0.15";
        Number value = currencyFormat.parse(strValue);
        System.out.println("value = " + value);
    }
}
