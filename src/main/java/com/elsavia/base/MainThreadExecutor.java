/*
 * Static helper: each call builds a new Handler on the main looper and queues the runnable, then
 * returns without waiting, so the runnable runs later even when called from the main thread.
 */
package com.elsavia.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main looper, where BackgroundTask delivers its results.
 */
public final class MainThreadExecutor {

	public static void execute(final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
