package com.melsaza.songs.devpersia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells the callback on the main thread whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultCallback {
		void onResult(boolean success);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = paths.length > 0;
		for (String path : paths) {
			File file = new File(path != null ? path : "");
			success &= path != null && (file.delete() || !file.exists());
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
