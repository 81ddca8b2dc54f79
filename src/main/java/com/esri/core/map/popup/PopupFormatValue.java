package com.esri.core.map.popup;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.text.ParseException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An abstract class representing the formatting of a specific Popup field.
 */

public abstract class PopupFormatValue {
	/**
	 * Subclasses return display text for a raw attribute value. The date and number versions
	 * differ on null: the date version returns an empty string and the number version returns
	 * "null".
	 */
	public abstract String formattedValue(Object value) throws ParseException;

	/**
	 * parse the JSON representation of a field format in a popup.
	 * 
	 * @return PopupFormatValue object representing the field formatting.
	 * @hide
	 */

	public static PopupFormatValue fromJson(JsonParser jp) throws Exception {
		if (!EsriJsonUtils.atObjectStart(jp))
			throw new EsriServiceException("This response cannot be parsed.");

		// Stays null when no known key is present, and fromJson then returns null.
		PopupFormatValue pfv = null;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();

			jp.nextToken();

			if ("dateFormat".equals(fieldname)) {
				// The key is upper-cased to match the enum, so "shortDate" becomes SHORTDATE. An
				// unknown name throws IllegalArgumentException. A dateFormat key replaces any
				// number format built from earlier keys.
				pfv = new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.valueOf(jp.getText().toUpperCase(java.util.Locale.ENGLISH)));
			} else if ("places".equals(fieldname)) {
				// places and digitSeparator add to one shared number format. That works only while
				// pfv is not already a date format, or the cast fails.
				if (pfv == null)
					pfv = new PopupNumberFormatValue();
				((PopupNumberFormatValue) pfv).setPlaces(jp.getIntValue());
			} else if ("digitSeparator".equals(fieldname)) {
				if (pfv == null)
					pfv = new PopupNumberFormatValue();
				((PopupNumberFormatValue) pfv).setDigitSeparator(jp.getBooleanValue());
			} else {
				jp.skipChildren();
			}
		}

		return pfv;
	}

}
