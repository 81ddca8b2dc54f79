package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * SimpleMarkerSymbol renders a simple marker symbol to graphic - it does not
 * support character or image marker symbols (use {@link PictureMarkerSymbol} or
 * {@link TextSymbol} for that).
 */

public class SimpleMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Type of simple marker symbol geometry, "esriSMS"
	 */
	public static final String TYPE = "esriSMS";
	
	/**
	 * Constants used to identify various styles of marker symbols.
	 */
	public static enum STYLE {
		
		CIRCLE("esriSMSCircle"), CROSS("esriSMSCross"), DIAMOND("esriSMSDiamond"), SQUARE(
				"esriSMSSquare"), X("esriSMSX");
		
		String value;
		
		STYLE(String value) {
			this.value = value;
		}
		
		/**
		 * Returns the String value of the Style. Used to populate JSON.
		 */
		public final String getValue() {
			return value;
		}
		
		/**
		 * Returns null for null or for any unrecognized string.
		 */
		public static STYLE fromString(String v) {
			STYLE d = null;
			if ("esriSMSCircle".equals(v))
				d = CIRCLE;
			else if ("esriSMSCross".equals(v))
				d = CROSS;
			else if ("esriSMSDiamond".equals(v))
				d = DIAMOND;
			else if ("esriSMSSquare".equals(v))
				d = SQUARE;
			else if ("esriSMSX".equals(v))
				d = X;
			
			return d;
		}
		
		@Override
		public final String toString() {
			return value;
		}
		
	}
	
	/**
	 * Held here because MarkerSymbol has no color or outline. Color defaults to opaque red and
	 * outline to null.
	 */
	private int color = Color.argb(255, 255, 0, 0);// default to red
	private float size;
	private STYLE style;
	private SimpleLineSymbol outline;
	
	/**
	 * Constructs a new instance of this class given the JSON text derived from
	 * the parsed symbol.
	 * 
	 * @param node
	 *            JsonNode that contains the parsed SimpleMarkerSymbol
	 *            attributes.
	 */
	public SimpleMarkerSymbol(JsonNode node) throws Exception {
		super(node);
		color = EsriJsonUtils.getColor(node, "color", color);
		// size is assigned directly rather than through setSize, so width and height keep the
		// values from the JSON "width" and "height" keys.
		size = EsriJsonUtils.getInt(node, "size", (int) size);
		String singlePoint = EsriJsonUtils.getString(node, "style");
		JsonNode on = node.get("outline");
		if (on != null)
			outline = new SimpleLineSymbol(on);
		// An unrecognized style leaves style null, and toJson then omits "style".
		if (singlePoint != null)
			style = STYLE.fromString(singlePoint);
		
	}
	
	/**
	 * Constructs a new instance of this class given solid fill color, size, and
	 * rendering style (i.e. shape) that is used for rendering the symbol.
	 * 
	 * @param markerColor
	 *            the fill color for the symbol
	 * @param size
	 *            the point size for the symbol
	 * @param style
	 *            the style (i.e. shape) for the symbol
	 */
	public SimpleMarkerSymbol(int markerColor, int size, STYLE style) {
		setColor(markerColor);
		setSize(size);
		setStyle(style);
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
	 * Returns the size for the {@link Symbol}.
	 * 
	 * @return the size value
	 */
	public float getSize() {
		return size;
	}
	
	/**
	 * Sets the size for the {@link Symbol}.
	 * 
	 * @param size
	 * 
	 */
	public void setSize(float size) {
		// Keeps width and height equal to size, e.g. setSize(12) makes the marker 12 by 12.
		this.size = size;
		setWidth(size);
		setHeight(size);
	}
	
	/**
	 * Returns the style for the {@link Symbol}.
	 * 
	 * @return the style value
	 */
	public STYLE getStyle() {
		return style;
	}
	
	/**
	 * Sets the style for the {@link Symbol}.
	 * 
	 * @param style
	 */
	public void setStyle(STYLE style) {
		this.style = style;
	}
	
	/**
	 * Returns the outline for the {@link Symbol}.
	 * 
	 * @return the outline
	 */
	public SimpleLineSymbol getOutline() {
		return outline;
	}
	
	/**
	 * Sets the outline for the {@link Symbol}.
	 * 
	 * @param outline
	 *            the outline to set
	 */
	public void setOutline(SimpleLineSymbol outline) {
		this.outline = outline;
	}
	
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = EsriJsonUtils.createJsonGenerator(writer);
		jsonGen.writeStartObject();
		EsriJsonUtils.writeStringField(jsonGen, "type", TYPE);
		// MarkerSymbol's fields come first, then color, size, style and outline.
		super.writeFields(jsonGen);
		EsriJsonUtils.writeColor(jsonGen, "color", color);
		// Fractional sizes are truncated, e.g. 10.7 is written as 10.
		EsriJsonUtils.writeIntField(jsonGen, "size", (int) size);
		if (style != null)
			EsriJsonUtils.writeStringField(jsonGen, "style", style.getValue());
		if (outline != null) {
			jsonGen.writeFieldName("outline");
			jsonGen.writeRaw(':');
			jsonGen.writeRaw(outline.toJson());
		}
		jsonGen.writeEndObject();
		jsonGen.close();
		return writer.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + color;
		result = prime * result
				+ ((outline == null) ? 0 : outline.hashCode());
		result = prime * result + Float.floatToIntBits(size);
		result = prime * result + ((style == null) ? 0 : style.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleMarkerSymbol other = (SimpleMarkerSymbol) obj;
		if (color != other.color)
			return false;
		if (outline == null) {
			if (other.outline != null)
				return false;
		} else if (!outline.equals(other.outline))
			return false;
		if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
			return false;
		// Enum constants are singletons, so identity comparison is enough.
		if (style != other.style)
			return false;
		return true;
	}
	
	@Override
	public Symbol copy() throws Exception {
		// The constructor goes through setSize, so width and height are reset to the truncated
		// size instead of being copied.
		SimpleMarkerSymbol sm = new SimpleMarkerSymbol(color, (int) size, style);
		sm.angle = angle;
		// Fields the constructor does not cover are copied one by one.
		sm.alpha = alpha;
		sm.offsetX = offsetX;
		sm.offsetY = offsetY;
		if (outline != null)
			sm.outline = (SimpleLineSymbol) outline.copy();
		return sm;
	}
	
}
