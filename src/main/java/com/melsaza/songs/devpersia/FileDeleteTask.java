package com.melsaza.songs.devpersia;

import android.os.AsyncTask;

/**
 * SKELETON (to be written).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultCallback {
		void onResult(boolean success);
	}

	public FileDeleteTask(DeleteResultCallback callback) {
	}

	@Override
	protected Boolean doInBackground(String... paths) { return false; }
}
