package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The abstract class for {@link PictureMarkerSymbol} and
 * {@link SimpleMarkerSymbol}.
 */
public abstract class MarkerSymbol implements Symbol {
	
	private static final long serialVersionUID = 1L;
	float offsetX;
	float offsetY;
	float width;
	float height;
	/**
	 * alpha is not read from JSON, not written by writeFields, and takes no part in equals or
	 * hashCode.
	 */
	int alpha = 255;
	float angle = 0;
	
	public MarkerSymbol() {
	}
	
	/**
	 * Each missing key leaves its field at 0, so width and height may stay 0 until a subclass
	 * derives them.
	 */
	public MarkerSymbol(JsonNode node) {
		offsetX = EsriJsonUtils.getFloat(node, "xoffset", offsetX);
		offsetY = EsriJsonUtils.getFloat(node, "yoffset", offsetY);
		width = EsriJsonUtils.getFloat(node, "width", width);
		height = EsriJsonUtils.getFloat(node, "height", height);
		angle = EsriJsonUtils.getFloat(node, "angle", angle);
	}
	
	/**
	 * Returns the angle for the {@link Symbol}.
	 * 
	 * @return the angle value
	 */
	public float getAngle() {
		return angle;
	}
	
	/**
	 * Sets the angle for the {@link Symbol}.
	 * 
	 * @param angle
	 *            the angle to set
	 */
	public void setAngle(float angle) {
		this.angle = angle;
	}
	
	/**
	 * Returns the width for the {@link Symbol}.
	 * 
	 * @return the width
	 */
	public float getWidth() {
		return width;
	}
	
	/**
	 * Sets the width for the {@link Symbol}.
	 * 
	 * @param width
	 *            the width to set
	 */
	protected void setWidth(float width) {
		// Protected so that subclasses keep width and height in step with their own size fields,
		// such as SimpleMarkerSymbol.size.
		this.width = width;
	}
	
	/**
	 * Returns the height for the {@link Symbol}.
	 * 
	 * @return the height
	 */
	public float getHeight() {
		return height;
	}
	
	/**
	 * Sets the height for the {@link Symbol}.
	 * 
	 * @param height
	 *            the height to set
	 */
	protected void setHeight(float height) {
		this.height = height;
	}
	
	/**
	 * Returns the offset x axis position of the marker symbol.
	 * 
	 * @return the offsetX
	 */
	public float getOffsetX() {
		return offsetX;
	}
	
	/**
	 * Sets the offset x axis position of the marker symbol.
	 * 
	 * @param offsetX
	 *            the offsetX to set
	 */
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}
	
	/**
	 * Returns the offset y axis position of the marker symbol.
	 * 
	 * @return the offsetY
	 */
	public float getOffsetY() {
		return offsetY;
	}
	
	/**
	 * Sets the offset y axis position of the marker symbol.
	 * 
	 * @param offsetY
	 *            the offsetY to set
	 */
	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
	
	/**
	 * Writes the same keys the JSON constructor reads, so these five fields survive a round trip.
	 */
	final void writeFields(JsonGenerator jsonGen) throws Exception {
		EsriJsonUtils.writeFloatField(jsonGen, "xoffset", offsetX);
		EsriJsonUtils.writeFloatField(jsonGen, "yoffset", offsetY);
		EsriJsonUtils.writeFloatField(jsonGen, "width", width);
		EsriJsonUtils.writeFloatField(jsonGen, "height", height);
		EsriJsonUtils.writeFloatField(jsonGen, "angle", angle);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(height);
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		result = prime * result + Float.floatToIntBits(width);
		result = prime * result + Float.floatToIntBits(angle);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MarkerSymbol other = (MarkerSymbol) obj;
		// The bit comparison makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
		// hashCode.
		if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
			return false;
		if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
			return false;
		if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
			return false;
		if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
			return false;
		if (Float.floatToIntBits(angle) != Float.floatToIntBits(other.angle))
			return false;
		return true;
	}
	
}
