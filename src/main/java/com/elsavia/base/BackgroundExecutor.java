/*
 * Lazily builds one shared fixed thread pool, with one thread per reported processor or two if
 * none is reported, and runs submitted Runnables on it.
 */
package com.elsavia.base;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {

	public static volatile ExecutorService threadPool;

	public static Executor getExecutor() {
		if (null == threadPool) {
			synchronized (BackgroundExecutor.class) {
				// Checked again under the lock so that racing first callers create only one pool;
				// the volatile field lets other threads see the finished pool.
				if (null == threadPool) {
					int cpuNum = Runtime.getRuntime().availableProcessors();
					if (cpuNum <= 0) {
						cpuNum = 2;
					}
					threadPool = Executors.newFixedThreadPool(cpuNum);
				}
			}
		}
		return threadPool;
	}

	public static void execute(final Runnable runnable) {
		Executor executor = getExecutor();
		executor.execute(runnable);
	}
}
