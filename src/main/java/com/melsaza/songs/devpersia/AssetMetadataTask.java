package com.melsaza.songs.devpersia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, through its file descriptor, and hands them to the listener
 * on the UI thread.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	private final TrackTagsListener callback;
	private TrackTags tags;
	private boolean failed;

	public AssetMetadataTask(TrackTagsListener callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor asset = params[0]) {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			tags = readTags(retriever);
		} catch (IOException e) {
			// Only closing the descriptor throws this, after the tags are read.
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
