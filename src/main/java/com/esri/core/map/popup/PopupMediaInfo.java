package com.esri.core.map.popup;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A class representing media associated with a popup field value. This provides
 * the definition of the values to be associated with the media type. This might
 * be something like the pie wedge definitions for pie charts, the actual image
 * used as a thumb nail image, the line co-ordinates and view matrices for line
 * graphics, etc.
 */
public class PopupMediaInfo {

	/**
	 * JSON "type" values are upper-cased to match these names. For example, "piechart" becomes
	 * PIECHART.
	 */
	public enum MEDIA_TYPE {
		IMAGE, PIECHART, BARCHART, COLUMNCHART, LINECHART;
	}

	String title, caption;
	/**
	 * Stays null when the JSON omits "type".
	 */
	MEDIA_TYPE type;
	/**
	 * Null when the JSON omits "value", or when the value object has no key that
	 * PopupMediaValue.fromJson recognizes.
	 */
	PopupMediaValue value;

	/**
	 * Retrieve the title of the popup media item.
	 * 
	 * @return String containing the title of the popup media item.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the title of the popup media item.
	 * 
	 * @param title
	 *            Specifies the title of the popup media item.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get the caption of the popup media item - the caption is what is
	 * generally shown as the subtitle to the user that describes the structure
	 * of the data represented like pie chart percents, etc.
	 * 
	 * @return String containing the caption of the popup media item.
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * Set the caption of the popup media item.
	 * 
	 * @param caption
	 *            Specifies the caption of the popup media item.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Get the type of this popup media.
	 * 
	 * @return MEDIA_TYPE representing the enumerated type of the popup media
	 *         item.
	 */

	public MEDIA_TYPE getType() {
		return type;
	}

	/**
	 * Set the type of the popup media item.
	 * 
	 * @param type
	 *            Specifies the enumerated MEDIA_TYPE for this popup media item.
	 */
	public void setType(MEDIA_TYPE type) {
		this.type = type;
	}

	/**
	 * Get the actual Popup media value, which contains all the runtime
	 * information to be rendered by the client application if available.
	 * 
	 * @return PopupMediaValue object representing the actual rendering
	 *         characteristics, or null if this media item could not be
	 *         determined.
	 */
	public PopupMediaValue getValue() {
		return value;
	}

	/**
	 * Set the value associated with this media item.
	 * 
	 * @param value
	 *            Specifies the PopupMediaValue object associated with this
	 *            media item.
	 */
	public void setValue(PopupMediaValue value) {
		this.value = value;
	}

	/**
	 * parse the JSON representation of a media item in a popup.
	 * 
	 * @return PopupMediaInfo object representing the media for this popup
	 *         field.
	 * @hide
	 */
	public static PopupMediaInfo fromJson(JsonParser jp) throws Exception {
		if (!EsriJsonUtils.atObjectStart(jp))
			throw new EsriServiceException("This response cannot be parsed.");

		PopupMediaInfo pmi = new PopupMediaInfo();
		// Reads key then value in turn. Branches must consume the full value so the loop stays
		// aligned on keys.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();

			jp.nextToken();

			if ("title".equals(fieldname)) {
				pmi.title = jp.getText();
			} else if ("caption".equals(fieldname)) {
				pmi.caption = jp.getText();
			} else if ("type".equals(fieldname)) {

				String text = jp.getText();
				if (text != null) {
					// A type name not in MEDIA_TYPE throws IllegalArgumentException and stops the
					// whole parse.
					pmi.type = MEDIA_TYPE.valueOf(text.toUpperCase(java.util.Locale.ENGLISH));
				}
			} else if ("value".equals(fieldname)) {
				// The value object is parsed without reference to "type". Its subclass comes only
				// from the keys inside it.
				pmi.value = PopupMediaValue.fromJson(jp);
			} else {
				// Skips nested content of unknown keys so that the next nextToken() is a key.
				jp.skipChildren();
			}
		}

		return pmi;
	}

}
