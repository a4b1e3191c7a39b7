package com.melsaza.songs.devpersia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file (http or https) or a file path, and hands them to the listener
 * on the UI thread.
 */
public class StreamMetadataTask extends MetadataTask<String> {
	private final TrackTagsListener callback;
	private TrackTags tags;
	private boolean failed;

	public StreamMetadataTask(TrackTagsListener callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			tags = readTags(retriever);
		} catch (RuntimeException e) {
			failed = true;
		} finally {
			release(retriever);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverTags(callback, tags, failed);
	}
}
