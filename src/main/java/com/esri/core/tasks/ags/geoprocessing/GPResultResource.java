/*
 * Parses the response of a synchronous run into output parameters and messages, handing each array
 * element to GPParameter.createFromJson or GPMessage.fromJson. A field missing from the response
 * leaves its array null, while an empty JSON array gives an empty one.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The answer of a synchronous geoprocessing task: its output parameters and its messages.
 */
public class GPResultResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private GPParameter[] outputParameters;

	private GPMessage[] messages;

	public GPParameter[] getOutputParameters() {
		return outputParameters;
	}

	public GPMessage[] getMessages() {
		return messages;
	}

	/**
	 * Reads <code>{results[], messages[]}</code>.
	 */
	public static GPResultResource fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atObjectStart(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPResultResource.");
		GPResultResource resource = new GPResultResource();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("results".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				List<GPParameter> results = new ArrayList<GPParameter>();
				// createFromJson reads the element as a tree, which consumes it up to its closing
				// brace, so the next token is the following element or the array end.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					GPParameter parameter = GPParameter.createFromJson(parser);
					// Elements whose data type has no known class come back as null and are
					// dropped, so the array may be shorter than the JSON list.
					if (parameter != null)
						results.add(parameter);
				}
				resource.outputParameters = results.toArray(new GPParameter[0]);
			} else if ("messages".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				List<GPMessage> messages = new ArrayList<GPMessage>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					messages.add(GPMessage.fromJson(parser));
				}
				resource.messages = messages.toArray(new GPMessage[0]);
			} else {
				parser.skipChildren();
			}
		}
		return resource;
	}
}
