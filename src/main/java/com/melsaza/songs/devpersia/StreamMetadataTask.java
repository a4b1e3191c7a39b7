package com.melsaza.songs.devpersia;

/**
 * SKELETON (to be written).
 */
public class StreamMetadataTask extends MetadataTask<String> {
	public StreamMetadataTask(TrackTagsListener callback) {
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}
}
