/*
 * Runs onPreExecute on the calling thread and doInBackground on the shared pool, then passes that
 * result to onPostExecute through MainThreadExecutor, always in that order.
 */
package com.elsavia.base;

public abstract class BackgroundTask<Result> {

	public abstract Result doInBackground();
	
	public abstract void onPostExecute(Result result);
	
	public abstract void onPreExecute();
	
	public void execute() {
		onPreExecute();
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground();
				MainThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
