/*
 * Fetches the JSON at a layer or service URL with no query parameters and parses it into a
 * LayerInfo. It then records the URL on the result. The task carries no TaskParameters, so the URL
 * field is its only input.
 */
package com.esri.core.internal.attachment;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.metadata.LayerInfo;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;


public final class ServiceInfoTask extends Task<LayerInfo> {
	private static final long serialVersionUID = 1L;

	private String url;

	private ServiceInfoTask(String url, TaskListener<LayerInfo> l) {
		super(null, l);
		this.url = url;
	}

	public ServiceInfoTask(String url) {
		super(null);
		this.url = url;
	}

	@Override
	public final LayerInfo execute() throws Exception {
		LayerInfo serviceInfo = LayerInfo.fromJson(JsonRequest.getJson(url, null));
		// Stores the source URL on the result, so later requests can use the address it was loaded
		// from.
		serviceInfo.setUrl(url);
		return serviceInfo;
	}

}
