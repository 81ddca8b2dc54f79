package com.esri.core.map.bing;

import org.codehaus.jackson.JsonParser;

/**
 * One resource of a Bing Maps REST response, read from JSON by {@link Response}.
 */
public interface Result {

	/**
	 * Reads the resource with the parser at the start of its object.
	 */
	void fromJson(JsonParser parser, int spatialReference) throws Exception;

}
