/*
 * Holds the service URL and optional user credentials shared by the geoprocessing parameter
 * classes. It sends no request parameters and always passes validation. Subclasses override those
 * two methods to supply their own.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.io.UserCredentials;

import java.util.Map;

class GPBaseTask extends TaskParameters {
    private static final long serialVersionUID = 1L;

    /**
     * Null when the one-argument constructor is used; the tasks built on these parameters register
     * credentials for the URL only when this is non-null.
     */
    private UserCredentials credentials;

    public GPBaseTask(String url) {
        setUrl(url);
    }

    public GPBaseTask(String url, UserCredentials credentials) {
        setUrl(url);
        this.credentials = credentials;
    }

    @Override
    public Map<String, String> generateRequestParams() throws Exception {
        return null;
    }

    @Override
    public boolean validate() {
        return true;
    }

    private void setCredentials(UserCredentials credentials) {
        this.credentials = credentials;
    }

    public final UserCredentials getCredentials() {
        return this.credentials;
    }
}
