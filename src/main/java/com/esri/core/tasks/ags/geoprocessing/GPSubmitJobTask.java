/*
 * Submits a job to an asynchronous geoprocessing service. On execute it takes the submit-job
 * request held by the GPTaskParameters and passes it to the inherited submitJob. It returns the
 * GPJobResource that describes the new job.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;

final class GPSubmitJobTask extends GPJobTaskBase {
    private static final long serialVersionUID = 1L;

    public GPSubmitJobTask(GPTaskParameters taskParameter) {
        super(taskParameter);
    }

    private GPSubmitJobTask(GPTaskParameters taskParameter,
            TaskListener<GPJobResource> listener) {
        super(taskParameter, listener);
    }

    @Override
    protected final Object execute() throws Exception {
        return getMessages();
    }

    private GPJobResource getMessages() throws Exception {
        GPTaskParameters taskParameter = (GPTaskParameters) getParameters();
        return this.submitJob(taskParameter.getSubmitJobRequest());
    }
}
