package com.esri.core.tasks.ags.geoprocessing;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A message a geoprocessing task or job reports: its type and its text.
 */
public class GPMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;

	private String description;

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Reads <code>{type, description}</code>; the parser stands on its opening brace.
	 */
	public static GPMessage fromJson(JsonParser parser) throws Exception {
		GPMessage message = new GPMessage();
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			parser.skipChildren();
			return message;
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("type".equals(name)) {
				message.type = parser.getText();
			} else if ("description".equals(name)) {
				message.description = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return message;
	}

	@Override
	public String toString() {
		return type + ": " + description;
	}
}
