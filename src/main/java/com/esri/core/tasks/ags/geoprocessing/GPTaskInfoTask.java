/*
 * Fetches the description of one geoprocessing task from the URL held by its parameters. The
 * constructor rejects null parameters. When they validate, it registers any credentials for that
 * URL and stores the parameters again. execute and fetchTaskInfo each load the task info from the
 * stored URL.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

/**
 * Create a Task to get task info
 */
final class GPTaskInfoTask extends AbstractTask  {

    private static final long serialVersionUID = 0x1L;

    private GPTaskInfoTask(GPBaseTask params) {
        super(params, null);

        if (params == null) {
            throw new EsriServiceException("The get GP task info task requires input parameters");
        }

        // When validation fails, the parameters given to the superclass constructor stay in place
        // and no credentials are registered.
        if (params.validate()) {
            UserCredentials credentials = params.getCredentials();

            if (credentials != null) {
                AuthBase.registerCredentials(params.getUrl(), credentials);
            }

            setParameters(params);
        }

    }

    private GPTaskInfo fetchTaskInfo() throws Exception {
        return GPTaskInfo.fromUrl(getParameters().getUrl());
    }

    @Override
    protected final Object execute() throws Exception {
        return GPTaskInfo.fromUrl(getParameters().getUrl());
    }
}
