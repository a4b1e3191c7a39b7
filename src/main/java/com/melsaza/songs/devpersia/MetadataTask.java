package com.melsaza.songs.devpersia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of a track's information, which the screen cancels when it goes.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
	/**
	 * The artist, album and year tags of the retriever's source; null when it has none of them.
	 */
	static TrackTags readTags(MediaMetadataRetriever retriever) {
		TrackTags tags = new TrackTags();
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return tags.artist == null && tags.album == null && tags.year == null ? null : tags;
	}

	/**
	 * Frees the retriever, the last step of a read.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ignored) {
			// Nothing is left to do with it.
		}
	}

	/**
	 * Hands the tags read to the listener on the UI thread; when the source could not be read,
	 * the screen's progress dialog closes with the "unable to get track info" toast instead.
	 */
	static void deliverTags(TrackTagsListener listener, TrackTags tags, boolean failed) {
		if (!failed) {
			listener.onTagsRead(tags);
		} else if (listener instanceof Audio509762_Metadata) {
			new Audio509762_NoMetadata(((Audio509762_Metadata) listener).owner).run();
		}
	}
}
