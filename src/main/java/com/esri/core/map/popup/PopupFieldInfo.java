package com.esri.core.map.popup;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A class representing an individual field in a popup. This class is used to
 * represent the formatting information such as date or number formatting, as
 * well as the name and visibility of this field in a map popup.
 */

public class PopupFieldInfo {

	/**
	 * Keys PopupInfo's field map, so it should be unique within one popup.
	 */
	String fieldName;
	String label;
	PopupFormatValue format;
	/**
	 * visible and editable default to false when the JSON omits them.
	 */
	boolean visible;
	boolean editable;
	String tooltip;
	String stringFieldOption;

	/**
	 * Retrieve the name of the field being represented.
	 * 
	 * @return String containing the name of this field.
	 */
	public String getFieldName() {
		return this.fieldName;
	}

	/**
	 * Set the name of the field being represented by this PopupFieldInfo.
	 * 
	 * @param fieldName
	 *            Specifies the name of the field being represented.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Retrieve the label of the field being represented. This name is the value
	 * that is used to display the name of the field in the popup by default.
	 * 
	 * @return String containing the label for this field.
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Set the label of the field being represented by this PopupFieldInfo. This
	 * name is used when displaying the field in a map popup.
	 * 
	 * @param label
	 *            Specifies the label for the field being represented.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Get the formatting for this field.
	 * 
	 * @return PopupFormatValue object containing the formatting information for
	 *         this field.
	 */
	public PopupFormatValue getFormat() {
		return this.format;
	}

	/**
	 * Set the formatting for this field.
	 * 
	 * @param format
	 *            Specifies the PopupFormatValue object for this field.
	 */

	public void setFormat(PopupFormatValue format) {
		this.format = format;
	}

	/**
	 * Return whether this field is visible, or should be included in a map
	 * popup.
	 * 
	 * @return boolean, where true represents true, and false represents false.
	 */
	public boolean isVisible() {
		return this.visible;
	}

	/**
	 * Set whether this field should be visible in the popup.
	 * 
	 * @param visible
	 *            Specifies whether this field should be visible.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns whether this field is editable.
	 * 
	 * @return boolean, where true represents true, and false represents false.
	 */
	public boolean isEditable() {
		return this.editable;
	}

	/**
	 * Set whether this field is editable.
	 * 
	 * @param isEditable
	 *            Specifies whether this field is editable.
	 */
	public void setEditable(boolean isEditable) {
		this.editable = isEditable;
	}

	/**
	 * Get the tooltip text specified for this field.
	 * 
	 * @return String containing the specified tooltip text for this field.
	 */
	public String getTooltip() {
		return this.tooltip;
	}

	/**
	 * Set the tooltip text associated with this field.
	 * 
	 * @param tooltip
	 *            Specifies the tooltip text to be associated with this field.
	 */
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * parse the JSON representation of a general field in a popup.
	 * 
	 * @return PopupFieldInfo object representing the field, containing the
	 *         label, etc.
	 * @hide
	 */
	public static PopupFieldInfo fromJson(JsonParser jp) throws Exception {
		// The parser must be positioned on the START_OBJECT of this field entry.
		if (!EsriJsonUtils.atObjectStart(jp))
			throw new EsriServiceException("This response cannot be parsed.");

		PopupFieldInfo pfi = new PopupFieldInfo();

		// Each pass reads a key and then moves to its value. Every branch must consume the whole
		// value so that the next nextToken() lands on a key again.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();

			// t is the value token. It is kept so that a JSON null format can be told apart from
			// an object.
			JsonToken t = jp.nextToken();
			if ("fieldName".equals(fieldname)) {
				pfi.fieldName = jp.getText();
			} else if ("label".equals(fieldname)) {
				pfi.label = jp.getText();
			} else if ("format".equals(fieldname) && !t.equals(JsonToken.VALUE_NULL)) {

				// Runs only for a non-null object. A null "format" falls to skipChildren, which
				// does nothing for a scalar, so format stays null.
				pfi.format = PopupFormatValue.fromJson(jp);
			} else if ("visible".equals(fieldname)) {
				// getBooleanValue needs a JSON true or false here. Any other token makes the
				// parser throw.
				pfi.visible = jp.getBooleanValue();
			} else if ("isEditable".equals(fieldname)) {
				pfi.editable = jp.getBooleanValue();
			} else if ("tooltip".equals(fieldname)) {
				pfi.tooltip = jp.getText();
			} else if ("stringFieldOption".equals(fieldname)) {
				pfi.stringFieldOption = jp.getText();
			} else {
				// Unknown keys are skipped whole, including nested objects or arrays, so the loop
				// stays on key boundaries.
				jp.skipChildren();
			}
		}

		return pfi;
	}

}
