/*
 * Shared job handling for geoprocessing tasks that run as server jobs. submitJob posts the request
 * parameters to the task's submitJob endpoint, stores the returned id in jobId, and can then poll
 * the job endpoint until the status is final. The cancel and fetch helpers build their URLs from
 * the task URL and that stored id, so they rely on submitJob having run first. When a status
 * callback is set, notifyStatusUpdate passes it the job resource and its messages from
 * messageOffset onward.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource.JobStatus;

import java.util.Calendar;

/**
 * A base class for GP Job style tasks
 */
abstract class GPJobTaskBase<T> extends GPTaskBase<T> {

	private static final long serialVersionUID = 0x1L;
	
	private static final boolean verbose = false;
	
	private GPJobStatusCallback statusCallback;

	private String jobId;
	/**
	 * Start index into the job's message array for status callbacks. It is -1 until a job is
	 * submitted, then 0.
	 */
	private int messageOffset = -1;

	public GPJobTaskBase(GPTaskParameters params) {
		super(params);
	}

	public GPJobTaskBase(GPTaskParameters params,
			TaskListener<T> jobCallback) {
		super(params, jobCallback);
	}

	private void setStatusCallback(GPJobStatusCallback s) {
		this.statusCallback = s;
	}

	/**
	 * Returns null when fetching or parsing the job fails, since the exception is only printed.
	 */
	private JobStatus getMessages() {
		GPJobResource resource = null;
		JobStatus status = null;
		try {
			resource = this.fetchJob(jobId);
			status = resource.getJobStatus();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	// cancels the current job
	private void getServiceInfo() throws Exception {

		GPTaskParameters params = (GPTaskParameters) getParameters();

		// http://server/arcgis/rest/services/YOUR_SERVICE/GPServer/YOUR_TASK/jobs/{jobid}/cancel
		String taskEndpoint = params.getUrl();
		// The stored jobId from submitJob selects which job the cancel request targets.
		taskEndpoint = taskEndpoint + "/jobs/" + jobId + "/cancel";

		JsonRequest.getJson(taskEndpoint, null);
	}

	/**
	 * Create a new job
	 * 
	 * @throws Exception
	 */
	protected final GPJobResource submitJob(boolean poll) throws Exception {

		// /submitJob - will submit the job for execution
		GPTaskParameters params = (GPTaskParameters) getParameters();
		String taskEndpoint = params.getUrl();
		taskEndpoint = taskEndpoint + "/submitJob";

		GPJobResource resource = GPJobResource.fromJson(JsonRequest.getJson(taskEndpoint, params.generateRequestParams()));

		if (this.statusCallback != null) {
			this.notifyStatusUpdate(resource);
		}

		// The id is stored before polling because pollJobUntilDone reads this field, not the
		// resource it is given.
		jobId = resource.getJobID();

		messageOffset = 0;

		if(poll) {
		    resource = pollJobUntilDone(resource, ((GPTaskParameters) getParameters()).getPollIntervalMillis());
		}
		
		return resource;
	}

	/**
	 * Loops until the status is canceled, deleted, failed, succeeded or timedOut. It refetches
	 * only when at least pollIntervalMillis has passed since t1. For example, with the default of
	 * 1000 and t1 at 5000, a check at 5600 skips, while one at 6000 fetches and moves t1 to the
	 * time after that fetch.
	 */
	private GPJobResource pollJobUntilDone(GPJobResource resource, float pollIntervalMillis) {
		GPMessage[] gpMessages;
		GPJobResource ftrResource = resource;
		boolean checkProgress = true;
		
		long t0 = Calendar.getInstance().getTimeInMillis();
		long t1 = t0;
		long t_pollFetch = t1;
		
		try {
			// If this first fetch fails, the exception is only printed and the loop starts from
			// the status of the resource returned at submission.
			ftrResource = this.fetchJob(jobId);
		} catch (Exception ignore) {	
			ignore.printStackTrace();
		}
		JobStatus status = ftrResource.getJobStatus();

		while (checkProgress) {
			if (JobStatus.canceled.equals(status) || JobStatus.deleted.equals(status) 
			    || JobStatus.failed.equals(status) || JobStatus.succeeded.equals(status) 
			    || JobStatus.timedOut.equals(status)) {
				checkProgress = false;
			}
			else {
					// fetch the job again once pollIntervalMillis has passed

			        t_pollFetch = Calendar.getInstance().getTimeInMillis();
					if((t_pollFetch - t1) >= pollIntervalMillis) {
						try {
							ftrResource = this.fetchJob(jobId);
							status = ftrResource.getJobStatus();
							if (this.statusCallback != null) {
								this.notifyStatusUpdate(resource);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A fetch failure during polling, unlike the first one, ends the loop
							// by being rethrown unchecked.
							throw new RuntimeException(e);
						}
						// Taken after the fetch, so the interval counts from
						// when the previous fetch ended.
						t1 = Calendar.getInstance().getTimeInMillis();
					}
			}
		}
		
		gpMessages = ftrResource.getMessages();

		// The messages of the final job state are kept in the inherited messages field.
		messages = gpMessages;

		return ftrResource;
	}

	private void notifyStatusUpdate(GPJobResource resource) {
		GPMessage[] messages = resource.getMessages();
		int len = 0;
		if ((messages != null) && (messages.length > 0)) {
			len = messages.length;
		}

		GPMessage[] newMessages = null;
		if (len > 0) {
			// Copies messages from messageOffset to the end, so five messages at offset 2 give the
			// callback three. With no messages the callback gets null.
			newMessages = new GPMessage[len - messageOffset];
			int j = 0;
			for (int i = messageOffset; i < len; i++) {
				newMessages[j++] = messages[i];
			}
		}

		this.statusCallback.statusUpdated(resource, newMessages);

	}

	// submits a job without polling or notifying
	private GPJobResource getTaskInfo() throws Exception {
		GPTaskParameters params = (GPTaskParameters) getParameters();
		String taskEndpoint = params.getUrl();
		taskEndpoint = taskEndpoint + "/submitJob";
		// This sends the same submit request as submitJob, but the id is not stored and no
		// callback is notified.
		GPJobResource resource = GPJobResource.fromJson(JsonRequest.getJson(taskEndpoint, params.generateRequestParams()));

		return resource;
	}

	// fetches the current state of the given job
	private GPJobResource fetchJob(String jobId) throws Exception {
		GPTaskParameters params = (GPTaskParameters) getParameters();
		String taskEndpoint = params.getUrl();
		taskEndpoint = taskEndpoint + "/jobs/" + jobId;

		GPJobResource resource = GPJobResource.fromJson(JsonRequest.getJson(taskEndpoint, null));

		return resource;
	}

}
