package com.esri.core.map.popup;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A class that defines the value for a media item represented in a popup.
 */
public abstract class PopupMediaValue {

	public enum VALUE_TYPE

	{
		IMAGE, CHART;
	}

	/**
	 * Get the media value type for this popup media value
	 * 
	 * @return VALUE_TYPE indicating the type of the media value.
	 */
	public abstract VALUE_TYPE getType();

	/**
	 * parse the JSON representation of a media value in a popup.
	 * 
	 * @return PopupMediaValue object representing the media for this popup
	 *         field.
	 * @hide
	 */
	public static PopupMediaValue fromJson(JsonParser jp) throws Exception {
		if (!EsriJsonUtils.atObjectStart(jp))
			throw new EsriServiceException("This response cannot be parsed.");

		// The first recognised key picks the subclass. sourceURL or linkURL make an image value,
		// and fields or normalizeField make a chart value. Later keys must be of the same kind, or
		// the cast throws ClassCastException.
		PopupMediaValue popupMediaValue = null;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();

			jp.nextToken();
			if ("sourceURL".equals(fieldname)) {
				if (popupMediaValue == null) {
					popupMediaValue = new PopupImageMediaValue();
				}
				((PopupImageMediaValue) popupMediaValue).setSourceURL(jp.getText());

			} else if ("linkURL".equals(fieldname)) {
				if (popupMediaValue == null) {
					popupMediaValue = new PopupImageMediaValue();
				}
				((PopupImageMediaValue) popupMediaValue).setLinkURL(jp.getText());
			} else if ("fields".equals(fieldname)) {
				if (popupMediaValue == null) {
					popupMediaValue = new PopupChartMediaValue();
				}
				ArrayList<String> fields = new ArrayList<String>();

				// Expects the value to be an array of strings and reads up to its END_ARRAY. An
				// empty array gives a zero-length fields array.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					fields.add(jp.getText());
				}
				((PopupChartMediaValue) popupMediaValue).setFields(fields.toArray(new String[0]));
			} else if ("normalizeField".equals(fieldname)) {
				if (popupMediaValue == null) {
					popupMediaValue = new PopupChartMediaValue();
				}
				((PopupChartMediaValue) popupMediaValue).setNormalizeField(jp.getText());
			} else {
				jp.skipChildren();
			}
		}

		// Null when no recognised key appeared.
		return popupMediaValue;
	}
}
