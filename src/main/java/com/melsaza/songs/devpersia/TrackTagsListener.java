package com.melsaza.songs.devpersia;

/**
 * Receives the tags a metadata task read, or null when the source has none.
 */
public interface TrackTagsListener {
	void onTagsRead(TrackTags tags);
}
