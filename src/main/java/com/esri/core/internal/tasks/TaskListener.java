package com.esri.core.internal.tasks;

/**
 * Receives the outcome of a task run through {@link Task#call()}.
 */
public interface TaskListener<V> {

	/**
	 * Called with the result when the task has run; type 1 means success.
	 */
	void onCompletion(short type, V result);

	/**
	 * Called with the failure when the task has thrown.
	 */
	void onError(Throwable e);
}
