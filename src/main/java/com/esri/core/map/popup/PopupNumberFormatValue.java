package com.esri.core.map.popup;

import java.text.NumberFormat;

/**
 * A class that implements PopupFormatValue, which provides rules for rounding
 * numbers for presentation. In addition, the digit separator is used to control
 * whether grouping separators are shown in formatted numbers.
 */

public class PopupNumberFormatValue extends PopupFormatValue {
	/**
	 * Holds all settings. places and digitSeparator are read from and written to this formatter
	 * directly.
	 */
	NumberFormat formatter = null;

	/**
	 * Construct a PopupNumberFormatValue with the default number format of the
	 * current locale.
	 */
	public PopupNumberFormatValue() {
		// Uses the default locale, so grouping and decimal symbols follow the device.
		formatter = NumberFormat.getInstance();
	}

	/**
	 * Construct a PopupNumberFormatValue with specific values for the number of
	 * decimal places and digit separator usage.
	 * 
	 * @param places
	 *            Specifies the int value describing the max number of decimal
	 *            places.
	 * @param digitSeparator
	 *            Specifies whether grouping separators will be used.
	 */
	public PopupNumberFormatValue(int places, boolean digitSeparator) {
		this();
		this.formatter.setGroupingUsed(digitSeparator);
		// This sets only a maximum, so trailing zeros are dropped. With places 2 in an English
		// locale, 1234.5 shows as "1,234.5", not "1,234.50".
		this.formatter.setMaximumFractionDigits(places);
	}

	/**
	 * Retrieve the number of decimal places that will be used when displaying
	 * float and double values for this PopupNumberFormatValue.
	 * 
	 * @return int representing the number of decimal places.
	 */
	public int getPlaces() {
		return formatter.getMaximumFractionDigits();
	}

	/**
	 * Set the number of decimal places that will be used when displaying float
	 * and double values for this PopupNumberFormatValue.
	 * 
	 * @param places
	 *            Specifies the int value for the number of decimal places.
	 */
	public void setPlaces(int places) {
		this.formatter.setMaximumFractionDigits(places);
	}

	/**
	 * Return whether grouping separators (for example thousands separators)
	 * are used when presenting values.
	 * 
	 * @return boolean representing whether the digit separator is used.
	 */
	public boolean getDigitSeparator() {
		return this.formatter.isGroupingUsed();
	}

	/**
	 * Set whether grouping separators (for example thousands separators) are
	 * used when presenting values.
	 * 
	 * @param digitSeparator
	 *            Specifies the boolean value representing whether to use the
	 *            digit separator.
	 */
	public void setDigitSeparator(boolean digitSeparator) {
		this.formatter.setGroupingUsed(digitSeparator);
	}

	/**
	 * This method allows for formatting numeric values as a localized String.
	 * 
	 * @param value
	 *            containing the field to be represented in the local format.
	 * @return String containing the numeric value in the configured local
	 *         format. If the parameter is not a numeric field, then the value
	 *         is returned as a String and no formatting applied.
	 */
	@Override
	public String formattedValue(Object value) {
		// Non-numbers, including null, skip formatting. Null becomes the text "null".
		if (!(value instanceof Number)) {
			return String.valueOf(value);
		}

		Number num = (Number) value;

		// Whole values are formatted as long so no fraction appears. For example, 5.0 gives "5".
		// NaN and values beyond long range fail this test and use the double branch.
		if (num.doubleValue() == num.longValue()) {
			return formatter.format(num.longValue());
		} else {
			return formatter.format(num.doubleValue());
		}
	}

}
