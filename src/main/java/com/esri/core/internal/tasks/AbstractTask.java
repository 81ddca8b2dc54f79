/*
 * Adds no behaviour of its own: both constructors pass straight to BaseTask, and subclasses still
 * supply execute.
 */
package com.esri.core.internal.tasks;

/**
 * The base of the geoprocessing tasks.
 */
public abstract class AbstractTask<V> extends BaseTask<V> {
	private static final long serialVersionUID = 1L;

	public AbstractTask(TaskParameters parameters) {
		super(parameters);
	}

	public AbstractTask(TaskParameters parameters, TaskListener<V> listener) {
		super(parameters, listener);
	}
}
