package com.esri.core.map.bing;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Bing Maps REST response: the brand logo and the resources of each resource set, each read by
 * a new instance of the result class.
 */
public class Response<T extends Result> {

	/**
	 * Bing Maps tiles are in Web Mercator.
	 */
	private static final int WEB_MERCATOR = 102100;

	private final Class<T> resultClass;
	private final List<T> results = new ArrayList<T>();
	private URL brandLogoUri;

	public Response(Class<T> resultClass) {
		this.resultClass = resultClass;
	}

	public List<T> getResults() {
		return results;
	}

	public URL getBrandLogoUri() {
		return brandLogoUri;
	}

	/**
	 * Reads {brandLogoUri, resourceSets:[{resources:[...]}]}; other fields are skipped.
	 */
	public void fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			throw new Exception("This response cannot be parsed.");
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("brandLogoUri".equals(name)) {
				brandLogoUri = new URL(parser.getText());
			} else if ("resourceSets".equals(name) && token == JsonToken.START_ARRAY) {
				while (parser.nextToken() == JsonToken.START_OBJECT) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String setField = parser.getCurrentName();
						if (parser.nextToken() == JsonToken.START_ARRAY && "resources".equals(setField)) {
							while (parser.nextToken() == JsonToken.START_OBJECT) {
								T result = resultClass.newInstance();
								result.fromJson(parser, WEB_MERCATOR);
								results.add(result);
							}
						} else {
							parser.skipChildren();
						}
					}
				}
			} else {
				parser.skipChildren();
			}
		}
	}
}
