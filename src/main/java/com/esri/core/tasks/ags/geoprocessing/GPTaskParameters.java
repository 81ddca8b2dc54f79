package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the task URL, its parameters and the settings sent with each geoprocessing request.
 */
final class GPTaskParameters extends GPBaseTask {

    private static final long serialVersionUID = 0x1L;

    //GP Spatial Refs output spatial reference, int type
    private int outputSpatialRef;

    private int processSpatialRef;

    // in millis
    private long pollIntervalMillis = 1000;// default
    // time
    // between
    // polls
    // for GP
    // task

    private GPServiceInfo serviceInfo;

    private GPTaskInfo taskInfo;

    private List<GPParameter> params;

    private String[] inputParamNames;

    private String[] outputParamNames;

    /**
     * Starts true and becomes false only through clearValidationPending; validate never changes
     * it.
     */
    private boolean validationPending = true;

    /**
     * Whether a submitted job is polled until it ends; false once prepareSubmitJob has run.
     */
    private boolean pollSubmittedJob = true;
    
    /**
     * by default no security token will be required Task parameters and inputs
     * to be passed
     * @param endPoint
     * @param params
     */
    private GPTaskParameters(String endPoint, List<GPParameter> params) {
        super(endPoint);
        this.params = params;

    }

    /**
     * by default no security token will be required Task parameters and inputs
     * to be passed
     * @param endPoint
     * @param params
     */
    private GPTaskParameters(String endPoint, List<GPParameter> params,
            String[] inputParamNames) {
        super(endPoint);
        this.params = params;
        this.inputParamNames = inputParamNames;

    }

    /**
     * Task parameters and inputs to be passed
     * @param endPoint
     * @param params
     */
    public GPTaskParameters(String endPoint, List<GPParameter> params,
            UserCredentials credentials) {
        super(endPoint, credentials);
        this.params = params;

    }

    /**
     * by default no security token will be required Task parameters and inputs
     * to be passed
     * @param endPoint
     * @param params
     */
    private GPTaskParameters(String endPoint, List<GPParameter> params,
            String[] inputParamNames, UserCredentials credentials) {
        super(endPoint, credentials);
        this.params = params;
        this.inputParamNames = inputParamNames;

    }

    @Override
    public final Map<String, String> generateRequestParams() throws Exception {
        // A LinkedHashMap keeps the request entries in the order of params, with the env settings
        // last.
        Map<String, String> valueParms = new LinkedHashMap<String,String>();

        String paramValue;
        for (GPParameter parameter : this.params) {

            try {
                
                // A parameter whose value cannot be generated is left out; the remaining ones are
                // still sent.
                paramValue = parameter.generateValueParams();
                // If two parameters share a name, the later value replaces the earlier one.
                valueParms.put(parameter.getParamName(), paramValue);
                
            } catch (Exception ex) {
               ex.printStackTrace();
            }

        }
        
        // Only add in the GP Env settings if they are non-zero
        // GP Spatial Refs output spatial reference
        if(outputSpatialRef != 0) { 
          // Zero means unset, so spatial reference 0 can never be sent.
          valueParms.put("env:outSR", String.valueOf(outputSpatialRef));
        }
        if(processSpatialRef != 0) { 
          valueParms.put("env:processSR", String.valueOf(processSpatialRef));
        }
           
        
        return valueParms;
    }

