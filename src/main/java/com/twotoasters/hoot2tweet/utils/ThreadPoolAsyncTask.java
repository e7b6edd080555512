/*
 * Wraps a fresh platform AsyncTask on each execute call and forwards its two callbacks to this
 * object.
 */
package com.twotoasters.hoot2tweet.utils;

import android.os.AsyncTask;

/**
 * Like AsyncTask, but execute runs doInBackground on AsyncTask's thread pool instead of the
 * serial executor. onPostExecute runs on the main thread.
 */
public abstract class ThreadPoolAsyncTask<Params, Progress, Result> {

	static final String TAG = "ThreadPoolAsyncTask";

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public void execute(Params... params) {
		// A new inner task each time lets one ThreadPoolAsyncTask be executed more than once, and
		// runs started together have no set order.
		new AsyncTask<Params, Progress, Result>() {
			@Override
			protected Result doInBackground(Params... params) {
				return ThreadPoolAsyncTask.this.doInBackground(params);
			}

			@Override
			protected void onPostExecute(Result result) {
				ThreadPoolAsyncTask.this.onPostExecute(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
