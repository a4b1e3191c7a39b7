package com.melsaza.songs.devpersia;

/**
 * SKELETON (to be written).
 */
public class AssetMetadataTask extends MetadataTask<android.content.res.AssetFileDescriptor> {
	public AssetMetadataTask(TrackTagsListener callback) {
	}

	@Override
	protected Void doInBackground(android.content.res.AssetFileDescriptor... params) {
		return null;
	}
}
