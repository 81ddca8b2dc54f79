/*
 * Runs a geoprocessing service synchronously. The parameters from a GPTaskParameters are posted to
 * the service's execute endpoint, and the JSON reply is parsed into a GPResultResource. The
 * service messages are kept in the inherited messages field, and the output parameters are
 * returned. getMessages can also be called on its own to get the whole result resource.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

final class GPExecuteTask extends GPTaskBase<GPParameter[]> {
    private static final long serialVersionUID = 1L;

    public GPExecuteTask(GPTaskParameters taskParameter) {
        super(taskParameter);
    }

    private GPExecuteTask(GPTaskParameters taskParameter,
            TaskListener<GPParameter[]> listener) {
        super(taskParameter, listener);
        // The null check comes after the super call because Java requires super first; a null
        // argument still ends construction with an EsriServiceException.
        if (taskParameter == null) {
            throw new EsriServiceException(
                    "The geoprocess execute task requires input parameters");
        }

        if (!taskParameter.validate()) {
            return;
        }

        // Credentials are registered against the service URL before any request is made, so later
        // requests to that URL can use them.
        UserCredentials cred = taskParameter.getCredentials();
        if (cred != null) {
            AuthBase.registerCredentials(taskParameter.getUrl(), cred);
        }
        setParameters(taskParameter);
    }

    @Override
    protected final Object execute() throws Exception {
        // The messages are stored before the outputs are returned, so callers can read them from
        // the task once the result is back.
        GPResultResource resource = getMessages();
        this.messages = resource.getMessages();
        return resource.getOutputParameters();
    }

    private GPParameter[] getServiceInfo() throws Exception {
        GPResultResource resource = getMessages();
        this.messages = resource.getMessages();
        return resource.getOutputParameters();
    }

    final GPResultResource getMessages() throws Exception {
        GPTaskParameters taskParameter = (GPTaskParameters) getParameters();
        // The endpoint is the task URL with /execute appended, e.g. a URL ending in /MyTask
        // becomes .../MyTask/execute.
        JsonParser response = JsonRequest.getJson(taskParameter.getUrl()
                + "/execute", taskParameter.generateRequestParams());
        return GPResultResource.fromJson(response);
    }
}