    @Override
    public final boolean validate() {
        boolean isOk = false;

        boolean fnd = false;

        StringBuilder missingReqParams = new StringBuilder();
        
        if (url == null || url.length() == 0 ) {
            throw new EsriServiceException("The URL of a service must be provided to the geoprocess task.");
        }
        
        try {
           
            // the service URL ends with "gpserver"
            String serviceUrl = url.substring(0,
                    url.toLowerCase().lastIndexOf("gpserver") + 8);  
            
            // The service URL is the task URL cut just after its last "gpserver", compared
            // ignoring case, e.g. ".../GPServer/Buffer" gives ".../GPServer"; with no "gpserver"
            // the index is -1 and only the first 7 characters are kept.
            this.serviceInfo = GPServiceInfo.fromUrl(serviceUrl, getCredentials());
            
            // Task info is read from the full task URL, with no credentials passed here.
            this.taskInfo = GPTaskInfo.fromUrl(url);

            // check required params against taskinfo
            if (this.params != null) {
                // With params null this check is skipped and only the info fetches decide the
                // result.
                for (GPTaskInfo.GPParameterInfo gpParamInfo : this.taskInfo.getParameters()) {
                    fnd = false;
                    
                    for (GPParameter gpParam : this.params) {
                       
                        if(gpParamInfo.getName().equals(gpParam.getParamName())) {
                            fnd = true;
                            break;
                        }
                    }// end loop                   

                    // An unmatched parameter counts as missing only when it is a required input;
                    // unmatched outputs and optional inputs are ignored.
                    if(!fnd) {
                        // check if was required
                       if(gpParamInfo.getDirection() == GPTaskInfo.ParamDirection.esriGPParameterDirectionInput && gpParamInfo.getParameterType() == GPTaskInfo.ParamType.esriGPParameterTypeRequired ) {
                            // Names are joined as "A, B".
                            if (missingReqParams.length() > 0) {
                                missingReqParams.append(", ");
                            }
                           missingReqParams.append(gpParamInfo.getName());
                       }
                    }
                } // end for
                
            }

            // now throw exception
            if (missingReqParams.length() != 0) {
                // Thrown inside the try, so it is caught below and validate returns false instead
                // of passing it on.
                throw new EsriServiceException(
                        "Following required parameters are missing: "
                                + missingReqParams.toString());
            }

            // Reached only when both info fetches succeeded and no required input is missing.
            isOk = true;
            
        } catch (Exception ignore) {
            // catch the exception and return false causing failure for the caller
            ignore.printStackTrace();
        }

        return isOk;

    }  

    private void setParams(List<GPParameter> params) {
        this.params = params;
    }

    private List<GPParameter> getParams() {
        return params;
    }

    private int getOutputSpatialRef() {
        return this.outputSpatialRef;
    }

    private int getProcessSpatialRef() {
        return this.processSpatialRef;
    }
    
    // set the output spatial ref, default is 0 (not sent)
    public final void setOutputSpatialRef(int outputSpatialRef) {
        this.outputSpatialRef = outputSpatialRef;
    }

    // set the processing spatial ref, default is 0 (not sent)
    public final void setProcessSpatialRef(int processSpatialRef) {
        this.processSpatialRef = processSpatialRef;
    }

    // get polling interval in millis
    public final long getPollIntervalMillis() {
        return this.pollIntervalMillis;
    }

    // set polling interval in millis
    private void setPollIntervalMillis(long pollIntervalMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
    }

    final GPServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    final GPTaskInfo getTaskInfo() {
        return taskInfo;
    }

    private void setInputParamNames(String[] names) {
        this.inputParamNames = names;
    }

    public final String[] getInputParamNames() {
        return this.inputParamNames;
    }

    private void setOutputParamNames(String[] names) {
        this.outputParamNames = names;
    }

    public final String[] getOutputParamNames() {
        return this.outputParamNames;
    }

    /**
     * Prepares a plain job submission, which returns as soon as the service has taken the job.
     */
    final void prepareSubmitJob() {
        this.pollSubmittedJob = false;
    }

    /**
     * @return whether the submitted job is polled until it ends
     */
    final boolean getSubmitJobRequest() {
        return pollSubmittedJob;
    }

    /**
     * 
     * Marks these parameters as no longer pending validation
     */
    public final void clearValidationPending() {
        this.validationPending = false;
    }

    /**
     * 
     * @return Whether or not these parameters still need to be validated
     */
    public final boolean isValidationPending() {
        return validationPending;
    }

}
