/*
 * Downloads an exported map as raw bytes: execute appends the export path to the parameters' url
 * and gives AuthorizedRequest the request parameters that this parameters object generates.
 */
package com.esri.core.internal.executor.attachment;

import com.esri.core.internal.attachment.ExportMapParams;
import com.esri.core.internal.http.auth.AuthorizedRequest;
import com.esri.core.internal.tasks.Task;

/**
 * Fetches the image of <code>{url}/export</code>; the parameters are read when it runs.
 */
public final class ExportMapTask extends Task<byte[]> {
	private static final long serialVersionUID = 1L;

	public ExportMapTask(ExportMapParams parameters) {
		super(parameters);
	}

	@Override
	public final byte[] execute() throws Exception {
		return AuthorizedRequest.fetchBytes(parameters.getUrl() + "/export",
				parameters.generateRequestParams());
	}
}
