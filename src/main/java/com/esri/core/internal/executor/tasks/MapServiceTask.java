package com.esri.core.internal.executor.tasks;

import com.esri.core.internal.executor.attachment.MapServiceInfoTask;

/**
 * Reads the description of a map service; the same job as {@link MapServiceInfoTask}.
 */
public final class MapServiceTask extends MapServiceInfoTask {
	private static final long serialVersionUID = 1L;

	public MapServiceTask(String url) {
		super(url);
	}
}
