/*
 * Loads an image service description: execute opens a JSON parser on the url, has
 * ImageServiceInfo.fromJson build the object, and closes the parser in a finally block even when
 * reading throws.
 */
package com.esri.core.internal.executor.attachment;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.metadata.ImageServiceInfo;
import com.esri.core.internal.tasks.Task;


import org.codehaus.jackson.JsonParser;

/**
 * Reads the description of an image service from <code>{url}?f=json</code>.
 */
public final class ImageServiceInfoTask extends Task<ImageServiceInfo> {
	private static final long serialVersionUID = 1L;

	final String url;

	public ImageServiceInfoTask(String url) {
		// No parameters object is kept, so getParameters returns null.
		super(null);
		this.url = url;
	}

	@Override
	public final ImageServiceInfo execute() throws Exception {
		JsonParser parser = JsonRequest.getJson(url, null);
		try {
			return ImageServiceInfo.fromJson(parser, url);
		} finally {
			parser.close();
		}
	}
}
