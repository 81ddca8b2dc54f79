package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Geoprocessing task initiator.
 */
public class Geoprocessor {
    /**
     * outSR and processSR default to 0 and are passed to every request unchanged, including 0.
     */
    private int outSR;

    private int processSR;

    private String url;

    private UserCredentials credentials;

    /**
     * Constructs a geoprocessing task to be executed against the provided
     * geoprocessing service URL.
     * 
     * @param taskUrl
     *            The URL to the geoprocessing service.
     */
    public Geoprocessor(String taskUrl) {
        this.url = taskUrl;
    }

    /**
     * Constructs a geoprocessing task to be executed against the provided
     * geoprocessing service URL.
     * 
     * @param taskUrl
     *            The URL to the geoprocessing service.
     * @param userCredentials
     *            Specify user credentials if the ArcGIS Server requires
     *            authentication to access the geoprocessor.
     */
    public Geoprocessor(String taskUrl, UserCredentials userCredentials) {
        this.url = taskUrl;
        // The credentials are only registered with AuthBase here, not stored in the credentials
        // field, so the task objects built below get null credentials unless setCredentials is
        // called.
        AuthBase.registerCredentials(taskUrl, userCredentials);
    }

    /**
     * Returns the geoprocessing service URL.
     * 
     * @return The geoprocessing service URL.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Sets the geoprocessing service URL.
     * 
     * @param url
     *            The geoprocessing service URL.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gets the spatial reference of the map output data.
     * 
     * @return The spatial reference of the map output data.
     */
    public int getOutSR() {
        return outSR;
    }

    /**
     * Gets the spatial reference of the analysis layer data.
     * 
     * @return The spatial reference of the analysis layer data.
     */
    public int getProcessSR() {
        return processSR;
    }

    /**
     * Sets the spatial reference of the map output data.
     * 
     * @param outSR
     *            The spatial reference of the map output data.
     */
    public void setOutSR(int outSR) {
        this.outSR = outSR;
    }

    /**
     * Sets the spatial reference of the analysis layer data.
     * 
     * @param processSR
     *            The spatial reference of the analysis layer data.
     */
    public void setProcessSR(int processSR) {
        this.processSR = processSR;
    }

    /**
     * Set the user credentials for authenticating with the geoprocessing
     * server.
     * 
     * @param credentials
     *            Specify user credentials if the ArcGIS Server requires
     *            authentication to access the geoprocessor.
     */
    public void setCredentials(UserCredentials credentials) {
        // Only stores the value; it is read when execute, submitJob and checkJobStatus build their
        // tasks, not by fetchResult.
        this.credentials = credentials;
    }

    /**
     * Get the user credentials for authenticating with the geoprocessing
     * server.
     * 
     * @return credentials Specify user credentials if the ArcGIS Server
     *         requires authentication to access the geoprocessor.
     */
    public UserCredentials getCredentials() {
        return this.credentials;
    }

    /**
     * Synchronously executes the geoprocessing task with the provided input
     * parameters.
     * 
     * @param inputParams
     *            input parameter list
     * @return The geoprocessing result resource.
     */
    public GPResultResource execute(List<GPParameter> inputParams) throws Exception {
        // A new parameter object is built on every call, so changes to the URL, spatial references
        // or credentials apply to the next call.
        final GPTaskParameters gptaskParams = new GPTaskParameters(this.url, inputParams, this.credentials);
        gptaskParams.setOutputSpatialRef(outSR);
        gptaskParams.setProcessSpatialRef(processSR);
        // run task
        GPExecuteTask ptask = new GPExecuteTask(gptaskParams);
        // Calls getMessages directly, so the request runs on the calling thread and returns the
        // full result resource, messages included, instead of only the output parameters.
        return ptask.getMessages();
    }

    /**
     * Submits the geoprocessing task with the provided input parameters as an
     * asynchronous job.
     * 
     * @param inputParams
     *            input parameter list
     * @return geoprocessing job resource object
     */
    public GPJobResource submitJob(List<GPParameter> inputParams) throws Exception {
        final GPTaskParameters gptaskParams = new GPTaskParameters(this.url, inputParams, this.credentials);
        gptaskParams.setOutputSpatialRef(outSR);
        gptaskParams.setProcessSpatialRef(processSR);
        // Called after both spatial references are set, so it works on fully configured
        // parameters.
        gptaskParams.prepareSubmitJob();
        // run task
        GPJobTaskBase ptask = new GPSubmitJobTask(gptaskParams);
        // call() runs the submit request here on the calling thread; its Object result is cast to
        // GPJobResource.
        return (GPJobResource)ptask.call();
    }

    /**
     * Check the status of the executed task based on the URL to the
     * geoprocessing server and the task Id.
     * 
     * @param jobId
     *            Job id of the submitted task
     * @return geoprocessing job resource object
     */
    public GPJobResource checkJobStatus(String jobId) throws Exception {
        // The job id is used as given, with no check; an empty or null id still produces a
        // request.
        GPJobStatusTask ptaskS = new GPJobStatusTask(this.url, jobId, credentials);
        // run status task
        GPJobTask ptask = new GPJobTask(ptaskS);
        return (GPJobResource)ptask.call();
    }

    /**
     * Fetches the result data of the executed task based on the task id and the
     * output parameter name of the geoprocessing server.
     * 
     * @param jobId
     *            Job id of the submitted task
     * @param outputParameterName
     *            Task result output parameter name
     * @return geoprocessing result parameter object
     */
    public GPParameter getResultData(String jobId, String outputParameterName)
            throws Exception {

        return fetchResult(jobId, outputParameterName, false);
    }

    /**
     * Fetches the result map service of the executed task based on the task id
     * and the output parameter name of the geoprocessing server.
     * 
     * @param jobId
     *            Job id of the submitted task
     * @param outputParameterName
     *            Task result output parameter name
     * @return geoprocessing result parameter object
     */
    public GPParameter getResultImage(String jobId, String outputParameterName)
            throws Exception {
        return fetchResult(jobId, outputParameterName, true);
    }

    /**
     * Requests an output parameter of a job; the data is requested unless an
     * image is asked for.
     */
    private GPParameter fetchResult(String jobId, String outputParameterName,
            boolean image) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // returnType=data is sent only when data is wanted; an image request omits it.
        if (!image) {
            params.put("returnType", "data");
        }
        // outSR is always sent, as "0" when never set.
        params.put("outSR", String.valueOf(outSR));
        // Builds url/jobs/<jobId>/results/<name> by plain concatenation, with no encoding of the
        // id or name. No credentials are passed here.
        JsonParser json = JsonRequest
                .getJson(
                        this.url + "/jobs/" + jobId + "/results/"
                                + outputParameterName, params);
        return GPParameter.createFromJson(json);
    }
}
