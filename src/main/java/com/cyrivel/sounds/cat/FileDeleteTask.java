/*
 * Deletes one file off the main thread and passes File.delete's result to the callback on the main
 * thread.
 */
package com.cyrivel.sounds.cat;

import android.os.AsyncTask;

import java.io.File;

/**
 * AsyncTask that deletes the file at the path given to execute and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean ok);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false covers both a missing file and a failed delete.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onComplete(ok);
	}
}
