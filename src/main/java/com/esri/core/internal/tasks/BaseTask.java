/*
 * Mirrors the parameters into taskParams at construction and on setParameters, so Task.parameters
 * and taskParams hold the same object; subclasses still supply execute.
 */
package com.esri.core.internal.tasks;

/**
 * A task that also keeps its parameters as taskParams.
 */
public abstract class BaseTask<V> extends Task<V> {
	private static final long serialVersionUID = 1L;

	protected TaskParameters taskParams;

	public BaseTask(TaskParameters parameters) {
		this(parameters, null);
	}

	public BaseTask(TaskParameters parameters, TaskListener<V> listener) {
		super(parameters, listener);
		this.taskParams = parameters;
	}

	@Override
	public void setParameters(TaskParameters parameters) {
		super.setParameters(parameters);
		this.taskParams = parameters;
	}
}
