package com.melsaza.songs.devpersia;

/**
 * SKELETON (to be written).
 */
public class UrlMetadataTask extends MetadataTask<String> {
	public UrlMetadataTask(TrackInfoRequest.Callback callback) {
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}
}
