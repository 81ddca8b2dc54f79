package com.esri.core.tasks.ags.geoprocessing;

/**
 * Told of each new state of a job while it is polled, with the messages added since the last call.
 */
public interface GPJobStatusCallback {

	void statusUpdated(GPJobResource resource, GPMessage[] newMessages);
}
