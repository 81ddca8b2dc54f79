/*
 * Fetches the description of a geoprocessing service from the URL held by its parameters. The
 * constructor rejects null parameters. When validation passes, it registers any credentials for
 * that URL; when it fails, it clears the parameters. execute then loads the service info from the
 * stored URL.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

/**
 * Create a Task to get service (catalog) info
 */
final class GPServiceInfoTask extends AbstractTask {

	private static final long serialVersionUID = 0x1L;	

    private GPServiceInfoTask(GPBaseTask params) {
        super(params, null);
         
        if (params == null) {
            throw new EsriServiceException("The get GP service info task requires input parameters");
        }

        // Credentials are registered, keyed by the parameters' URL, only when the parameters pass
        // validation.
        if (params.validate()) {
            UserCredentials credentials = params.getCredentials();

            if (credentials != null) {
                AuthBase.registerCredentials(params.getUrl(), credentials);
            }
        } else {
            setParameters(null);
        }


	}

    private GPServiceInfo fetchServiceInfo() throws Exception {
        return GPServiceInfo.fromUrl(getParameters().getUrl());
    }

    @Override
    protected final Object execute() throws Exception {
        return GPServiceInfo.fromUrl(getParameters().getUrl());        
    }
}
