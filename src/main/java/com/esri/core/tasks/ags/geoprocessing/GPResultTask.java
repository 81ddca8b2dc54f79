/*
 * Parameters for a job result request. They carry the job resource and output parameter name that
 * GPResultDataTask uses to build the result path. The image flag decides the query parameters: a
 * data request sends returnType=data and outSR=0, and an image request sends only outSR=0.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.HashMap;
import java.util.Map;

final class GPResultTask extends GPBaseTask {
    private static final long serialVersionUID = 1L;

    private boolean image;
    private int spatialRef;
    private GPJobResource jobResource;
    private String parameterName;
    private int[] objectIds;

    /**
     * The byte argument is ignored and only tells this public constructor apart from the
     * package-level one with the same other arguments.
     */
    public GPResultTask(String url, GPJobResource jobResource,
            String parameterName, boolean isImage, byte b) {
        this(url, jobResource, parameterName, isImage);
    }

    GPResultTask(String url, GPJobResource jobResource,
            String parameterName, boolean isImage) {
        // Credentials are passed as null, so GPResultDataTask registers none for these parameters.
        super(url, null);
        this.jobResource = jobResource;
        this.parameterName = parameterName;
        this.image = isImage;
    }

    private GPResultTask(String url, GPJobResource jobResource, int[] objectIds) {
        this(url);
        this.jobResource = jobResource;
        this.objectIds = objectIds;
    }

    private GPResultTask(String url) {
        super(url, null);
    }

    private int[] getObjectIds() {
        return objectIds;
    }

    private void setObjectIds(int[] objectIds) {
        this.objectIds = objectIds;
    }

    @Override
    public final Map<String, String> generateRequestParams() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // For example, image=false gives {returnType=data, outSR=0} while image=true gives
        // {outSR=0}; a new map is built on each call.
        if (!image) {
            params.put("returnType", "data");
        }
        params.put("outSR", String.valueOf(0));
        return params;
    }

    @Override
    public final boolean validate() {
        return true;
    }

    public final GPJobResource getJobResource() {
        return jobResource;
    }

    private void setJobResource(GPJobResource jobResource) {
        this.jobResource = jobResource;
    }

    public final String getParameterName() {
        return parameterName;
    }

    private void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    private void setImage(boolean image) {
        this.image = image;
    }

    private boolean isImage() {
        return image;
    }
}
