/*
 * Downloads an exported image as raw bytes: execute appends the exportImage path to the
 * parameters' url and gives AuthorizedRequest the request parameters that this parameters object
 * generates.
 */
package com.esri.core.internal.executor.attachment;

import com.esri.core.internal.attachment.ExportImageParams;
import com.esri.core.internal.http.auth.AuthorizedRequest;
import com.esri.core.internal.tasks.Task;

/**
 * Fetches the image of <code>{url}/exportImage</code>; the parameters are read when it runs.
 */
public final class ExportImageTask extends Task<byte[]> {
	private static final long serialVersionUID = 1L;

	public ExportImageTask(ExportImageParams parameters) {
		super(parameters);
	}

	@Override
	public final byte[] execute() throws Exception {
		return AuthorizedRequest.fetchBytes(parameters.getUrl() + "/exportImage",
				parameters.generateRequestParams());
	}
}
