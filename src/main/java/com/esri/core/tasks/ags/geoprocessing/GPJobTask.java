/*
 * Fetches the status of an asynchronous geoprocessing job. It is built from a GPJobStatusTask and
 * registers any credentials for the service URL. On execute it requests URL/jobs/<jobId> with no
 * query parameters and parses the reply into a GPJobResource.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;


import org.codehaus.jackson.JsonParser;

final class GPJobTask extends AbstractTask {
    private static final long serialVersionUID = 1L;

    public GPJobTask(GPJobStatusTask taskParameter) {
        // The byte argument only selects the other constructor; its value is never read.
        this(taskParameter, (byte) 0);
    }

    private GPJobTask(GPJobStatusTask taskParameter, byte b) {
        super(taskParameter, null);

        if (taskParameter == null) {
            throw new EsriServiceException(
                    "The geoprocess task requires input parameters");
        }

        // Parameters that fail validation are not stored. GPJobStatusTask.validate always returns
        // true, so this early return is not taken with that class.
        if (!taskParameter.validate()) {
            return;
        }
        UserCredentials cred = taskParameter.getCredentials();
        if (cred != null) {
            AuthBase.registerCredentials(taskParameter.getUrl(), cred);
        }
        setParameters(taskParameter);
    }

    @Override
    protected final Object execute() throws Exception {
        return fetchJobResource();
    }

    private GPJobResource fetchJobResource() throws Exception {
        GPJobStatusTask taskParameter = (GPJobStatusTask) getParameters();
        JsonParser params = JsonRequest.getJson(taskParameter.getUrl()
                + "/jobs/" + taskParameter.getJobId(), null);
        return GPJobResource.fromJson(params);
    }
}
