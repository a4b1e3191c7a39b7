package com.melsaza.songs.devpersia;

/**
 * Told of each status change of a cache item.
 */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.Status status);
}
