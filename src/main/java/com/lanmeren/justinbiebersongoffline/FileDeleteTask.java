package com.lanmeren.justinbiebersongoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
