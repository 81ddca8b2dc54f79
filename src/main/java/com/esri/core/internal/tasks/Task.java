package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * A request against a service. {@link #call()} runs it and reports the outcome to the listener;
 * {@link #fetch()} runs it and throws on failure.
 */
public abstract class Task<V> implements Callable<V>, Serializable {
	private static final long serialVersionUID = 1L;

	protected TaskParameters parameters;

	protected TaskListener<V> listener;

	public Task(TaskParameters parameters) {
		this(parameters, null);
	}

	public Task(TaskParameters parameters, TaskListener<V> listener) {
		this.parameters = parameters;
		this.listener = listener;
	}

	public TaskParameters getParameters() {
		return parameters;
	}

	public void setParameters(TaskParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Sends the request and reads the answer.
	 */
	protected abstract Object execute() throws Exception;

	/**
	 * Runs the task; the listener gets 1 and the result, or the error. Returns null on failure.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public V call() {
		V result;
		try {
			result = (V) execute();
		} catch (Throwable e) {
			if (listener != null)
				listener.onError(e);
			return null;
		}
		if (listener != null)
			listener.onCompletion((short) 1, result);
		return result;
	}

	/**
	 * Runs the task on the calling thread and hands back its result or its error.
	 */
	@SuppressWarnings("unchecked")
	public V fetch() throws Exception {
		return (V) execute();
	}
}
