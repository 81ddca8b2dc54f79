package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A simple line symbol that can be used to render polyline symbols.
 */

public class SimpleLineSymbol extends LineSymbol {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Type of simple line symbol geometry, "esriSLS"
	 */
	public static final String TYPE = "esriSLS";
	
	/**
	 * Constructs a new instance of this class given the JSON text containing
	 * the parsed SimpleLineSymbol attributes.
	 * 
	 * @param node
	 *            JsonNode that contains the parsed SimpleLineSymbol attributes.
	 */
	public SimpleLineSymbol(JsonNode node) throws Exception {
		super(node);
	}
	
	/**
	 * Constructs a new instance of this class given solid line color and width
	 * that is used for rendering the symbol.
	 * 
	 * @param lineColor
	 *            the line color for the symbol
	 * @param width
	 *            the width of the line symbol
	 * 
	 */
	public SimpleLineSymbol(int lineColor, int width) {
		setColor(lineColor);
		// Width is taken as given here, with none of the rounding the JSON constructor applies.
		setWidth(width);
	}
	
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = EsriJsonUtils.createJsonGenerator(writer);
		jsonGen.writeStartObject();
		EsriJsonUtils.writeStringField(jsonGen, "type", TYPE);
		// Only type, color and width are written; antiAlias is dropped.
		super.writeFields(jsonGen);
		jsonGen.writeEndObject();
		jsonGen.close();
		return writer.toString();
	}
	
	@Override
	public int hashCode() {
		int result = 32 + super.hashCode();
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
		return true;
	}
	
	@Override
	public Symbol copy() throws Exception {
		SimpleLineSymbol sl = new SimpleLineSymbol(color, width);
		// The constructor does not take antiAlias, so it is copied separately.
		sl.antiAlias = antiAlias;
		return sl;
	}
}
