package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Static helper class for creating {@link Symbol} objects from JSON.
 */
public class SymbolHelper {
	
	/**
	 * Creates a {@link Symbol} object from a parsed JSON stream.
	 * @param jsonParser JsonParser
	 * @return {@link Symbol} object.
	 */
	public static Symbol createSymbol(JsonParser jsonParser) {
		// Stays null for a missing, non-text or unknown "type" and for any exception, including
		// the parse error thrown below. Callers must check for null.
		Symbol symbol = null;
		try {
			// The parser must be positioned at the start of a JSON object.
			if (!EsriJsonUtils.atObjectStart(jsonParser))
				throw new EsriServiceException("This symbol cannot be parsed.");
			JsonNode node = EsriJsonUtils.readTree(jsonParser);
			JsonNode typeNode = node.get("type");
			if (typeNode != null) {
				String type = typeNode.getTextValue();
				if (type != null) {
					if (PictureMarkerSymbol.TYPE.equals(type))
						symbol = new PictureMarkerSymbol(node);
					else if (SimpleFillSymbol.TYPE.equals(type))
						symbol = new SimpleFillSymbol(node);
					else if (SimpleLineSymbol.TYPE.equals(type))
						symbol = new SimpleLineSymbol(node);
					else if (SimpleMarkerSymbol.TYPE.equals(type))
						symbol = new SimpleMarkerSymbol(node);
					else if ("esriTS".equals(type))
						symbol = new TextSymbol(node);
					
				}
			}
		} catch (Exception e) {
			// return null
			e.printStackTrace();
		}
		return symbol;
	}
	
}
