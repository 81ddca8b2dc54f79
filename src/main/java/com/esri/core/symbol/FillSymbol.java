package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The abstract class for {@link SimpleFillSymbol}
 */
public abstract class FillSymbol implements Symbol {
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to fully transparent, so a fill built without a color draws only its outline.
	 */
	int color = Color.argb(0, 0, 0, 0);
	/**
	 * Defaults to a black outline of width 1. The JSON constructor keeps it when "outline" is
	 * absent, so it is null only after setOutline(null).
	 */
	LineSymbol outline = new SimpleLineSymbol(Color.BLACK, 1);
	
	public FillSymbol() {
	}
	
	public FillSymbol(JsonNode node) throws Exception {
		color = EsriJsonUtils.getColor(node, "color", color);
		JsonNode outlineN = node.get("outline");
		if (outlineN != null)
			outline = new SimpleLineSymbol(outlineN);
	}
	
	/**
	 * Returns the color for the {@link Symbol}.
	 * 
	 * @return the color value
	 */
	public int getColor() {
		return color;
	}
	
	/**
	 * Sets the color for the {@link Symbol}. Assigns the specified RGB color
	 * value to this symbol. color in ARGB format (also see {@link Color}).
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * Returns the alpha value for the {@link Symbol}.
	 * 
	 * @return the alpha value (integer value from 0 to 255) (where 0 is
	 *         completely transparent and 255 is completely opaque);
	 */
	public int getAlpha() {
		return Color.alpha(color);
	}
	
	/**
	 * Assigns the specified alpha value to this symbol.
	 * 
	 * @param alpha
	 *            the alpha value (integer value from 0 to 255) (where 0 is
	 *            completely transparent and 255 is completely opaque);
	 */
	public void setAlpha(int alpha) {
		// Replaces only the top byte, e.g. 0xFF336699 with alpha 128 gives 0x80336699. Only the
		// low 8 bits of alpha survive the shift, so 256 yields 0.
		this.color = (this.color & 0x00FFFFFF) | (alpha << 24);
	}
	
	/**
	 * Returns the outline for the {@link Symbol}.
	 * 
	 * @return the outline
	 */
	public LineSymbol getOutline() {
		return outline;
	}
	
	/**
	 * Sets the outline for the {@link Symbol}.
	 * 
	 * @param outline
	 *            the outline to set
	 */
	public void setOutline(LineSymbol outline) {
		this.outline = outline;
	}
	
	final void writeFields(JsonGenerator jsonGen) throws Exception {
		EsriJsonUtils.writeColor(jsonGen, "color", color);
		if (outline != null) {
			jsonGen.writeFieldName("outline");
			// The outline is spliced in as raw text, so the generator writes no separator of its
			// own and the colon must be written by hand.
			jsonGen.writeRaw(':');
			jsonGen.writeRaw(outline.toJson());
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + color;
		result = prime * result + ((outline == null) ? 0 : outline.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so instances of different subclasses never compare equal.
		if (getClass() != obj.getClass())
			return false;
		FillSymbol other = (FillSymbol) obj;
		if (color != other.color)
			return false;
		if (outline == null) {
			if (other.outline != null)
				return false;
		} else if (!outline.equals(other.outline))
			return false;
		return true;
	}
	
}
