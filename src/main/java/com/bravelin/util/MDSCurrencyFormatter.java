package com.bravelin.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Use this formatter instead of use instance directly! This version fixes a the
 * parse error for german "¤ #,##0.00" pattern for DecimalFormat by check if the
 * currency symbol has been added.
 * 
 */
public class MDSCurrencyFormatter extends Format {
	private Format delegate;
	private boolean isCurrencySymbolFirst;
	private String currencySymbol;
	private boolean isSpaceRequired;

	public MDSCurrencyFormatter(NumberFormat aFormat) {
		delegate = aFormat;
		if (aFormat instanceof DecimalFormat) {
			DecimalFormatSymbols dfs = ((DecimalFormat) aFormat).getDecimalFormatSymbols();
			currencySymbol = dfs.getCurrencySymbol();
			isSpaceRequired = false;
			String pattern = ((DecimalFormat) aFormat).toLocalizedPattern();
			int idx = pattern.indexOf('\u00A4');
			// A pattern without a currency sign (idx -1) is also treated as symbol-first, so only
			// idx > 0 reaches charAt(idx - 1).
			isCurrencySymbolFirst = (idx <= 0);
			if (pattern.length() > 1) {
				if (isCurrencySymbolFirst) {
					// Only a space directly after a leading symbol counts.
					if (pattern.charAt(1) == ' ') {
						isSpaceRequired = true;
					}
				} else {
					if (pattern.charAt(idx - 1) == ' ') {
						isSpaceRequired = true;
					}
				}
			}
		}
	}

	/**
	 * Provides formatting implementation
	 * 
	 * @param obj
	 *            is the number to format.
	 * @param toAppendTo
	 *            The buffer to append to.
	 * @param pos
	 *            The position information.
	 * @return the buffer with the formatted number appended
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		return delegate.format(obj, toAppendTo, pos);
	}

	public Format delegate() {
  	return delegate;
  }
	

	@Override
	public Object parseObject(String text, ParsePosition pos) {
		Object object = text;
		if (text != null) {
			// Input lacking the symbol gets it added on the pattern's side so the delegate's
			// pattern still matches, e.g. with symbol "€" leading plus space, "12,50" becomes "€
			// 12,50".
			int idx = text.indexOf(currencySymbol);
			if (idx == -1) {
				if (isCurrencySymbolFirst) {
					text = currencySymbol + ((isSpaceRequired) ? " " : "") + text;
				} else {
					text = text + ((isSpaceRequired) ? " " : "") + currencySymbol;
				}
			}
			object = delegate.parseObject(text, pos);
		}
		return object;
	}

}
