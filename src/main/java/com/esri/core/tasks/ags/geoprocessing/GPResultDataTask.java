package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

final class GPResultDataTask extends AbstractTask {
    private static final long serialVersionUID = 1L;

    /**
     * The byte argument is ignored; it only gives a public entry to the package-level constructor.
     */
    public GPResultDataTask(GPResultTask taskParameter, byte b) {
        this(taskParameter);
    }

    GPResultDataTask(GPResultTask taskParameter) {
        super(taskParameter, null);
        if (taskParameter == null) {
            throw new EsriServiceException(
                    "The geoprocess get result task requires input parameters");
        }

        // On failed validation the parameters are cleared to null. GPResultTask.validate always
        // returns true, so this branch is not reached with that class.
        if (!taskParameter.validate()) {
            setParameters(null);
            return;
        }
        UserCredentials cred = taskParameter.getCredentials();
        if (cred != null) {
            AuthBase.registerCredentials(taskParameter.getUrl(), cred);
        }
    }

    @Override
    protected final Object execute() throws Exception {
        return fetchResultParameter();
    }

    private GPParameter fetchResultParameter() throws Exception {
        GPResultTask resultTask = (GPResultTask) getParameters();
        // getJobResource must be non-null here, or building the path throws NullPointerException.
        JsonParser json = JsonRequest.getJson(resultTask.getUrl() + "/jobs/"
                + resultTask.getJobResource().getJobID() + "/results/"
                + resultTask.getParameterName(), resultTask.generateRequestParams());
        return GPParameter.createFromJson(json);
    }
}
