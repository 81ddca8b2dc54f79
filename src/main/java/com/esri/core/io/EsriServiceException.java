/*
 * Carries a numeric code, -1 when none is known, and a message, optionally followed by details.
 * fromJson turns a service's error answer into an exception that it returns rather than throws;
 * getDescription appends the joined details to the message.
 */
package com.esri.core.io;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An error reported by a service, or met while reading its answer.
 */
public class EsriServiceException extends RuntimeException implements EsriErrorCode {
	private static final long serialVersionUID = 1L;

	int code = -1;

	String details;

	public EsriServiceException(String message) {
		// A null message becomes empty, so the stored message is never null.
		super(message == null ? "" : message);
	}

	public EsriServiceException(int code, String message) {
		this(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return details == null ? getMessage() : getMessage() + " " + details;
	}

	/**
	 * Reads <code>{"error":{"code","message","details"}}</code>; the parser stands on its opening
	 * brace.
	 */
	public static EsriServiceException fromJson(JsonParser parser) throws Exception {
		int code = -1;
		String message = null;
		StringBuilder details = new StringBuilder();
		if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
			// Loops only while field names come; the object's end, or any other token, stops it.
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if (!"error".equals(name) || parser.getCurrentToken() != JsonToken.START_OBJECT) {
					parser.skipChildren();
					continue;
				}
				while (parser.nextToken() == JsonToken.FIELD_NAME) {
					String field = parser.getCurrentName();
					JsonToken value = parser.nextToken();
					if ("code".equals(field) && value == JsonToken.VALUE_NUMBER_INT) {
						code = parser.getIntValue();
					} else if ("message".equals(field) && value == JsonToken.VALUE_STRING) {
						message = parser.getText();
					} else if ("details".equals(field) && value == JsonToken.START_ARRAY) {
						// Each element's text is added, separated by a space, and skipChildren
						// steps over nested values; ["a","b"] gives details "a b".
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							if (details.length() > 0)
								details.append(' ');
							details.append(parser.getText());
							parser.skipChildren();
						}
					} else {
						parser.skipChildren();
					}
				}
			}
		}
		// Without a message the code forms it: code 498 gives "Error 498", and no code gives
		// "Error -1".
		EsriServiceException e = new EsriServiceException(code, message == null ? "Error " + code : message);
		if (details.length() > 0)
			e.details = details.toString();
		return e;
	}
}
