/*
 * Keeps two process-wide fixed thread pools of poolSize threads each, created when the class loads
 * and replaced together by resetExecutors. The fields are volatile so other threads see the new
 * pools after a reset.
 */
package com.esri.core.internal.executor;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds two shared fixed-size thread pools that can be reset.
 * 
 */
public final class ThreadPoolManager implements Serializable {

	private static final long serialVersionUID = 1L;

	static short poolSize = 5;

	public static volatile ExecutorService defaultExecutor = Executors
			.newFixedThreadPool(poolSize);

	public static volatile ExecutorService secondaryExecutor = Executors
			.newFixedThreadPool(poolSize);

	/**
	 * Nested finally blocks ensure the second pool is shut down and both pools are recreated even
	 * if a shutdownNow call throws; synchronized keeps two resets from interleaving.
	 */
	public static synchronized void resetExecutors() {

		try {
			defaultExecutor.shutdownNow();
		} finally {
			try {
				secondaryExecutor.shutdownNow();
			} finally {
				defaultExecutor = Executors.newFixedThreadPool(poolSize);
				secondaryExecutor = Executors.newFixedThreadPool(poolSize);
			}
		}
	}
}
