package com.esri.core.map.popup;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.a;

/**
 * A class that represents a popup media value, which contains what is being
 * represented in the Popup media item. This includes the fields being
 * represented as well as the chart specific rendering details like color of
 * different pie wedges, or the primary/secondary scales for the column chart
 * example.
 */
public class PopupChartMediaValue extends PopupMediaValue {

	/**
	 * Holds the array passed to setFields itself, not a copy. It stays null until set or parsed.
	 */
	String[] fields;
	String normalizeField;


	/**
	 * Both renderers start as null.
	 */
	XYMultipleSeriesRenderer seriesRenderer = null;
	a renderer = null;

	/**
	 * Get the fields of interest to represent in the chart.
	 * 
	 * @return String[] containing the field values.
	 */
	public String[] getFields() {
		// Returns the stored array itself, so a caller's edits change this media value.
		return fields;
	}

	/**
	 * Set the fields to be represented in this media item.
	 * 
	 * @param fields
	 *            Specifies the String[] containing the fields of interest.
	 */
	public void setFields(String[] fields) {
		this.fields = fields;
	}

	/**
	 * Get the normalization field for this chart.
	 * 
	 * @return String representing the field to normalize the rendered fields
	 *         against.
	 */
	public String getNormalizeField() {
		return normalizeField;
	}

	/**
	 * Set the normalization field for this chart.
	 * 
	 * @param normalizeField
	 *            Specifies the String representing the field to normalize the
	 *            rendered fields against.
	 */
	public void setNormalizeField(String normalizeField) {
		this.normalizeField = normalizeField;
	}

	/**
	 * Get the type of the media value - in this case - CHART.
	 * 
	 * @return VALUE_TYPE representing the type of the value.
	 */
	@Override
	public VALUE_TYPE getType() {
		// A fixed CHART lets callers cast to this class after checking getType().
		return VALUE_TYPE.CHART;
	}

}
