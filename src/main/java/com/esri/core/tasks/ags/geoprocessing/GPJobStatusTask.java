/*
 * Parameters for a job status lookup: the service URL, optional credentials and the job id.
 * GPJobTask appends the job id to the URL path. These parameters add no query parameters and
 * always validate.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.io.UserCredentials;

import java.util.Map;

final class GPJobStatusTask extends GPBaseTask {
    private static final long serialVersionUID = 1L;

    /**
     * Concatenated after /jobs/ in the status URL, so a null id gives the path segment "null".
     */
    private String jobId;

    private GPJobStatusTask(String url, String jobId) {
        this(url, jobId, null);
    }

    public GPJobStatusTask(String url, String jobId,
            UserCredentials userCredentials) {
        super(url, userCredentials);
        this.jobId = jobId;
    }

    @Override
    public final Map<String, String> generateRequestParams() throws Exception {
        // no parameters needed for the job status request
        return null;
    }

    @Override
    public final boolean validate() {
        return true;
    }

    public final String getJobId() {
        return jobId;
    }

    private void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
