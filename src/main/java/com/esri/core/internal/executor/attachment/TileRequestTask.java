/*
 * Downloads one cached tile as bytes; its TileKey supplies the service url, the level, row and
 * column of the path, and the request parameters.
 */
package com.esri.core.internal.executor.attachment;

import com.esri.core.internal.attachment.TileKey;
import com.esri.core.internal.http.auth.AuthorizedRequest;
import com.esri.core.internal.tasks.Task;

/**
 * Fetches the image of the tile <code>{url}/tile/{level}/{row}/{column}</code>.
 */
public final class TileRequestTask extends Task<byte[]> {
	private static final long serialVersionUID = 1L;

	public TileRequestTask(TileKey key) {
		super(key);
	}

	@Override
	public final byte[] execute() throws Exception {
		// The cast requires the parameters to still be a TileKey; anything else set through
		// setParameters throws ClassCastException here.
		TileKey key = (TileKey) parameters;
		return AuthorizedRequest.fetchBytes(key.getUrl() + "/tile/" + key.level + "/" + key.row + "/"
				+ key.column, key.generateRequestParams());
	}
}
