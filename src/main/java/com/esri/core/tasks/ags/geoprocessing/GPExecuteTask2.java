/*
 * Runs a geoprocessing job to completion and gathers its parameter values into one array.
 * Execution first submits the job through the base class with polling on, so the call blocks until
 * the job reaches a final status. Then, for each configured input name and after that each output
 * name, it builds a result request against the task URL and the finished job and runs it on the
 * same thread. getMessages repeats this sequence, and the two read helpers each wrap a single
 * request.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;

import java.util.ArrayList;
import java.util.List;

final class GPExecuteTask2 extends GPJobTaskBase<GPParameter[]> {

	private static final long serialVersionUID = 0x1L;

	private GPExecuteTask2(GPTaskParameters params) {
		super(params);
	}

	private GPExecuteTask2(GPTaskParameters params,
			TaskListener<GPParameter[]> jobCallback) {
		super(params, jobCallback);
	}

     private GPParameter[] getMessages() throws Exception {
		final GPTaskParameters params = (GPTaskParameters)getParameters();

		List<GPParameter> list = new ArrayList<GPParameter>();

		GPJobResource jobResource = submitJob(true);

		String[] inputParameterNames = params.getInputParamNames();
		String[] outputParameterNames = params.getOutputParamNames();

		if (inputParameterNames != null) {
			for (String inputName : inputParameterNames) {
				GPResultTask base = new GPResultTask(getParameters().getUrl(),
						jobResource, inputName, false);
				// The last constructor argument selects the kind of result: false here for an
				// input name, true in the output loop below. call() runs the request synchronously
				// and its result is cast to GPParameter.
				GPParameter parameter = (GPParameter) new GPResultDataTask(base).call();
				list.add(parameter);

			}// end for
		}

		if (outputParameterNames != null) {
			for (String outputName : outputParameterNames) {
				GPResultTask base = new GPResultTask(getParameters().getUrl(),
						jobResource, outputName, true);
				GPParameter parameter = (GPParameter) new GPResultDataTask(base)
						.call();
				list.add(parameter);
			}// end for
		}

		// convert the list to array of GPParameter
		GPParameter[] result = new GPParameter[0];
		// toArray returns a new array sized to the list when the zero-length one is too small. So
		// with two input names and one output name the result has three entries, inputs first.
		result = list.toArray(result);

		return result;
	}

     /**
      * Reads one output value of the job named by jobResource, using the same request as the
      * output loop in execute.
      */
     private GPParameter readOutputParameter(GPJobResource jobResource, String outputName) {
		        
		GPResultTask base = new GPResultTask(getParameters().getUrl(),
				jobResource, outputName, true);
		GPParameter parameter = (GPParameter) new GPResultDataTask(base).call();
	 
		return parameter;
	    }
	 
     /**
      * Reads one input value of the job, using the same request as the input loop in execute.
      */
     private GPParameter readInputParameter(GPJobResource jobResource, String inputName) {
		        
		GPResultTask base = new GPResultTask(getParameters().getUrl(),
				jobResource, inputName, false);
		GPParameter parameter = (GPParameter) new GPResultDataTask(base).call();
	 
		return parameter;
	    }
     
	/**
	 * Submitting must come first because jobResource, which every result request needs, only
	 * exists after submitJob returns. Passing true makes it return only once the job's status is
	 * final. A null name array skips its loop, and with both arrays null the result is an empty
	 * array.
	 */
	@Override
	protected final Object execute() throws Exception {

		// true means wait until the job has finished
		GPJobResource jobResource = submitJob(true);

		final GPTaskParameters params = (GPTaskParameters)getParameters();

		List<GPParameter> list = new ArrayList<GPParameter>();
             	 
		String[] inputParameterNames = params.getInputParamNames();
		String[] outputParameterNames = params.getOutputParamNames();

		if (inputParameterNames != null) {
			for (String inputName : inputParameterNames) {
				GPResultTask base = new GPResultTask(getParameters().getUrl(),
						jobResource, inputName, false);
				GPParameter parameter = (GPParameter) new GPResultDataTask(base).call();
				list.add(parameter);

			}// end for
		}

		if (outputParameterNames != null) {
			for (String outputName : outputParameterNames) {
				GPResultTask base = new GPResultTask(getParameters().getUrl(),
						jobResource, outputName, true);
				GPParameter parameter = (GPParameter) new GPResultDataTask(base)
						.call();
				list.add(parameter);
			}// end for
		}

		// convert the list to array of GPParameter
		GPParameter[] result = new GPParameter[0];
		result = list.toArray(result);

		return result;

	}
	
}
