/*
 * Loads a map service description: execute opens a JSON parser on the url, has
 * MapServiceInfo.fromJson build the object, and closes the parser in a finally block even when
 * reading throws.
 */
package com.esri.core.internal.executor.attachment;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.metadata.MapServiceInfo;
import com.esri.core.internal.tasks.Task;


import org.codehaus.jackson.JsonParser;

/**
 * Reads the description of a map service from <code>{url}?f=json</code>.
 */
public class MapServiceInfoTask extends Task<MapServiceInfo> {
	private static final long serialVersionUID = 1L;

	final String url;

	public MapServiceInfoTask(String url) {
		// No parameters object is kept; the url field is the only input.
		super(null);
		this.url = url;
	}

	@Override
	public MapServiceInfo execute() throws Exception {
		JsonParser parser = JsonRequest.getJson(url, null);
		try {
			return MapServiceInfo.fromJson(parser, url);
		} finally {
			parser.close();
		}
	}
}
