/*
 * Wraps a fresh AsyncTask around each execute call, forwarding its four callbacks and tracking
 * status.
 */
package com.wellaren.util;

import android.os.AsyncTask;

/**
 * A task on AsyncTask's serial executor: tasks end in the order they were started. onPreExecute
 * and onPostExecute run on the main thread, doInBackground off it.
 */
public abstract class BaseTask {
    public enum Status {
	PENDING, RUNNING, FINISHED
    }

    public Status status = Status.PENDING;

    public final void execute(final Void... params) {
	status = Status.RUNNING;
	// Each call builds a new AsyncTask, so one BaseTask can run again, which a plain AsyncTask
	// refuses; executeOnExecutor has to be called from the main thread.
	new AsyncTask<Void, Void, Object>() {
	    @Override
	    protected void onPreExecute() {
		BaseTask.this.onPreExecute();
	    }

	    @Override
	    protected Object doInBackground(final Void... params) {
		return BaseTask.this.doInBackground();
	    }

	    @Override
	    protected void onPostExecute(final Object result) {
		// Set before the subclass callback, so that callback already sees FINISHED; the same holds
		// on cancel.
		status = BaseTask.Status.FINISHED;
		BaseTask.this.onPostExecute(result);
	    }

	    @Override
	    protected void onCancelled() {
		status = BaseTask.Status.FINISHED;
		BaseTask.this.onCancelled();
	    }
	}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();
}
