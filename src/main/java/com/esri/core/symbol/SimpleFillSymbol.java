package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A simple fill symbol that can be used to render polygon symbols.
 */

public class SimpleFillSymbol extends FillSymbol {
	private static final long serialVersionUID = 1L;
	
	/** Type of simple fill symbol geometry, "esriSFS" */
	public static final String TYPE = "esriSFS";
	
	/**
	 * Constructs a new instance of this class given the JSON text derived from
	 * the parsed symbol.
	 * 
	 * @param node
	 *            JsonNode that contains the parsed SimpleFillSymbol attributes.
	 */
	public SimpleFillSymbol(JsonNode node) throws Exception {
		super(node);
	}
	
	/**
	 * Constructs a new instance of this class given solid fill color that is
	 * used for rendering the symbol.
	 * 
	 * @param fillColor
	 *            the fill color for the symbol
	 */
	public SimpleFillSymbol(int fillColor) {
		// Keeps the default black outline from FillSymbol.
		setColor(fillColor);
	}
	
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = EsriJsonUtils.createJsonGenerator(writer);
		
		// Output order is type, color, then outline when present.
		jsonGen.writeStartObject();
		EsriJsonUtils.writeStringField(jsonGen, "type", TYPE);
		super.writeFields(jsonGen);
		jsonGen.writeEndObject();
		
		jsonGen.close();
		return writer.toString();
	}
	
	@Override
	public int hashCode() {
		// Adding 32 keeps hashCode consistent with equals, which compares no further fields.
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
		SimpleFillSymbol sf = new SimpleFillSymbol(color);
		// The outline is deep-copied, so changes to the copy's outline do not affect this symbol.
		sf.outline = (outline == null) ? null : (LineSymbol) outline.copy();
		return sf;
	}
}
