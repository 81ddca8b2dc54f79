/*
 * Reads a JSON object's name and type keys into a small holder and ignores any other keys.
 */
package com.esri.core.internal.metadata;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class NamedType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;

	private String getName() {
		return name;
	}

	private String getType() {
		return type;
	}

	/**
	 * Returns null unless the parser is on START_OBJECT; otherwise it consumes up to the matching
	 * END_OBJECT, and a repeated key keeps its last value.
	 */
	public static NamedType fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		NamedType nt = new NamedType();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String tmpName = parser.getCurrentName();
			parser.nextToken();

			if ("name".equals(tmpName)) {
				nt.name = parser.getText();
			} else if ("type".equals(tmpName)) {
				nt.type = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return nt;
	}
}
