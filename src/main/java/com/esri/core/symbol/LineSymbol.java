package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The abstract class for {@link SimpleLineSymbol}.
 */
public abstract class LineSymbol implements Symbol {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to opaque green; width defaults to 0.
	 */
	int color = Color.argb(255, 0, 255, 0);
	int width;
	boolean antiAlias = true;
	
	public LineSymbol() {
	}
	
	public LineSymbol(JsonNode node) throws Exception {
		color = EsriJsonUtils.getColor(node, "color", color);
		// Fractional JSON widths round up, e.g. 1.5 becomes 2 and 0.2 becomes 1. A missing width
		// stays 0.
		width = (int) Math.ceil(EsriJsonUtils.getFloat(node, "width", (float) width));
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
	 * Returns the width for the {@link Symbol}.
	 * 
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * Sets the width for the {@link Symbol}.
	 * 
	 * @param width
	 *            the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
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
		// Same top-byte replacement as FillSymbol.setAlpha; only the low 8 bits of alpha are kept.
		this.color = ((this.color) & 0x00FFFFFF) | (alpha << 24);
	}
	
	/**
	 * @return the antiAlias
	 */
	public boolean isAntiAlias() {
		return antiAlias;
	}
	
	/**
	 * @param antiAlias
	 *            the antiAlias to set
	 */
	public void setAntiAlias(boolean antiAlias) {
		this.antiAlias = antiAlias;
	}
	
	/**
	 * antiAlias is never written, so it is lost in a JSON round trip while still counting in
	 * equals and hashCode.
	 */
	final void writeFields(JsonGenerator jsonGen) throws Exception {
		EsriJsonUtils.writeColor(jsonGen, "color", color);
		EsriJsonUtils.writeIntField(jsonGen, "width", width);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
		result = prime * result + (antiAlias ? 1231 : 1237);
		result = prime * result + color;
		result = prime * result + width;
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
		LineSymbol other = (LineSymbol) obj;
		if (antiAlias != other.antiAlias)
			return false;
		if (color != other.color)
			return false;
		if (width != other.width)
			return false;
		return true;
	}
	
}
